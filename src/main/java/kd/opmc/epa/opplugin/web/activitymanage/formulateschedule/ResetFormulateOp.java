/*
 * Validates and then resets the formulation workflow for a batch of evaluation objects, all inside
 * the one validator added by onAddValidators. The OP_SOURCE option picks the status checks. The
 * formulating page requires the object to sit at the TARGET_FORMULATING node and have no
 * unfinished INDICATOR_START task. The formulated page requires the TARGET_FORMULATED node and an
 * assessment status other than COMPLETED. Objects that pass are split by whether formulateflow is
 * set and sent to resetFormulate; per-object messages in its result become validation errors, and
 * its run-process map drives dealWithAfterResetFormulate.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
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
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

/**
 * All work happens in the validator, so the reset service and its follow-up are called while
 * validation runs, and any exception in that phase becomes a validation error.
 */
public class ResetFormulateOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(ResetFormulateOp.class);

    /**
     * Shared statically and used for both the reset call and the follow-up handling after it.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     * 操作预加载字段
     *
     * @param evt 预加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Person name and number are read only to fill the {0} {1} placeholders of every error
        // message below.
        evt.getFieldKeys().add("person.number");
        evt.getFieldKeys().add("person.name");
        evt.getFieldKeys().add("nodestatus");

        // These three fields are compared together against the node-status enums, and all three
        // must match for an object to pass.
        evt.getFieldKeys().add("assessnode.id");
        evt.getFieldKeys().add("nodeindex");
        evt.getFieldKeys().add("formulateflowins");

        // assessstaus is checked only for the formulated page; formulateflow is checked only for
        // emptiness, to decide which list an object joins.
        evt.getFieldKeys().add("assessstaus");
        evt.getFieldKeys().add("formulateflow");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Start time for the check-duration log line.
                long startMillis = System.currentTimeMillis();
                ExtendedDataEntity[] evalObjEntities = this.getDataEntities();
                // An empty batch returns here, so no service call is made.
                if (ObjectUtils.isEmpty(evalObjEntities)) {
                    return;
                }
                List<Long> objIds = new ArrayList<>(10);
                List<Long> notPreCreateObjIds = new ArrayList<>(10);
                OperateOption option = getOption();
                boolean isFormulatingForm = isTargetFormulatingForm(option);
                // Ids of the whole batch, so the unfinished-task lookup below runs once rather
                // than per object.
                List<Long> evalObjectIds = new ArrayList<>(10);
                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    evalObjectIds.add(dataEntity.getDataEntity().getLong("id"));
                }
                //校验不可重置的制定对象
                List<Long> cannotStartEvaObjList = BatchStartEvalEntityService.getInstance()
                    .getActevaobjUnCompletedTask(evalObjectIds, TaskTypeEnum.INDICATOR_START.getValue());
                // Each object either gets an error and is skipped by continue, or lands in exactly
                // one of objIds and notPreCreateObjIds; when OP_SOURCE matches neither page, no
                // status check runs and every object is partitioned.
                for (ExtendedDataEntity dataEntity : evalObjEntities) {
                    DynamicObject objDy = dataEntity.getDataEntity();
                    // Formulating page: reject if any of nodestatus, assessnode.id or nodeindex
                    // differs from the TARGET_FORMULATING values; for example, a matching status
                    // and node id with a different nodeindex still fails.
                    if (isFormulatingForm) {
                        //指标制定中
                        if (!HRStringUtils.equals(objDy.getString("nodestatus"),
                            AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                            || !HRStringUtils.equals(objDy.getString("assessnode.id"),
                            ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                            || objDy.getLong("nodeindex")
                            != AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                            this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能重置流程。",
                                    "ResetFormulateOp_0", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                        // Only objects that passed the status check reach this membership test
                        // against the list fetched before the loop.
                        if (cannotStartEvaObjList.contains(
                            objDy.getLong("id"))) {
                            this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("{0} {1}：制定对象的指标制定流程正在“启动中”，不能重置流程。",
                                    "ResetFormulateOp_1", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                    } else if (isTargetFormulatedForm(option)) {
                        //指标制定完成
                        if (!HRStringUtils.equals(objDy.getString("nodestatus"),
                            AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                            || !HRStringUtils.equals(objDy.getString("assessnode.id"),
                            ProcessManageApEnum.TARGET_FORMULATED.getLabId())
                            || objDy.getLong("nodeindex")
                            != AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()) {
                            this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("{0} {1}：制定对象已不在指标制定“已完成”状态，无法重置。",
                                    "ResetFormulateOp_2", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                        // Formulated page: after the same three-field check against
                        // TARGET_FORMULATED, an object whose assessstaus equals COMPLETED is also
                        // rejected.
                        if (HRStringUtils.equals(objDy.getString("assessstaus"),
                            AssessStausEnum.COMPLETED.getStatus())) {
                            this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("{0} {1}：制定对象已经完成考核，无法重置。",
                                    "ResetFormulateOp_3", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                            continue;
                        }
                    }
                    // Objects with formulateflow set go under the TRUE key below, and those
                    // without go under FALSE.
                    if (!ObjectUtils.isEmpty(objDy.getDynamicObject("formulateflow"))) {
                        objIds.add(dataEntity.getDataEntity().getLong("id"));
                    } else {
                        notPreCreateObjIds.add(dataEntity.getDataEntity().getLong("id"));
                    }
                }

                LOG.info("ResetFormulateOp formulate check use time:{}", System.currentTimeMillis() - startMillis);
                try {
                    long resetProcsStartMillis = System.currentTimeMillis();
                    // Both lists go to the service in one map; either may be empty, and the call
                    // still happens even when every object was rejected above.
                    Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
                    actEvalObjIdMap.put(Boolean.TRUE, objIds);
                    actEvalObjIdMap.put(Boolean.FALSE, notPreCreateObjIds);
                    FlowValidateResultBo resultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.resetFormulate(
                        actEvalObjIdMap);
                    // validateMap is keyed by evaluation object id; each message text is used as
                    // the resource template with person name and number as its arguments.
                    Map<Long, String> validateMap = resultBo.getValidateMap();
                    if (!ObjectUtils.isEmpty(validateMap)) {
                        for (ExtendedDataEntity dataEntity : evalObjEntities) {
                            long objId = dataEntity.getDataEntity().getLong("id");
                            // Objects with no entry or an empty message get no error from this
                            // step.
                            String objRet = validateMap.get(objId);
                            if (HRStringUtils.isNotEmpty(objRet)) {
                                this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString(objRet,
                                        "ResetFormulateOp_4", "opmc-epa-opplugin",
                                        dataEntity.getDataEntity().getString("person.name"),
                                        dataEntity.getDataEntity().getString("person.number")));
                            }
                        }
                    }
                    LOG.info("ResetFormulateOp invoke workflow use time:{}",
                        System.currentTimeMillis() - resetProcsStartMillis);
                    //后续重置的处理
                    Map<Long, Long> ruProcIdMap = resultBo.getRuProcIdMap();
                    if (!ObjectUtils.isEmpty(ruProcIdMap)) {
                        long afterResetStartTime = System.currentTimeMillis();
                        ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.dealWithAfterResetFormulate(ruProcIdMap,
                            isFormulatingForm);
                        LOG.info("ResetFormulateOp dealWithAfterResetFormulate use time:{}",
                            System.currentTimeMillis() - afterResetStartTime);
                    }
                } catch (Exception e) {
                    // Any failure in the reset, the message mapping or the follow-up marks every
                    // object in the batch with the workflow-failure error, including objects
                    // already rejected above.
                    LOG.error(e);
                    try {
                        for (ExtendedDataEntity dataEntity : evalObjEntities) {
                            this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；",
                                    "ResetFormulateOp_6", "opmc-epa-opplugin",
                                    dataEntity.getDataEntity().getString("person.name"),
                                    dataEntity.getDataEntity().getString("person.number")));
                        }
                    } catch (Exception exception) {
                        // Fallback if building the per-object messages itself throws: one generic
                        // error on the first entity only, which exists because of the early return
                        // for an empty batch.
                        this.addErrorMessage(evalObjEntities[0],
                            ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；",
                                "ResetFormulateOp_5", "opmc-epa-opplugin"));
                    }
                }
            }

            /**
             * 判断是否是制定中页面重置
             */
            private boolean isTargetFormulatingForm(OperateOption option) {
                // equals is called on the enum form id, so a missing OP_SOURCE variable simply
                // yields false.
                return ProcessManageApEnum.TARGET_FORMULATING.getFormId().equals(option.getVariableValue("OP_SOURCE"));
            }

            /**
             * 判断是否是制定完成页面重置
             */
            private boolean isTargetFormulatedForm(OperateOption option) {
                // Checked only after the formulating test failed, so a source matching neither id
                // skips all status checks.
                return ProcessManageApEnum.TARGET_FORMULATED.getFormId().equals(option.getVariableValue("OP_SOURCE"));
            }
        });
    }
}
