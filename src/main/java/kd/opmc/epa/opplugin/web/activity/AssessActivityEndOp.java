/*
 * Ends assessment activities. The validator rejects each record whose activity status is not the
 * executing value. Records that pass have their status set to the completed value in
 * endOperationTransaction, and the whole array is then saved through the application service. The
 * status field is requested in onPreparePropertys so that both the check and the update can read
 * it.
 */
package kd.opmc.epa.opplugin.web.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;

/**
 * 考核活动结束事件
 */
public class AssessActivityEndOp extends HRDataBaseOp {

    private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Requests the status field so the validator and the end hook can read and write it.
        args.getFieldKeys().add("activitystatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    if (!StringUtils.equals(data.getString("activitystatus"), ActivityStatusEnum.EXECUTING.getValue())) {
                        // The error is fatal and is added per record, so a batch with mixed
                        // statuses reports each non-executing record separately.
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只可结束执行中的数据", "AssessActivityEndOp_0", "opmc-epa-formplugin"));
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The status is changed in memory first, and saveActivity then persists the whole
            // array in one call.
            dataEntity.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
        }
        service.saveActivity(dataEntities);
    }
}
