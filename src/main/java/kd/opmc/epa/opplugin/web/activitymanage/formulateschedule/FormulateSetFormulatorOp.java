/*
 * Validates a batch of formulating-flow rows before assigning handlers, then performs the
 * assignment inside the validator and turns failed results into row errors. Each row's linked
 * evaluation object is read through the preloaded flowruproc field, and the objects and their
 * pending activity records are fetched in one batch each. Rows that pass every check have their
 * bill primary keys collected. The handler payload is then read from the operation options. The
 * service results are matched back to rows by a task id equal to the row's primary key.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.ToBeFormulateActRecordBO;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 设置制定人操作插件
 */
public class FormulateSetFormulatorOp extends HRDataBaseOp {

    /**
     * 活动评价对象管理业务service
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     * Adds the flow process reference to the loaded fields, because the validator reads its
     * actevalobj and id sub-values from each row.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs args) {
        // 流程ID
        args.getFieldKeys().add("flowruproc");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs evt) {
        // The validator does both the checks and the service call, so the assignment happens
        // during validation and only rows accepted by the first loop are sent.
        evt.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();

                // 要调用设置指定人service的数据ID集合
                Set<Long> existIds = new HashSet<>();

                // One object id per row, with duplicates kept, serves as the key list for both
                // batch queries below.
                List<Long> objIds = Arrays.stream(dataEntities)
                                          // 先获取所有的objId
                                          .map(dataEntity -> dataEntity.getDataEntity().getLong("flowruproc.actevalobj"))
                                          .collect(Collectors.toList());

                // 去查询所有的数据
                Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                    .queryEvalObjById(objIds);

                // 查询对象的待制定活动记录
                Map<Long, ToBeFormulateActRecordBO> actRecordMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                    .queryActRecordByObjIds(objIds);

                // 先按活动过滤一遍
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // objid
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    // 数据
                    DynamicObject objDy = objMap.get(objId);
                    // The row's process id, compared below with the flow instance the object
                    // currently points to.
                    long procId = dataEntity.getDataEntity().getLong("flowruproc.id");

                    // The checks run in this order and the first match wins, so a row gets at most
                    // one of the three messages. A record that is both in process and distributed
                    // reports the in-process message.
                    if (actRecordMap.containsKey(objId) && actRecordMap.get(objId).isProcess()) {
                        this.addErrorMessage(dataEntity,
                                             ResManager.loadKDString("{0} {1}：该对象已启动指标制定流程，无法设置，请刷新。",
                                                                     "FormulateSetFormulatorOp_0", "opmc-epa-opplugin",
                                                                     new Object[] {objDy.getString("person.name"), objDy.getString("person.number")}));
                    } else if (actRecordMap.containsKey(objId) && actRecordMap.get(objId).isDistri()) {
                        this.addErrorMessage(dataEntity,
                                             ResManager.loadKDString("{0} {1}：该对象已统一派发，无法设置，请刷新。",
                                                                     "FormulateSetFormulatorOp_1", "opmc-epa-opplugin",
                                                                     new Object[] {objDy.getString("person.name"), objDy.getString("person.number")}));
                    } else if (procId != objDy.getLong("formulateflowins.id")) {
                        // 如果流程实例和对象那边的不一样的话，说明被重新创建过
                        this.addErrorMessage(dataEntity,
                                             ResManager.loadKDString("{0} {1}：该对象制定流程发生变化，无法设置，请刷新。",
                                                                     "FormulateSetFormulatorOp_2", "opmc-epa-opplugin",
                                                                     new Object[] {objDy.getString("person.name"), objDy.getString("person.number")}));
                    } else {
                        // 记录可设置的数据ID
                        existIds.add((Long)dataEntity.getBillPkId());
                    }
                }

                // The option carries a Base64-serialized map under return_str, with the selected
                // ids under selectIds and the handler ids under handlers.
                OperateOption option = this.getOption();
                // 设置指定人
                String handlerInfo = option.getVariableValue("return_str");
                Map<String, List<Long>> parse = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(handlerInfo);
                List<Long> roleIds = parse.get("selectIds");
                List<Long> handlers = parse.get("handlers");
                // This initial list is always replaced by one of the two service results below.
                List<AssignHandlerVO> assignHandlerVOS = new ArrayList<>(10);
                // When OP_SOURCE is absent it defaults to epa_formulatedetailview, so the
                // formulator branch runs. That branch intersects the selected ids with the
                // accepted row keys. The other branch sends every accepted key and ignores
                // selectIds.
                if ("epa_formulatedetailview".equals(option.getVariableValue("OP_SOURCE", "epa_formulatedetailview"))) {
                    assignHandlerVOS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setFormulatorByRoleRuId(
                        roleIds.stream().filter(existIds::contains).collect(Collectors.toList()), handlers);
                } else {
                    assignHandlerVOS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setEvaluatorByRoleRuId(new ArrayList<>(existIds), handlers);
                }
                // Keyed by task id; if the service returns two results for one task, the later one
                // is kept. Each value pairs the success flag with the error text.
                Map<Long, Tuple<Boolean, String>> resMap = assignHandlerVOS.stream()
                                                                           .collect(Collectors.toMap(AssignHandlerVO::getTaskId, task -> new Tuple<>(task.isSucess(), task.getErrorMessage()), (task, task2) -> task2));

                // 设置完之后,能设置的选存进来的ID集合
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
                    // Only accepted rows are looked up. A row whose key has no result entry, or
                    // whose result succeeded, gets no message.
                    if (existIds.contains(dataEntity.getBillPkId())) {
                        Tuple<Boolean, String> taskRet = resMap.get(dataEntity.getBillPkId());
                        if (taskRet != null && !taskRet.item1) {
                            DynamicObject objDy = objMap.get(objId);
                            // The service's error text is appended to the localized pattern, after
                            // the person name and number placeholders.
                            this.addErrorMessage(dataEntity,
                                                 ResManager.loadKDString("{0} {1}_：" + taskRet.item2,
                                                                         "FormulateSetFormulatorOp_3", "opmc-epa-opplugin",
                                                                         new Object[] {objDy.getString("person.name"), objDy.getString("person.number")}));
                        }
                    }
                }
            }
        });
    }
}
