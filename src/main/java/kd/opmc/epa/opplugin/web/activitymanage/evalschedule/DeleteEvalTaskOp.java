/*
 * Deletes evaluator tasks through the application service while validating. A task is deleted only
 * when it is in one of six open states and its evaluation object is in the eval-process node with
 * EVALUATING status. Object ids come from flowruproc.actevalobj and are fetched in one batch; the
 * filter keeps tasks that meet both conditions and passes them to deleteEvalPerson. A second loop
 * reports on every entity: a failed service result gives its message, and an entity with no result
 * gets either a not-evaluating error or one naming the task's current status.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class DeleteEvalTaskOp extends HRDataBaseOp {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
        ActEvalObjManageApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // flowruproc supplies the evaluation object id; taskstatus, handler and flowrurole feed
        // the checks and the error text.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
        e.getFieldKeys().add("flowrurole");
        e.getFieldKeys().add("nodeindex");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Ids for all entities are gathered first, so the evaluation objects load in one
                // query.
                List<Long> objIds = Arrays.stream(dataEntities).map(extendedDataEntity ->
                        extendedDataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                    .collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                    .queryEvalObjById(objIds);
                List<DynamicObject> taskDys = Arrays.stream(dataEntities).filter(extendedDataEntity -> {
                    String taskStatus = extendedDataEntity.getDataEntity().getString("taskstatus");
                    long objId = extendedDataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    // Every task must resolve to an existing evaluation object, or objDy is null
                    // and the next line throws.
                    DynamicObject objDy = objMap.get(objId);
                    boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) && AssessNodeStatusEnum.EVALUATING.getStatus()
                        .equals(objDy.getString("nodestatus"));
                    // These six task codes count as still open; a task with any other status code
                    // is kept out of the delete list.
                    boolean isEvaling =
                        StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
                            || StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                            || StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                            || StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode())
                            || StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.REJECTED.getCode())
                            || StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode());
                    // Both conditions are required; an open task whose object has left the eval
                    // node is not deleted.
                    return isEvaling && inEval;
                }).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                // The result map is keyed by the entity's primary key, and the loop below matches
                // it with getBillPkId.
                Map<Long, AssignHandlerVO> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                    .deleteEvalPerson(taskDys);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    AssignHandlerVO result = resultMap.get(dataEntity.getBillPkId());
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
                    // A null result covers entities filtered out above; the same two tests are
                    // repeated here to choose the message.
                    if (result == null) {
                        if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) && AssessNodeStatusEnum.EVALUATING.getStatus()
                            .equals(objDy.getString("nodestatus"))){
                            // Reached only for objects that are still evaluating, so the error
                            // here says the task's own status blocks deletion.
                            if (!StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
                                && !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                                && !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                                && !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode())
                                && !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.REJECTED.getCode())
                                && !StringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())){
                                // Turns the status code into its display name from the taskstatus
                                // combo field of epa_evalflowrutask, for use in the message.
                                String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName(
                                    "epa_evalflowrutask", "taskstatus", taskStatus);
                                addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0}（{1}）：评估人-{2}在当前节点的评估任务“{3}”，不可删除",
                                    "DeleteEvalTaskOp_1", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number"),
                                    dataEntity.getDataEntity().getString("handler.name"), taskStatusStr));
                            }
                        } else {
                            // The object-level rejection takes priority: whatever the task status,
                            // an object that is no longer evaluating gives this message.
                            addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0}（{1}）：已不在评估中，不可删除评估人",
                                "DeleteEvalTaskOp_0", "opmc-epa-opplugin",
                                objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                    } else {
                        // Entities that were sent for deletion and failed report the service's own
                        // error text.
                        if (!result.isSucess()){
                            addErrorMessage(dataEntity, result.getErrorMessage());
                        }
                    }
                }
            }
        });

    }
}
