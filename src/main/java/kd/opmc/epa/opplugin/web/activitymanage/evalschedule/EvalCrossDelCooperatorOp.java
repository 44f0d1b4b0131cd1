/*
 * Registers a validator for an operation over evaluation task entries that removes cooperators
 * from each entry's workflow task. The validator resolves each entry to its runtime task and then
 * to an evaluation object through three service lookups. It rejects entries whose object is not
 * both in evaluating status and at the evaluating node, or whose task is processed, expired or
 * returned. For all remaining task ids it makes one setCooperator call with DEL_COOPERATOR from
 * inside validate(). A thrown exception, or a result code other than 1, becomes error messages on
 * the passing entries.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

public class EvalCrossDelCooperatorOp extends HRDataBaseOp {

    private final static ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final Log LOG = LogFactory.getLog(EvalCrossDelCooperatorOp.class);
    private final static CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    public EvalCrossDelCooperatorOp() {
        super();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds these fields to the set loaded for each selected entity before validation; the
        // validator itself reads only each entity's id and takes task fields from the tasks it
        // loads.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
        e.getFieldKeys().add("flowrunode");
        e.getFieldKeys().add("flowrurole");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Entity ids are the task entry ids; loadTaskEntryDy reloads those entries so that
                // their rutask reference can be read.
                Long[] taskEntryIdArrs = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);
                DynamicObject[] taskEntryDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.loadTaskEntryDy(taskEntryIdArrs);
                List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id")).collect(Collectors.toList());
                // Collectors.toMap throws IllegalStateException on a repeated key, so each loaded
                // entry, and below each loaded task, must have a distinct id.
                Map<Long, Long> entryIdTaskIdMap = Arrays.stream(taskEntryDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("rutask.id")));
                DynamicObject[] ruTaskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);
                Map<Long, DynamicObject> idTaskDyMap = Arrays.stream(ruTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

                // Links each task to its evaluation object through the task's flowruproc
                // reference.
                Map<Long, Long> taskIdObjIdMap = Arrays.stream(ruTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowruproc.actevalobj")));
                Map<Long, Long> entryIdObjIdMap = new HashMap<>(16);
                Map<Long, DynamicObject> entryIdTaskDyMap = new HashMap<>(16);

                // Chains entry to task to object, and entry to task, so the loop can look both up
                // by entry id; an entry whose task was not loaded gets null for both.
                entryIdTaskIdMap.forEach((entryId, taskId) -> {
                    entryIdObjIdMap.put(entryId, taskIdObjIdMap.get(taskId));
                    entryIdTaskDyMap.put(entryId, idTaskDyMap.get(taskId));
                });
                List<Long> objIds = Arrays.stream(ruTaskDys).map(dy -> dy.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                // This map is only checked for emptiness: when none of the entries' tasks is
                // found, the validator returns without adding any error.
                Map<Long, Long> taskRoleMap = Arrays.stream(ruTaskDys).collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("flowrurole.id")));
                if (ObjectUtils.isEmpty(taskRoleMap)) {
                    return;
                }
                Set<Long> passIds = new HashSet<>();
                for (ExtendedDataEntity taskEntry: dataEntities) {
                    Long objId = entryIdObjIdMap.get(taskEntry.getDataEntity().getLong("id"));
                    DynamicObject objDy = objMap.get(objId);
                    DynamicObject taskDy = entryIdTaskDyMap.get(taskEntry.getDataEntity().getLong("id"));
                    if (taskDy == null) {
                        // the entry's task no longer exists: it holds no cooperator to delete
                        continue;
                    }
                    String taskStatus = taskDy.getString("taskstatus");
                    String handlerNameStr = taskDy.getString("handler.name");
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    // The object check comes first and ends with continue, so an entry that fails
                    // it gets only this message and its task status is not examined.
                    if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus())
                            || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId())) {
                        String errorMsgTxt = ResManager.loadKDString("{0} {1}：评估对象当前活动状态已不在“评估中”，不能删除协办人。", "EvalCrossDelCooperatorOp_0",
                                "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"));
                        // The localized template is filled with the person's name and number
                        // first, and the result is then passed through the terminology service.
                        String errorMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorMsgTxt);
                        addErrorMessage(taskEntry, errorMsg);
                        continue;
                    }
                    // Processed, expired and returned tasks each get their own message naming the
                    // person and the handler; any other status passes.
                    if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                        String errorMsgTxt = ResManager.loadKDString("{0}：{1}任务状态处于“已处理”不能删除协办人。", "EvalCrossDelCooperatorOp_1",
                                "opmc-epa-opplugin", desc, handlerName);
                        String errorMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorMsgTxt);
                        addErrorMessage(taskEntry, errorMsg);
                    } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        String errorMsgTxt = ResManager.loadKDString("{0}：{1}任务状态处于“已失效”不能删除协办人。", "EvalCrossDelCooperatorOp_2",
                                "opmc-epa-opplugin", desc, handlerName);
                        String errorMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorMsgTxt);
                        addErrorMessage(taskEntry, errorMsg);
                    } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        String errorMsgTxt = ResManager.loadKDString("{0}：{1}任务状态处于“已退回”不能删除协办人。", "EvalCrossDelCooperatorOp_3",
                                "opmc-epa-opplugin", desc, handlerName);
                        String errorMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(errorMsgTxt);
                        addErrorMessage(taskEntry, errorMsg);
                    } else {
                        // Stores the task id rather than the entry id, so several entries on one
                        // task collapse into one key and the task is sent once.
                        passIds.add(taskDy.getLong("id"));
                    }
                }

                // Keeps the entries whose task passed; only these entries receive any later
                // workflow error.
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
                        .filter(taskEntry -> passIds.contains(entryIdTaskIdMap.get(taskEntry.getDataEntity().getLong("id"))))
                        .collect(Collectors.toList());
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }
                CommonResultBo commonResultBo;
                try {
                    // Each passing task id becomes a key with a null list value, and the whole set
                    // goes out in a single setCooperator call with DEL_COOPERATOR.
                    Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
                    for (Long mainTaskId : passIds) {
                        cooperatorMap.put(mainTaskId, null);
                    }
                    commonResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setCooperator(cooperatorMap, FlowCooperatorEnum.DEL_COOPERATOR);
                } catch (final Exception e){
                    // If the call throws, every passing entry gets an error naming its person. If
                    // building those messages throws, one generic message goes on the first
                    // passing entry instead. The return skips the result check.
                    try {
                        for (ExtendedDataEntity dataEntity : taskEntities) {
                            Long objId = entryIdObjIdMap.get(dataEntity.getDataEntity().getLong("id"));
                            DynamicObject objDy = objMap.get(objId);
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；", "EvalCrossDelCooperatorOp_4",
                                    "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                    } catch (final Exception exception) {
                        addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；", "EvalCrossDelCooperatorOp_5",
                                "opmc-epa-opplugin"));
                    }
                    return;
                }
                LOG.info("commonResultBo: {}", commonResultBo);
                // A code of 1 is treated as success; any other code puts the service's summary
                // text on every passing entry, and a null result adds no error.
                if (commonResultBo != null && commonResultBo.getCode() != 1) {
                    for (ExtendedDataEntity dataEntity : taskEntities) {
                        addErrorMessage(dataEntity, commonResultBo.getSumResult());
                    }
                }
            }
        });
    }

}
