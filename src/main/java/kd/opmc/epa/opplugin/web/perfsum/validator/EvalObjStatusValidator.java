/*
 * Checks, before a results-summary save, that each evaluation object is on a node and in a status
 * the save allows, and adds one fatal error for each object that is not. The rule depends on the
 * "nodeindex" option variable. When that index is not 1, it also depends on the "prenode" option
 * variable, so the caller must set both on the operation option before validation runs.
 */
package kd.opmc.epa.opplugin.web.perfsum.validator;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @Description 结果汇总保存考核对象的状态验证
 **/
public class EvalObjStatusValidator extends AbstractValidator {
    /**
     * Each entity is checked on its own, and a failure does not stop the loop, so every
     * mismatching object in the batch gets its own message.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // A null or empty batch has nothing to check, so the option variables are not read.
        if (ObjectUtils.isEmpty(dataEntities)) return;
        OperateOption option = this.getOption();
        // The index is read once for the whole batch and parsed for each entity; only the value 1
        // takes the first-node branch.
        String nodeindex = option.getVariableValue("nodeindex");
        // 特殊构造的考核对象集合，验证考核对象的节点状态
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject evalobj = dataEntity.getDataEntity();
            // 第一个节点
            if (Integer.parseInt(nodeindex) == 1) {
                // 待汇总
                if (evalobj.getLong("assessnode.id") == NodeTabMapEnum.PERF_SUM.getNodeId() && !AssessNodeStatusEnum.TO_BE_MP.getStatus().equals(evalobj.getString("nodestatus"))) {
                    // First node: an object on the perf-sum node must be in TO_BE_MP node status,
                    // and an object on any other node must instead have assessstaus JOINED.
                    this.addErrMessage(dataEntity, evalobj);
                } else {
                    // 非待汇总节点
                    if (evalobj.getLong("assessnode.id") != NodeTabMapEnum.PERF_SUM.getNodeId() && !AssessStausEnum.JOINED.getStatus().equals(evalobj.get("assessstaus")))
                        this.addErrMessage(dataEntity, evalobj);
                }
            } else {
                // 获取后面节点的前置节点
                Long prenode = Long.valueOf(option.getVariableValue("prenode"));
                // 验证是否在前置节点中
                if (prenode.longValue() == evalobj.getLong("assessnode.id")) {
                    // 在前置节点中应该是30
                    if (!"30".equals(evalobj.getString("nodestatus"))) {
                        // An object still on the predecessor node passes only when its nodestatus
                        // is the string "30".
                        this.addErrMessage(dataEntity, evalobj);
                    }
                } else if (prenode.longValue() != evalobj.getLong("assessnode.id")) {
                    // 待汇总验证（在不是前置节点的情况下应该是20）
                    if (evalobj.getLong("assessnode.id") != NodeTabMapEnum.PERF_SUM.getNodeId() ||
                            !AssessNodeStatusEnum.TO_BE_MP.getStatus().equals(evalobj.getString("nodestatus"))) {
                        // An object off the predecessor node must be on the perf-sum node and also
                        // in TO_BE_MP status; failing either check reports it.
                        this.addErrMessage(dataEntity, evalobj);
                    }
                }
            }
        }
    }

    /**
     * Fills {0} and {1} of the localized text with the object's perffile name and billno, and
     * records the message as fatal against that entity.
     */
    private void addErrMessage(ExtendedDataEntity dataEntity, DynamicObject evalobj) {
        DynamicObject perffile = evalobj.getDynamicObject("perffile");
        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("{0} {1}：评估对象一不在结果汇总-待汇总列表，操作失败。", "EvalObjStatusValidator_0", "opmc-epa-formplugin",
                new Object[] { perffile.get("name"), perffile.get("billno") }));
    }
}
