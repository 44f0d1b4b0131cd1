/*
 * Tags the running workflow operation as a change confirmation by setting its operateType option
 * variable to "confirmchange".
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * description: 绩效工作流确认变更OP
 */
public class PerfWorkFlowConfirmChangeOp extends PerfWorkFlowBaseOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        operateOption.setVariableValue("operateType", "confirmchange");
    }
}
