/*
 * Registers a validator on submit that rejects the operation when the workflow task named by the
 * caller's "taskId" option is already in the expired state.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.EvaluationObjectSubmitValidator;

/**
 * <p>IndicatorSubmitOp</p>
 * <p>种子阶段任务 评估对象提交插件</p>
 *
 */
public class IndicatorSubmitOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        OperateOption operateOption = this.operateOption;
        // When the caller sets no "taskId" variable, the string "0" is passed on, which the
        // validator parses as task id 0.
        String taskId = "0";
        if (operateOption.containsVariable("taskId")) {
            taskId = operateOption.getVariableValue("taskId");
        }
        args.addValidator(new EvaluationObjectSubmitValidator(taskId));
    }
}
