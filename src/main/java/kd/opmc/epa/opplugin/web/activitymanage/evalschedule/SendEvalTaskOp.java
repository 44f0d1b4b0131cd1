/*
 * Sends evaluation tasks from inside a validator attached to the operation. The validator loads
 * the evaluation objects behind the selected tasks and picks the tasks that may be sent, based on
 * the OP_SOURCE option. It sends those tasks through the application service and adds an error for
 * each task whose send did not succeed. The property preparation step loads the process, status
 * and handler fields that the validator reads.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class SendEvalTaskOp extends HRDataBaseOp {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These three fields must be loaded here, because the validator reads
        // flowruproc.actevalobj, taskstatus and handler.name from the operated tasks.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {



        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Several tasks can point at the same evaluation object, so this list can hold
                // duplicate ids; each task later looks up its object in the map by that id.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                OperateOption option = getOption();
                // Only the tasks collected in this list are passed to sendTask. Tasks that fail a
                // check are left out, so they are never sent.
                List<Long> taskIds = new ArrayList<>(10);

                // When OP_SOURCE is absent it defaults to "eval", so only an explicit "formulate"
                // source takes the node check below.
                if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))){
                    //1.发送制定任务：只发送评估对象仍处于“制定中”节点的任务
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                        DynamicObject objDy = objMap.get(objId);
                        // The object must match on all three of node status, assess node id and
                        // node index. A mismatch on any one of them rejects the task.
                        if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                                || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                                || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不可发送制定任务。", "SendEvalTaskOp_0", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                            // Skipping the add means this task is not sent. It is also not in
                            // taskIds, so the failure loop does not give it a second message.
                            continue;
                        }
                        long taskId = (Long) dataEntity.getDataEntity().getPkValue();
                        taskIds.add(taskId);
                    }
                }else {
                    //2.其他来源：只发送处于等待中的任务
                    taskIds = Arrays.stream(dataEntities).filter(dataEntity -> StringUtils.equals(dataEntity.getDataEntity().getString("taskstatus"), FlowRuTaskStatusEnum.BE_WAITTING.getCode()))
                            .map(dataEntity -> (Long) dataEntity.getDataEntity().getPkValue()).collect(Collectors.toList());
                }

                // The result is keyed by task id. A true value marks a task that was sent.
                Map<Long, Boolean> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.sendTask(taskIds);
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    //发送失败的任务按操作来源给出不同提示
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    // A task with no entry in the map is treated like a false result by the check
                    // below.
                    Boolean success = resultMap.get(dataEntity.getBillPkId());

                    if (success == null || !success) {
                        if ("formulate".equals(option.getVariableValue("OP_SOURCE", "eval"))){
                            long taskId = (Long) dataEntity.getDataEntity().getPkValue();
                            // A task that was already rejected by the node check is not in
                            // taskIds, so it keeps only its first message.
                            if (taskIds.contains(taskId)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("制定对象-{0} {1}：非“等待中”状态，不可发送制定任务。", "SendEvalTaskOp_1", "opmc-epa-opplugin"
                                        , objDy.getString("person.name"), objDy.getString("person.number")));
                            }
                        }else {
                            // With a non-formulate source, every task without a true result gets
                            // this message. That includes tasks that the status filter left out.
                            addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0}（{1}）：评估人-{2}在当前节点的评估任务已不在“等待中”","SendEvalTaskOp_2","opmc-epa-opplugin"
                                    ,objDy.getString("person.name"),objDy.getString("person.number"),dataEntity.getDataEntity().getString("handler.name")));
                        }
                    }
                }
            }
        });

    }
}
