/*
 * Validates a batch of formulation tasks before cooperators are added, then assigns the chosen
 * cooperators through the workflow service and reports its result per task. The cooperator choice
 * comes in through the option variable "return_str", a Base64-serialized map that holds the
 * selected main task ids and the cooperator user ids. A task passes only if its evaluation object
 * is still formulating, its run role is not finished, expired or returned, and its own handler is
 * not among the chosen cooperators. Every selected task that passed is mapped to the same
 * cooperator list and sent in one call. handlerResult then turns the returned result into errors,
 * either per cooperator or as one summary per task.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * @desc 新增协办人
 **/
public class FormulateSetCooperatorOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(FormulateSetCooperatorOp.class);
    /**
     * Shared service instances, created once per class; the manage service supplies evaluation
     * objects and performs the cooperator assignment.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("flowruproc");
        args.getFieldKeys().add("handler");
        args.getFieldKeys().add("flowrunode");
        args.getFieldKeys().add("flowrurole");
    }

    /**
     * 新增协办人前配置校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator also carries out the assignment, so only tasks that pass every check reach
        // the workflow call.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                // The serialized map must hold "selectIds" for the chosen main tasks and
                // "handlers" for the cooperator user ids; a missing entry comes back as null.
                String returnStr = getOption().getVariableValue("return_str");
                Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(returnStr);
                List<Long> mainTaskIds = handlerInfo.get("selectIds");
                List<Long> handlers = handlerInfo.get("handlers");
                Set<Long> passIds = new HashSet<>();
                for (ExtendedDataEntity task : dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    // Here the status comes from the run role, not from the task itself as it does
                    // when a formulator is deleted.
                    String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    Long handlerId = task.getDataEntity().getLong("handler.id");
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    // Same formulating test as for deletion: status, node id and node index must
                    // all match, otherwise one error and no further checks for that task.
                    if (!(HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                            && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                            && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能新增协办人。",
                                "FormulateSetCooperatorOp_0", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")})));
                    } else {
                        // The role checks form one chain, so each rejected task gets exactly one
                        // message.
                        if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                            this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已完成”不能新增协办人。",
                                    "FormulateSetCooperatorOp_1", "opmc-epa-opplugin", new Object[]{desc, handlerName})));
                            continue;
                        } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                            this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已失效”不能新增协办人。",
                                    "FormulateSetCooperatorOp_2", "opmc-epa-opplugin", new Object[]{desc, handlerName})));
                            continue;
                        } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                            this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已退回”不能新增协办人。",
                                    "FormulateSetCooperatorOp_3", "opmc-epa-opplugin", new Object[]{desc, handlerName})));
                            continue;
                        } else if (handlers != null && handlers.contains(handlerId)) {
                            this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：任务的协办人不能为该任务的制定人{1}。",
                                    "FormulateSetCooperatorOp_4", "opmc-epa-opplugin", new Object[]{desc, handlerName})));
                            continue;
                        }

                        passIds.add(task.getDataEntity().getLong("id"));
                    }
                }
                // Rebuilds the passing entities in batch order; with none left the workflow is not
                // called.
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }
                CommonResultBo commonResultBo;
                // Each selected task that passed maps to the same shared cooperator list. Selected
                // ids that failed are dropped, and passing tasks that were not selected are never
                // sent.
                Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
                try {
                    // This loop sits inside the try, so a null selection list is reported like a
                    // workflow failure.
                    for (Long mainTaskId : mainTaskIds) {
                        if (passIds.contains(mainTaskId)) {
                            cooperatorMap.put(mainTaskId, handlers);
                        }
                    }
                    commonResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setCooperator(cooperatorMap, FlowCooperatorEnum.ADJUST_COOPERATOR);
                } catch (Exception ex) {
                    try {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；",
                                    "FormulateSetCooperatorOp_5", "opmc-epa-opplugin", new Object[]{objDy.getString("person.name"), objDy.getString("person.number")}));
                        }
                    } catch (Exception exception) {
                        // Fallback when a named message can't be built, for example when an object
                        // is missing from the map: one generic error on the first entity.
                        this.addErrorMessage(dataEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；", "FormulateSetCooperatorOp_6", "opmc-epa-opplugin", new Object[]{}));
                    }
                    return;
                }
                LOG.info("commonResultBo: {}", commonResultBo);
                handlerResult(dataEntities, handlers, commonResultBo, cooperatorMap);
            }

            // Turns the workflow result into errors. Code 1 carries per-task, per-cooperator
            // messages; any other code applies the summary text to every task; a null result adds
            // nothing.
            private void handlerResult(ExtendedDataEntity[] dataEntities, List<Long> handlers, CommonResultBo commonResultBo, Map<Long, List<Long>> cooperatorMap) {
                // 解析工作流返回
                if (commonResultBo == null) {
                    return;
                }
                if (commonResultBo.getCode() == 1) {
                    Map<Object, DynamicObject> idUserMap = new HashMap<>(16);
                    if (handlers != null) {
                        // Cooperator users are loaded once, keyed by user id, to prefix each
                        // message with the user's name and number.
                        idUserMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
                    }
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        Long taskId = dataEntity.getDataEntity().getLong("id");
                        Map<Long, Map<Long, String>> errorMsgMap = commonResultBo.getErroMsgMap();
                        // Only tasks that were sent, meaning those with an entry in cooperatorMap,
                        // can receive cooperator messages.
                        if (errorMsgMap != null && cooperatorMap.get(taskId) != null) {
                            Map<Long, String> cooperatorMsg = errorMsgMap.get(taskId);
                            List<Long> cooperator = cooperatorMap.get(taskId);
                            for (Long cooperatorId : cooperator) {
                                String msgDesc = "";
                                // A user not found in the loaded map gets no prefix, and the
                                // message is added without one.
                                if (idUserMap != null && !HRObjectUtils.isEmpty(idUserMap.get(cooperatorId))) {
                                    DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                                    msgDesc = MessageFormat.format("{0} {1}:", dynamicObject.getString("name"), dynamicObject.getString("number"));
                                }
                                // Only cooperators with a message are reported: for task 10 with
                                // cooperators [5, 6] and messages {10: {6: "x"}}, one error "Name
                                // Number:x" is added for user 6.
                                if (cooperatorMsg != null && cooperatorMsg.get(cooperatorId) != null) {
                                    this.addErrorMessage(dataEntity, msgDesc + cooperatorMsg.get(cooperatorId));
                                }
                            }
                        }
                    }
                } else {
                    // A non-1 code puts the summary on every entity, including tasks that failed
                    // validation or were never sent.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        this.addErrorMessage(dataEntity, commonResultBo.getSumResult());
                    }
                }
            }
        });
    }
}
