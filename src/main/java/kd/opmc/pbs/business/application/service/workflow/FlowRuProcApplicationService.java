/*
 * Gives application-level access to flow run instances and their node tasks. Queries are passed on
 * to the entity services, and the tasks are grouped by run node.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * 流程运行实例应用服务
 */
public class FlowRuProcApplicationService {
    private static final FlowRuProcApplicationService INSTANCE = new FlowRuProcApplicationService();

    /**
     * A shared singleton that holds no other state.
     */
    public static FlowRuProcApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        return FlowRuProcEntityService.getInstance().loadRuProcByIds(procIds);
    }

    /**
     * 各运行节点的任务，按节点 id；没有任务的节点对应空列表
     */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>();
        // Seeding every requested node id first makes nodes with no tasks appear with an empty
        // list. The linked map keeps the request order.
        nodeIds.forEach(nodeId -> result.put(nodeId, new ArrayList<>()));
        for (DynamicObject task : FlowRuTaskEntityService.getInstance().queryTaskByNodeIds(nodeIds)) {
            // The task query uses the same node ids, so each returned task's flowrunode id already
            // has a list from the seeding above.
            result.get(task.getLong("flowrunode.id")).add(task);
        }
        return result;
    }
}
