/*
 * Validates the rows of an add-formulator operation on formulation tasks whose process has already
 * started, then adds the formulators. It loads the evaluation object for each row in one batch by
 * its flowruproc.actevalobj id and checks that object and the row's role status; failing rows get
 * an error. Only rows that pass are handed to the service, together with the handler map
 * deserialized from the base64 variable return_str. Each unsuccessful result the service returns
 * is reported on the first row.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import java.util.Arrays;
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

public class FormulateAddFormulatorOp extends HRDataBaseOp {
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * Requests the reference fields whose dotted sub-fields the validator reads from each row.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Gives one evaluation-object id per row, with duplicates kept; the returned map
                // is looked up for each row below.
                List<Long> objIds = Arrays.stream(dataEntities)
                        .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj")).collect(Collectors.toList());
                //根据评估对象id获取评估对象
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
                //校验数据
                Set<Long> passIds = new HashSet<>();
                for (ExtendedDataEntity task : dataEntities) {
                    long objId = task.getDataEntity().getLong("flowruproc.actevalobj");
                    DynamicObject objDy = objMap.get(objId);
                    String roleStatus = task.getDataEntity().getString("flowrurole.rolestatus");
                    String handlerNameStr = task.getDataEntity().getString("handler.name");
                    // An empty string stands in for a missing handler name in the messages.
                    String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
                    String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
                    // All three values must match TARGET_FORMULATING: node status, node id and
                    // node index. Otherwise the row gets the not-formulating error.
                    if (HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                            && HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                            && objDy.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().longValue()) {
                        // Inside a formulating object only the role status can reject a row:
                        // finished, expired and returned each give their own message.
                        if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                            //    "{0}：{1}任务对应角色状态处于“已完成”不能新增制定人。"
                            addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                                    .getCusTerminology(ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已完成”不能新增制定人。",
                                            "FormulateAddFormulatorOp_1", "opmc-epa-opplugin",
                                            desc, handlerName)));
                        } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                            //    "{0}：{1}任务对应角色状态处于“已失效”不能新增制定人。"
                            addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                                    .getCusTerminology(ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已失效”不能新增制定人。",
                                            "FormulateAddFormulatorOp_2", "opmc-epa-opplugin",
                                            desc, handlerName)));
                        } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                            //    "{0}：{1}任务对应角色状态处于“已退回”不能新增制定人。"
                            addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                                    .getCusTerminology(ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已退回”不能新增制定人。",
                                            "FormulateAddFormulatorOp_3", "opmc-epa-opplugin",
                                            desc, handlerName)));
                        } else {
                            // Passed rows are tracked by task id so the row array can be filtered
                            // next.
                            passIds.add(task.getDataEntity().getLong("id"));
                        }
                    } else {
                        //    "{0} {1}：制定对象当前活动状态已不在“制定中”，不能新增制定人。"
                        addErrorMessage(task, CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                                .getCusTerminology(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不能新增制定人。",
                                        "FormulateAddFormulatorOp_0", "opmc-epa-opplugin",
                                        objDy.getString("person.name"), objDy.getString("person.number"))));
                    }
                }
                // If no row passed, the method returns before reading return_str or calling the
                // service.
                List<ExtendedDataEntity> taskEntities = Arrays.stream(dataEntities)
                        .filter(task -> passIds.contains(task.getDataEntity().getLong("id")))
                        .collect(Collectors.toList());
                if (ObjectUtils.isEmpty(taskEntities)) {
                    return;
                }

                // return_str is deserialized only once at least one row has passed, and the whole
                // map goes to the service unchanged.
                String returnStr = getOption().getVariableValue("return_str");
                Map<String, List<Long>> handlerInfo = (Map) SerializationUtils.deSerializeFromBase64(returnStr);

                try {
                    // Only passed rows are sent. Each result that is not successful adds its error
                    // message to the first row rather than to a matching row.
                    List<AssignHandlerVO> assignHandlerVOS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.addHandlerAfterStartProcess(taskEntities, handlerInfo);
                    for (AssignHandlerVO vo : assignHandlerVOS) {
                        if (!vo.isSucess()) {
                            addErrorMessage(dataEntities[0], ResManager.loadKDString(vo.getErrorMessage(), "FormulateAddFormulatorOp_4", "opmc-epa-opplugin"));
                        }
                    }
                } catch (Exception e) {
                    // On any service failure every row, passed or not, gets an error naming its
                    // person. If building those messages throws, one generic error goes on the
                    // first row instead.
                    try {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                            DynamicObject objDy = objMap.get(objId);
                            addErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}:调用绩效工作流失败，请联系IT管理员；", "FormulateAddFormulatorOp_5", "opmc-epa-opplugin",
                                    objDy.getString("person.name"), objDy.getString("person.number")));
                        }
                    } catch (Exception exception) {
                        addErrorMessage(dataEntities[0], ResManager.loadKDString("调用绩效工作流失败，请联系IT管理员；", "FormulateAddFormulatorOp_6", "opmc-epa-opplugin"));
                    }
                }
            }

        });
    }
}
