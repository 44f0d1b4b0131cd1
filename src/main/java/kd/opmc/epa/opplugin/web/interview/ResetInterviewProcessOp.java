/*
 * Validates and carries out a reset of the interview workflow for the selected evaluation objects,
 * all inside one validator. The form that started the operation, read from the OP_SOURCE option,
 * decides the status rules. From the interviewing form, an object needs the interviewing status
 * and a running process whose status is not the NOTACTIVE code. From the interviewed form, it
 * needs interviewed or confirmed status and a finished process. Objects that pass are split by
 * whether an interview flow is set and sent to the application service, whose per-object messages
 * become errors and whose returned process ids drive a follow-up step.
 */
package kd.opmc.epa.opplugin.web.interview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.opmc.epa.common.enums.interview.InterStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;

/**
 * @Description 重置面谈流程
 */
public class ResetInterviewProcessOp extends HRDataBaseOp {

	private static final Log LOG = LogFactory.getLog(ResetInterviewProcessOp.class);

	private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs evt) {
		evt.getFieldKeys().add("interflow");
		evt.getFieldKeys().add("interflowins");
		evt.getFieldKeys().add("person.name");
		evt.getFieldKeys().add("person.number");
		evt.getFieldKeys().add("interstatus");

	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				// With no selected objects the validator returns before any workflow lookup or
				// reset call.
				ExtendedDataEntity[] evalObjEntities = this.getDataEntities();
				if (ObjectUtils.isEmpty(evalObjEntities)) {
					return;
				}
				List<Long> objIds = new ArrayList<>(10);
				List<Long> notPreCreateObjIds = new ArrayList<>(10);
				final OperateOption option = this.getOption();
				final boolean isInterviewingForm = this.isInterviewingForm(option);
				// Flow instance ids of every selected object are gathered first so the running
				// processes load in one batch call.
				List<Long> interFlowInsIdList = new ArrayList<>(10);
				for (ExtendedDataEntity dataEntity : evalObjEntities) {
					DynamicObject objDy = dataEntity.getDataEntity();
					interFlowInsIdList.add(objDy.getLong("interflowins.id"));
				}
				DynamicObject[] ruProDyns = FlowRuProcEntityService.getInstance().loadRuProcByIds(interFlowInsIdList);
				// Keys the loaded processes by the evaluation object they belong to, so later
				// lookups use the object's own id. An object with no loaded process gets null,
				// which passes the NOTACTIVE check but fails the FINISHED check.
				Map<Long, String> actEvaObjProcStatusMap = Arrays.stream(ruProDyns)
						.collect(Collectors.toMap(k -> k.getLong("actevalobj"), v -> v.getString("procstatus")));
				for (ExtendedDataEntity dataEntity : evalObjEntities) {
					DynamicObject objDy = dataEntity.getDataEntity();

					if (isInterviewingForm) {
						if (!HRStringUtils.equals(objDy.getString("interstatus"), InterStatusEnum.INTERVIEWING.getStatus())) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("{0} {1}：面谈对象当前活动状态已不在“面谈中”，不能重置流程。",
											"ResetInterviewProcessOp_0", "opmc-epa-opplugin",
											objDy.getString("person.name"), objDy.getString("person.number")));
							// Each failed check moves on with continue, so that object is left out
							// of both id lists and never reaches the reset service.
							continue;
						}
						if (FlowRuProcStatusEnum.NOTACTIVE.getCode().equals(actEvaObjProcStatusMap.get(objDy.getLong("id")))){
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("{0} {1}：面谈对象的绩效面谈流程正在“启动中”，不能重置流程。",
											"ResetInterviewProcessOp_1", "opmc-epa-opplugin",
											objDy.getString("person.name"), objDy.getString("person.number")));
							continue;
						}
					} else if (this.isInterviewedForm(option)) {
						// Objects from the interviewed form may be either interviewed or
						// confirmed; any other status is named in the message through its display
						// text.
						if (!HRStringUtils.equals(objDy.getString("interstatus"), InterStatusEnum.INTERVIEWED.getStatus()) &&
								!HRStringUtils.equals(objDy.getString("interstatus"), InterStatusEnum.CONFIRMED.getStatus())) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("{0} {1}：面谈对象当前活动状态为“{2}”，无法重置。",
											"ResetInterviewProcessOp_2", "opmc-epa-opplugin",
											objDy.getString("person.name"), objDy.getString("person.number"),InterStatusEnum.getText(objDy.getString("interstatus"))));
							continue;
						}
						if (!FlowRuProcStatusEnum.FINISHED.getCode().equals(actEvaObjProcStatusMap.get(objDy.getLong("id")))){
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("{0} {1}：面谈对象的面谈流程状态不为“已结束”，不能重置流程。",
											"ResetInterviewProcessOp_3", "opmc-epa-opplugin",
											objDy.getString("person.name"), objDy.getString("person.number")));
							continue;
						}
					}

					// Objects that passed, or that came from neither form and so had no status
					// checks, are sorted by whether an interview flow is set.
					if (!ObjectUtils.isEmpty(objDy.getDynamicObject("interflow"))) {
						objIds.add(dataEntity.getDataEntity().getLong("id"));
					} else {
						notPreCreateObjIds.add(dataEntity.getDataEntity().getLong("id"));
					}
				}
				try {
					Map<Boolean, List<Long>> actEvalObjIdMap = new HashMap<>(16);
					//已创建流程的面谈对象Id
					actEvalObjIdMap.put(true, objIds);
					//未创建流程的面谈对象Id
					actEvalObjIdMap.put(false, notPreCreateObjIds);
					// The reset runs here, inside validation, and returns both per-object messages
					// and a map of process ids.
					final FlowValidateResultBo resultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.resetInterviewPro(actEvalObjIdMap);

					Map<Long, String> validateMap = resultBo.getValidateMap();
					if (!ObjectUtils.isEmpty(validateMap)) {
						for (ExtendedDataEntity dataEntity : evalObjEntities) {
							long objId = dataEntity.getDataEntity().getLong("id");
							// Messages are keyed by object id; a non-empty one is used as the
							// resource text, with the person's name and number filling its first
							// two placeholders.
							String objRet = validateMap.get(objId);
							if (HRStringUtils.isNotEmpty(objRet)) {
								this.addErrorMessage(dataEntity,
										ResManager.loadKDString(objRet, "ResetInterviewProcessOp_3", "opmc-epa-opplugin",
												dataEntity.getDataEntity().getString("person.name"), dataEntity.getDataEntity().getString("person.number")));
							}
						}
					}
					Map<Long, Long> ruProcIdMap = resultBo.getRuProcIdMap();
 					if (!ObjectUtils.isEmpty(ruProcIdMap)){
						// Follow-up handling runs only when the service returned process ids.
						ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.dealWithAfterResetInterview(ruProcIdMap);
					}
				} catch (Exception exception) {
					// Any exception in the reset or the follow-up marks every selected object with
					// the same workflow error.
					try {
						for (ExtendedDataEntity dataEntity : evalObjEntities) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；", "ResetInterviewProcessOp_4",
											"opmc-epa-opplugin", dataEntity.getDataEntity().getString("person.name"),
											dataEntity.getDataEntity().getString("person.number")));
						}
					} catch (Exception ex) {
						// If attaching the per-object messages itself throws, one generic message
						// without placeholders goes on the first object only.
						this.addErrorMessage(evalObjEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；",
								"ResetInterviewProcessOp_6", "opmc-epa-opplugin", new Object[0]));
					}
				}
			}

			// Both form checks compare the OP_SOURCE variable of the operation option with a form
			// key; when it matches neither, no status rules apply.
			private boolean isInterviewingForm(OperateOption option) {
				return "epa_interviewingobj".equals(option.getVariableValue("OP_SOURCE"));
			}

			private boolean isInterviewedForm(OperateOption option) {
				return "epa_interviewedobj".equals(option.getVariableValue("OP_SOURCE"));
			}
		});
	}
}
