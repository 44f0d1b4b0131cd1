/*
 * Deletes cross evaluators through the application service while validating, which is allowed only
 * while their evaluation object is in the eval-process node with EVALUATING status. Each entity's
 * rutask.flowrurole.id maps to an evaluation object id, and all objects are fetched in one batch.
 * Eligible entities go to deleteEvalPersonCross together with the role-to-object map. Ineligible
 * entities, and entities whose service result failed, get an error message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class DeleteEvalCrossOp extends HRDataBaseOp {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
        ActEvalObjManageApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the runtime task reference that supplies rutask.flowrurole.id to the validator,
        // plus the indicator.
        e.getFieldKeys().add("rutask");
        e.getFieldKeys().add("indicator");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Role ids for all entities are collected first, so the mapping and the object
                // query each run as one batch call.
                List<Long> ruRoleIds = Arrays.stream(dataEntities)
                    .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("rutask.flowrurole.id"))
                    .collect(Collectors.toList());
                Map<Object, Long> roleToObjMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                    .getEvalObjMap(ruRoleIds);
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                    .queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
                List<DynamicObject> delList = new ArrayList<>(10);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long ruRoleId = dataEntity.getDataEntity().getLong("rutask.flowrurole.id");
                    // Assumes every role maps to an evaluation object that the query returns;
                    // otherwise objDy is null when it is read below.
                    Long objId = roleToObjMap.get(ruRoleId);
                    DynamicObject objDy = objMap.get(objId);
                    // Both the node id and the status must match. An object in the eval node with
                    // any other status is rejected, and the error names the person and their
                    // number.
                    boolean isEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) && AssessNodeStatusEnum.EVALUATING.getStatus()
                        .equals(objDy.getString("nodestatus"));
                    if (isEval){
                        delList.add(dataEntity.getDataEntity());
                    } else {
                        addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0}（{1}）：已不在评估中，不可删除评估人",
                            "DeleteEvalCrossOp_0", "opmc-epa-opplugin",
                            objDy.getString("person.name"), objDy.getString("person.number")));
                    }
                }
                // Called even when delList is empty; results are keyed by entity primary key and
                // matched below through getBillPkId.
                Map<Long, AssignHandlerVO> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                    .deleteEvalPersonCross(delList, roleToObjMap);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    AssignHandlerVO result = resultMap.get(dataEntity.getBillPkId());
                    // Entities without a result are skipped here; rejected ones were already
                    // reported in the first loop.
                    if (result != null){
                        if (!result.isSucess()){
                            addErrorMessage(dataEntity, result.getErrorMessage());
                        }
                    }
                }
            }
        });
    }
}
