/*
 * Tags the running workflow operation as an audit by setting its operateType option variable to
 * "audit".
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * description: 绩效工作流审批OP
 */
public class PerfWorkFlowAuditOp extends PerfWorkFlowBaseOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        operateOption.setVariableValue("operateType", "audit");
    }
}
