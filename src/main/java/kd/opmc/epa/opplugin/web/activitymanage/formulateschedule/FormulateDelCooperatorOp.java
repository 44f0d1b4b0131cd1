/*
 * Validates a "delete cooperator" request on formulating-stage tasks and, within the same
 * validator, passes the tasks that pass to the workflow service. Each task's evaluation object
 * must still be in the formulating stage, and the task must not be processed, expired or returned.
 * The ids of the tasks that pass are sent together in one `setCooperator` call with
 * `DEL_COOPERATOR`. A thrown exception or a result code other than 1 becomes an error on every
 * task that was sent.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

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
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 制定中-删除协办人
 */
public class FormulateDelCooperatorOp extends HRDataBaseOp {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private static final Log LOG = LogFactory.getLog(FormulateDelCooperatorOp.class);

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // The validator reads "flowruproc.actevalobj", "taskstatus", "handler.name" and
        // "flowrurole.id" from the loaded entities, so these keys must be present.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // 获取制定对象
                List<Long> objIds = Arrays.stream(dataEntities).
                        map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                // Maps task id to role id and is only used for the emptiness check below.
                // `Collectors.toMap` throws if two entities share the same id.
                Map<Long, Long> taskRoleMap = Arrays.stream(dataEntities).collect(Collectors.toMap(task -> task.getDataEntity().getLong("id"), task -> task.getDataEntity().getLong("flowrurole.id")));
                // An empty batch produces an empty map and ends validation with no errors.
                if (ObjectUtils.isEmpty(taskRoleMap)) {
                    return;
                }
                Set<Long> passIds = new HashSet<>();
                for (ExtendedDataEntity task : dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String taskStatus = task.getDataEntity().getString("taskstatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    // The stage check comes first and skips the task entirely, so a task in the
                    // wrong stage never also gets a status error.
                    if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus()) || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId()) || objDy.getLong("nodeindex") != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能删除协办人。", "FormulateDelCooperatorOp_0", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"))));
                        continue;
                    }
                    // The status checks form one else-if chain, so each task gets at most one
                    // error, and only statuses other than these three add the id to `passIds`.
                    if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已处理”不能删除协办人。", "FormulateDelCooperatorOp_1", "opmc-epa-opplugin", desc, handlerName)));
                    } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已失效”不能删除协办人。", "FormulateDelCooperatorOp_2", "opmc-epa-opplugin", desc, handlerName)));
                    } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                        this.addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("{0}：{1}任务状态处于“已退回”不能删除协办人。", "FormulateDelCooperatorOp_3", "opmc-epa-opplugin", desc, handlerName)));
                    } else {
                        passIds.add(task.getDataEntity().getLong("id"));
                    }
                }
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities).filter(task -> passIds.contains(task.getDataEntity().getLong("id"))).collect(Collectors.toList());
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }
                CommonResultBo commonResultBo;
                try {
                    // Each passed task id maps to a null list, so the request carries only the
                    // task ids together with the delete mode.
                    Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
                    for (Long mainTaskId : passIds) {
                        cooperatorMap.put(mainTaskId, null);
                    }
                    commonResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setCooperator(cooperatorMap, FlowCooperatorEnum.DEL_COOPERATOR);
                } catch (Exception e) {
                    // If the workflow call throws, every sent task gets a per-person error and
                    // validation stops. If building those messages also fails, one generic error
                    // goes on the first sent task.
                    try {
                        for (ExtendedDataEntity dataEntity : taskEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；", "FormulateDelCooperatorOp_4", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                        return;
                    } catch (Exception exception) {
                        this.addErrorMessage(taskEntities.get(0), ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；", "FormulateDelCooperatorOp_5", "opmc-epa-opplugin"));
                        return;
                    }
                }
                // The whole result object is logged before it is checked, so failed batches can be
                // traced.
                LOG.info("commonResultBo: {}", commonResultBo);
                // Code 1 counts as success. Any other code puts the same batch-level summary
                // message on every sent task, while a null result adds no errors.
                if (commonResultBo != null && commonResultBo.getCode() != 1) {
                    for (ExtendedDataEntity dataEntity : taskEntities) {
                        this.addErrorMessage(dataEntity, commonResultBo.getSumResult());
                    }
                }
            }
        });
    }
}
