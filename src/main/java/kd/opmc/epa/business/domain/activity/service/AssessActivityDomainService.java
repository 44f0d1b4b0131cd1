/*
 * Keeps an activity's time plan rows in line with the visible nodes of its workflow. It loads the
 * activity, rebuilds the timeplanentry collection in place and saves the activity.
 */
package kd.opmc.epa.business.domain.activity.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动领域服务
 */
public class AssessActivityDomainService {
    private static final AssessActivityDomainService INSTANCE = new AssessActivityDomainService();
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");

    public static AssessActivityDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 按活动流程的显示节点重建时间计划：每个显示节点一行，seq 为节点在流程中的序号；
     * 已有的节点行（含其计划时间）保留，不再显示的节点行去掉。
     */
    public void rebuildActivityTimeplanEntry(long activityId) {
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        if (activity == null) {
            return;
        }
        DynamicObjectCollection nodes = activity.getDynamicObjectCollection("perfworkflow.entryentity");
        DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");
        Map<Long, DynamicObject> oldPlans = new HashMap<>(timePlanEntry.size());
        // Existing rows are indexed by their activity.id value and looked up below by node id, so
        // a row is reused when the two match. If two rows share a value, the later one is kept.
        for (DynamicObject plan : timePlanEntry) {
            oldPlans.put(plan.getLong("activity.id"), plan);
        }
        timePlanEntry.clear();
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            DynamicObject node = nodes.get(i);
            if (node.getBoolean("isshow")) {
                DynamicObject plan = oldPlans.get(node.getLong("node.id"));
                if (plan == null) {
                    plan = timePlanEntry.addNew();
                    plan.set("activity", node.getLong("node.id"));
                } else {
                    timePlanEntry.add(plan);
                }
                // seq is the node's zero-based position in the full node list, hidden nodes
                // included. With nodes A shown, B hidden and C shown, the rows get seq 0 and 2.
                plan.set("seq", i);
            }
        }
        ACTIVITY_HELPER.saveOne(activity);
    }
}
