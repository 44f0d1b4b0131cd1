/*
 * Registers a validator for an operation over runtime workflow tasks that removes the cooperators
 * of the selected tasks. The validator loads each task's evaluation object in one query. It
 * rejects tasks whose object is not both in evaluating status and at the evaluating node, or whose
 * own status is processed, expired or returned. It then makes one setCooperator call with
 * DEL_COOPERATOR for the remaining task ids from inside validate(). A thrown exception, or a
 * result code other than 1, becomes error messages on the passing tasks.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class EvalDelCooperatorOp extends HRDataBaseOp {

    private final static ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final Log LOG = LogFactory.getLog(EvalDelCooperatorOp.class);
    private final static CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    public EvalDelCooperatorOp() {
        super();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are read straight from each selected task in the validator: the process's
        // evaluation object, the status, the handler name and the role.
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
                // Each selected entity is a runtime task; its flowruproc.actevalobj gives the
                // evaluation object, and all objects are loaded in one query.
                List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                // toMap throws IllegalStateException on a repeated task id; the map is only
                // checked for emptiness, so an empty selection returns with no error.
                Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
                if (ObjectUtils.isEmpty(taskRoleMap)) {
                    return;
                }
                Set<Long> passIds = new HashSet<>();
                for (ExtendedDataEntity task: dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    // The object check comes first and ends with continue, so a task that fails it
                    // gets only this message and its status is not examined.
                    if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus())
                            ||  !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId())) {
                        // Here the terminology service rewrites the raw template first, and
                        // loadKDString then fills the result with the person's name and number.
                        String errorMsgTxt = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology("{0} {1}：评估对象当前活动状态已不在“评估中”，不能删除协办人。");
                        String errorMsg = ResManager.loadKDString(errorMsgTxt, "EvalDelCooperatorOp_0",
                                "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"));
                        addErrorMessage(task, errorMsg);
                        continue;
                    }
                    // Processed, expired and returned tasks each get their own message naming the
                    // person and the handler; any other status passes.
                    if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                        String errorMsgTxt = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology("{0}：{1}任务状态处于“已处理”不能删除协办人。");
                        String errorMsg = ResManager.loadKDString(errorMsgTxt, "EvalDelCooperatorOp_1",
                                "opmc-epa-opplugin", desc, handlerName);
                        addErrorMessage(task, errorMsg);
                    } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        String errorMsgTxt = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology("{0}：{1}任务状态处于“已失效”不能删除协办人。");
                        String errorMsg = ResManager.loadKDString(errorMsgTxt, "EvalDelCooperatorOp_2",
                                "opmc-epa-opplugin", desc, handlerName);
                        addErrorMessage(task, errorMsg);
                    } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        String errorMsgTxt = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology("{0}：{1}任务状态处于“已退回”不能删除协办人。");
                        String errorMsg = ResManager.loadKDString(errorMsgTxt, "EvalDelCooperatorOp_3",
                                "opmc-epa-opplugin", desc, handlerName);
                        addErrorMessage(task, errorMsg);
                    } else {
                        // Passing tasks are tracked by their own id, which is also the key sent to
                        // the workflow.
                        passIds.add(task.getDataEntity().getLong("id"));
                    }
                }

                // Keeps the tasks that passed every check; only these tasks receive any later
                // workflow error.
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
                        .filter(task -> passIds.contains(task.getDataEntity().getLong("id")))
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
                    // If the call throws, every passing task gets an error naming its person. If
                    // building those messages throws, one generic message goes on the first
                    // passing task instead. The return skips the result check.
                    try {
                        for (ExtendedDataEntity dataEntity : taskEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；", "EvalDelCooperatorOp_4",
                                    "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                    } catch (final Exception exception) {
                        addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；", "EvalDelCooperatorOp_5",
                                "opmc-epa-opplugin"));
                    }
                    return;
                }
                LOG.info("commonResultBo: {}", commonResultBo);
                // A code of 1 is treated as success; any other code puts the service's summary
                // text on every passing task, and a null result adds no error.
                if (commonResultBo != null && commonResultBo.getCode() != 1) {
                    for (ExtendedDataEntity dataEntity : taskEntities) {
                        addErrorMessage(dataEntity, commonResultBo.getSumResult());
                    }
                }
            }
        });
    }

}
