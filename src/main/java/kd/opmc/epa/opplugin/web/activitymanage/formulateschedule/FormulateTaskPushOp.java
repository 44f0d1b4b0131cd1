/*
 * Handles a reminder operation on evaluation objects. Each row must be in the target-formulating
 * node and status; the current node of its formulating flow instance is then found, and the open
 * tasks on that node are reminded in one batch. Rows failing the status check get an error and are
 * left out of the later lookups through objIdProcMap. Tasks are fetched twice by node id: the flat
 * array decides which task ids are pushed, and the per-node map reports results back per object. A
 * row is flagged only when none of its open tasks was reminded successfully.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

/**
 * 制定进度催办
 */
public class FormulateTaskPushOp  extends HRDataBaseOp {

    /**
     * 活动评价对象管理业务service
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();


    /**
     * Used for the flow instance lookup and the per-node task map.
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =  FlowRuProcApplicationService.getInstance();

    /**
     * Supplies the flat task array whose filtered ids are sent to pushTask.
     */
    private static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();

    /**
     * Applies customised terminology to the error texts built for failed reminders.
     */
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    /**
     * 设置提前加载字段
     *
     * @param args 事件参数
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        // 制定对象人员
        args.getFieldKeys().add("person.number");
        // Person name and number, with the line above, only fill the error message placeholders.
        args.getFieldKeys().add("person.name");
        // 节点状态
        args.getFieldKeys().add("nodestatus");
        // The node id and node index are loaded for the three-part status check in the validator.
        args.getFieldKeys().add("assessnode.id");
        args.getFieldKeys().add("nodeindex");
        // 流程实例
        args.getFieldKeys().add("formulateflowins");
    }



    /**
     * 校验器集合
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // 先定义好流程ID集合
                Map<Long, Long> objIdProcMap = new HashMap<>(16);
                List<Long> procIds = new ArrayList<>(10);
                // 先校验节点状态再说
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    // 那么这里就是校验节点状态
                    // 活动进行节点处在【指标制定流程启动】且环节状态在"制定中"才能催办
                    if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                        || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                        || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能催办。",
                                "FormulateTaskPushOp_0",
                                "opmc-epa-opplugin",
                                new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                    } else {
                        // 那么这个ID就是制定流程的ID
                        procIds.add(objDy.getLong("formulateflowins.id"));
                        // Keyed by the object's own id, so the reporting loop can find this row's
                        // flow instance again.
                        objIdProcMap.put(objDy.getLong("id"), objDy.getLong("formulateflowins.id"));
                    }
                }

                // If no row passes the status check, there is nothing to look up or remind, and no
                // service is called.
                if (HRObjectUtils.isEmpty(procIds)) {
                    return;
                }
                DynamicObject[] procs = FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByProcIds(procIds);
                // Maps flow instance id to its current node object; the reporting loop acts only
                // when isEmpty reports that node as present.
                Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
                for (DynamicObject proc : procs) {
                    curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
                }

                // Flows whose current node id is 0 are dropped; if none remain, the validator
                // returns without reminding anything.
                List<Long> curNodeIds = Arrays.stream(procs)
                                              .filter(x -> x.getLong("currentnode.id") != 0L)
                                              .map(x -> x.getLong("currentnode.id"))
                                              .collect(Collectors.toList());
                if (HRObjectUtils.isEmpty(curNodeIds)) {
                    return;
                }

                // 然后再根据当前处理节点ID集合 获取所有可以拿到的任务IDs
                Map<Long, List<DynamicObject>> curTaskMap = FLOW_RU_PROC_APPLICATION_SERVICE.queryTaskByNodeIds(curNodeIds);

                // 然后这里需要抽出来当前节点ID 和可以的任务
                DynamicObject[] taskArr = FLOW_RU_TASK_ENTITY_SERVICE.queryTaskByNodeIds(curNodeIds);

                // 过滤一下符合条件的任务
                List<Long> taskIds = Arrays.stream(taskArr)
                                          .filter(task -> {
                                              // Six statuses count as remindable. The same test is
                                              // repeated in the reporting loop so that pushed
                                              // tasks and reported tasks are chosen alike.
                                              FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                                              return status == FlowRuTaskStatusEnum.NOT_ACTIVE
                                                        || status == FlowRuTaskStatusEnum.WAITING
                                                        || status == FlowRuTaskStatusEnum.PROCESSING
                                                        || status == FlowRuTaskStatusEnum.BE_WAITTING
                                                        || status == FlowRuTaskStatusEnum.RETURNED
                                                        || status == FlowRuTaskStatusEnum.PENDING;
                                          })
                                          .map(task -> task.getLong("id"))
                                          .collect(Collectors.toList());

                // 催办任务
                Map<Long, ReminderVO> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushTask(taskIds);


                // Rows rejected earlier have no entry in objIdProcMap, so their lookup key is
                // null, and curNodeMap, whose keys come from flow ids, returns no node for them.
                for (ExtendedDataEntity evalObjEntity : dataEntities) {
                    DynamicObject objDy = evalObjEntity.getDataEntity();
                    Long objProcId = objIdProcMap.get(objDy.getLong("id"));

                    DynamicObject currentNode = curNodeMap.get(objProcId);
                    // 存在当前节点时才去进行操作
                    if (!HRObjectUtils.isEmpty(currentNode)) {
                        // The open tasks of this row's current node, filtered by the same six
                        // statuses as the pushed list.
                        List<DynamicObject> tasks = curTaskMap.get(currentNode.getLong("id"))
                                                              .stream()
                                                              .filter(task -> {
                                                                  FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                                                                  return status == FlowRuTaskStatusEnum.NOT_ACTIVE
                                                                             || status == FlowRuTaskStatusEnum.WAITING
                                                                             || status == FlowRuTaskStatusEnum.PROCESSING
                                                                             || status == FlowRuTaskStatusEnum.BE_WAITTING
                                                                             || status == FlowRuTaskStatusEnum.RETURNED
                                                                             || status == FlowRuTaskStatusEnum.PENDING;
                                                              })
                                                              .collect(Collectors.toList());
                        // A node without open tasks produces no message for this row.
                        if (HRObjectUtils.isEmpty(tasks)) {
                            continue;
                        }
                        // One reminded task is enough: a task counts as a success when it
                        // succeeded or has no result entry. A row with two open tasks, one failed
                        // and one succeeded, gets no error.
                        boolean isPushSuccess = tasks.stream().anyMatch(task -> {
                            ReminderVO reminderVO = resultMap.get(task.getLong("id"));
                            return reminderVO == null || reminderVO.isSucess();
                        });
                        if (!isPushSuccess) {
                            // Here every open task has a failed result, and each one gets its own
                            // message.
                            for (DynamicObject task : tasks) {
                                String taskStatus = task.getString("taskstatus");
                                // The display name of the status code, taken from the taskstatus
                                // combo field of epa_formulateflowrutask, fills the fourth
                                // placeholder.
                                String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_formulateflowrutask", "taskstatus", taskStatus);
                                ReminderVO reminderVO = resultMap.get(task.getLong("id"));
                                // A task with no result entry or a successful result adds nothing.
                                if (reminderVO == null || reminderVO.isSucess()) {
                                    continue;
                                }

                                // 制定人已被禁用
                                if (reminderVO.getErrorType() == ReminderVO.HANDLER_DISABLED) {
                                    // A disabled handler gets its own message and skips the status
                                    // message for that task.
                                    this.addErrorMessage(evalObjEntity,
                                            CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象-{0} {1}：制定人-{2}已经被禁用，任务状态变更为“已挂起”，不能催办。",
                                                    "FormulateTaskPushOp_1",
                                                    "opmc-epa-opplugin",
                                                    new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), task.getString("handler.name")})));
                                    continue;
                                }

                                // The status message is given only for tasks that were in the
                                // pushed list.
                                if (taskIds.contains(task.getLong("id"))) {
                                    this.addErrorMessage(evalObjEntity,
                                            CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定对象-{0} {1}：制定人-{2}在当前节点的制定任务处在“{3}”，不能催办。",
                                                    "FormulateTaskPushOp_2",
                                                    "opmc-epa-opplugin",
                                                    new Object[]{objDy.getString("person.name"), objDy.getString("person.number"), task.getString("handler.name"), taskStatusStr})));
                                }
                            }
                        }
                    }
                }
            }
        });
    }
}
