/*
 * Pre-creates one not-active flow run instance per assessment object so that later steps can start
 * them. The flow version is checked first. All instances are then built in an array aligned by
 * index with evalObjs and saved in one batch. The generated ids are read back by the same index
 * into the result map. No transaction is opened here, so the caller's transaction covers the save.
 */
package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;

/**
 * 考核对象工具
 */
public class EvalObjUtils {
    private static final Log LOG = LogFactory.getLog(EvalObjUtils.class);
    private static final HRBaseServiceHelper WORKFLOW_HELPER = new HRBaseServiceHelper("pbs_workflow");
    private static final HRBaseServiceHelper FLOW_RU_PROC_HELPER = new HRBaseServiceHelper("pbs_flowruproc");

    private EvalObjUtils() {
    }

    /**
     * 在调用方的事务内，为每个考核对象在流程版本上预创建一个未启动的流程实例（pbs_flowruproc）。
     * flowType：1 指标制定，2 绩效评估，3 绩效面谈；variables 为启动时的流程变量，预创建时不用。
     * 返回 考核对象id -> 流程实例id；流程版本不存在时不创建，返回空。
     */
    public static Map<Long, Long> preCreateProcessInstanceNoTx(DynamicObject[] evalObjs, Long flowVersionId, String flowType,
                                                              Map<String, Object> variables) {
        Map<Long, Long> objRefProInstMap = new HashMap<>(evalObjs.length);
        // A null id, or an id with no pbs_workflow row, ends early with an empty map after
        // logging.
        if (flowVersionId == null || WORKFLOW_HELPER.queryOne(flowVersionId) == null) {
            LOG.error("preCreateProcessInstanceNoTx: flow version [{}] not found", flowVersionId);
            return objRefProInstMap;
        }
        DynamicObject[] procs = new DynamicObject[evalObjs.length];
        for (int i = 0; i < evalObjs.length; i++) {
            DynamicObject proc = FLOW_RU_PROC_HELPER.generateEmptyDynamicObject();
            proc.set("actevalobj", evalObjs[i].getLong("id"));
            proc.set("activity", evalObjs[i].getLong("activity.id"));
            proc.set("flow", flowVersionId);
            proc.set("flowtype", flowType);
            proc.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
            procs[i] = proc;
        }
        // The instance ids read below exist only after this save, and the loop relies on procs[i]
        // matching evalObjs[i].
        FLOW_RU_PROC_HELPER.save(procs);
        for (int i = 0; i < evalObjs.length; i++) {
            // If the same object id appears twice, the last instance id wins.
            objRefProInstMap.put(evalObjs[i].getLong("id"), procs[i].getLong("id"));
        }
        return objRefProInstMap;
    }
}
