/*
 * Checks assessment activities before save. For a record that already has a primary key, it loads
 * the stored activity; if that activity is executing, it reports an error when the period start or
 * end date has changed. For every record, it also reports an error when the service finds an
 * activity for the same execution scheme and year. The record's own id is passed to that check.
 * Each error is attached to its own record.
 */
package kd.opmc.epa.opplugin.web.activity.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;

/**
 * 考核活动 保存操作 校验类
 */
public class EvaluationActivitySaveValidator extends AbstractValidator {

    private final AssessActivityApplicationService ASSESS_ACTIVITY_APP = AssessActivityApplicationService.getInstance();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object pkValue = dataEntity.getPkValue();
            // New records have a null or 0L key and skip the date comparison.
            if (pkValue != null && !pkValue.equals(0L)) {
                DynamicObject activityDynObj = ASSESS_ACTIVITY_APP.queryOne(pkValue);
                // Stored dates are normalised with dateFormatDate before comparison. The model
                // dates are used as read, and Date.equals compares exact milliseconds, so any time
                // part on a model date counts as a change.
                Date dbPeriodStartDate = HRDateTimeUtils.dateFormatDate(activityDynObj.getDate("periodstartdate"));
                Date dbPeriodEndDate = HRDateTimeUtils.dateFormatDate(activityDynObj.getDate("periodenddate"));
                Date modelPeriodStartDate = dataEntity.getDate("periodstartdate");
                Date modelPeriodEndDate = dataEntity.getDate("periodenddate");
                if (!dbPeriodStartDate.equals(modelPeriodStartDate) || !dbPeriodEndDate.equals(modelPeriodEndDate)) {
                    // A date change is rejected only while the stored activity is executing.
                    // Changes at any other status pass this check.
                    if (ActivityStatusEnum.EXECUTING.getValue().equals(activityDynObj.getString("activitystatus"))) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("考核活动已启动，不支持修改考核周期起止日期。", "EvaluationActivitySaveValidator_0", "opmc-epa-opplugin"));
                    }
                }
            }


            long executeSchemeId = dataEntity.getLong("executescheme.id");
            Date year = dataEntity.getDate("year");
            boolean existActivityByExecuteScheme = ASSESS_ACTIVITY_APP
                    .isExistActivityByExecuteSchemeId(executeSchemeId, year, dataEntity.getLong("id"));
            if (existActivityByExecuteScheme) {
                // The scheme name fills the %s placeholder, so for a scheme named A the message
                // reads "A-已生成考核活动。".
                String errorMessage = String.format(ResManager.loadKDString("%s-已生成考核活动。", "EvaluationActivitySaveValidator_1", "opmc-epa-formplugin"),
                        dataEntity.getString("executescheme.name"));
                this.addErrorMessage(extendedDataEntity, errorMessage);
            }
        }
    }
}
