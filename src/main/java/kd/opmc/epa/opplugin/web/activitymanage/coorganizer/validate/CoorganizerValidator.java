/*
 * Rejects co-organizer entities that the application service reports as duplicates. Each entity is
 * checked on its own, and any non-empty text returned becomes a fatal error on that entity; an
 * empty result lets it pass.
 */
package kd.opmc.epa.opplugin.web.activitymanage.coorganizer.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

/**
 * 协组评价维护校验
 **/
public class CoorganizerValidator extends AbstractValidator {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
        ActEvalObjManageApplicationService.getInstance();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The returned text is shown to the user as the error message, so the service decides
            // the wording.
            final String checkResult = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                .checkDupCoorganizer(dataEntity);
            if (!HRStringUtils.isEmpty(checkResult)) {
                this.addFatalErrorMessage(extendedDataEntity, checkResult);
            }
        }
    }
}
