/*
 * Picks the operateType for a workflow save from the epa_perfworkflow base data config: "save"
 * when auditcheck is true, otherwise "audit".
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import java.util.Map;

import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;

/**
 * description: 绩效工作流保存OP
 */
public class PerfWorkFlowSaveOp extends PerfWorkFlowBaseOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus("epa_perfworkflow");
        // The cast unboxes, so a config with no auditcheck entry throws NullPointerException.
        boolean auditcheck = (Boolean) status.get("auditcheck");
        String operateType = "save";
        if (!auditcheck) {
            // 不需要审核
            operateType = "audit";
        }
        operateOption.setVariableValue("operateType", operateType);
    }
}
