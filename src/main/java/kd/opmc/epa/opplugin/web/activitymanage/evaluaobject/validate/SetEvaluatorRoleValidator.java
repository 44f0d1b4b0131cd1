/*
 * Allows changing evaluator roles only while the record loaded for each submitted entry is still
 * at the target-formulation node. The ids of all submitted records are passed in one call that
 * maps each primary key to a Long, and each record's stored object is then loaded by that value
 * and checked.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class SetEvaluatorRoleValidator extends AbstractValidator {
    private final static ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> ruRoleIds = Arrays.stream(dataEntities).map(obj -> obj.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Object, Long> evalObjMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvalObjMap(ruRoleIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long actId = evalObjMap.get(dataEntity.getDataEntity().getPkValue());
            // Runs one query per record; the first returned row is the object checked, and it also
            // supplies the person shown in the message.
            DynamicObject object = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValues(new Object[]{actId})[0];
            // All three conditions must hold: the node status equals the target-formulated status,
            // the assess node's key as a string equals the lab id, and nodeindex equals the node
            // id parsed to int. Any mismatch adds the fatal error.
            boolean equals = AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(object.getString("nodestatus"))
                    && ProcessManageApEnum.TARGET_FORMULATED.getLabId().equals(String.valueOf(object.getDynamicObject("assessnode").getPkValue())) &&
                    Integer.parseInt(AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().toString()) == object.getInt("nodeindex");
            if (!equals) {
                checkStatusValidateMessage(dataEntity, object);
            }
        }
    }

    private void checkStatusValidateMessage(ExtendedDataEntity dataEntity, DynamicObject object) {

        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}({1})的评估活动已不在待启动中，当前修改失败。", "SetEvaluatorRoleValidator_0", "opmc-epa-opplugin",
                        object.getString("person.name"), object.getString("person.number")));
    }
}
