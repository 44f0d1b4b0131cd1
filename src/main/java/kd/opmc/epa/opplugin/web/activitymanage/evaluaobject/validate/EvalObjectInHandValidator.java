/*
 * Rejects, for each evaluation object in the operation, a request to exit the assessment when its
 * current state forbids it or makes it pointless, adding one fatal error per record that names the
 * person. validate tests the states in a fixed order, and the three private helpers differ only in
 * the message key and text they load.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class EvalObjectInHandValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long nodeId = dataEntity.getDataEntity().getLong("assessnode.id");
            String nodeStatus = dataEntity.getDataEntity().getString("nodestatus");
            String assessStatus = dataEntity.getDataEntity().getString("assessstaus");
            // The branches are exclusive and ordered, so a record that is both at the confirmed
            // node and COMPLETED gets only the confirmed message. Node id and node status must
            // both match, and equals is called on the enum values, so a null field just fails the
            // match. Records matching none of the three branches pass.
            if (AssessNodeStatusEnum.CONFIRMED.getNodeId().equals(nodeId)
                    && AssessNodeStatusEnum.CONFIRMED.getStatus().equals(nodeStatus)) {
                //已确认，不可退出考核
                checkConfirmValidateMessage(dataEntity);
            } else if (AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
                //已完成，不可退出考核
                checkCompleteValidateMessage(dataEntity);
            } else if (AssessStausEnum.JOINED.getStatus().equals(assessStatus)) {
                //未开始，无需退出考核
                checkJoinedValidateMessage(dataEntity);
            }
        }
    }

    /**
     * Fills the {0} and {1} placeholders with the person's name and number from the record being
     * validated; the other two helpers follow the same pattern.
     */
    private void checkConfirmValidateMessage(ExtendedDataEntity dataEntity) {
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}-{1}：绩效结果已确认，不可退出考核", "EvalObjectInHandValidator_0", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("person").getString("number")));
    }

    private void checkCompleteValidateMessage(ExtendedDataEntity dataEntity) {
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}-{1}：考核已完成，不可退出考核", "EvalObjectInHandValidator_1", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("person").getString("number")));
    }

    private void checkJoinedValidateMessage(ExtendedDataEntity dataEntity) {
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}-{1}：未开始考核，无需退出考核", "EvalObjectInHandValidator_2", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("person").getString("number")));
    }
}
