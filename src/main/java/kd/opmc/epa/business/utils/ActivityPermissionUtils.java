/*
 * Gives each assessment activity its own copies of the execution scheme's performance workflow and
 * dynamic permission rows. setActivityAndCopyFlow walks the activities and fills assessform from
 * the scheme when it is zero. It then calls copyOf for the flow first and the permission second,
 * so the permission copy can point at the new flow id. copyOf saves each copy right away through
 * the matching helper. The activity fields are only set in memory, so the caller must save the
 * activities.
 */
package kd.opmc.epa.business.utils;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 考核活动的流程与动态权限：活动保存后从执行方案复制一份归活动所有
 */
public class ActivityPermissionUtils {
    private static final HRBaseServiceHelper ACTIVITY_FLOW_HELPER = new HRBaseServiceHelper("epa_activity_perfworkflow");
    private static final HRBaseServiceHelper PERMISSION_HELPER = new HRBaseServiceHelper("epa_dynamicpermission");

    private ActivityPermissionUtils() {
    }

    /**
     * 为活动复制执行方案的绩效流程与动态权限，并把 perfworkflow、assessform、dynamicpermission 设到传入的活动上（不保存活动）。
     * 已有自己流程副本或动态权限的活动不再复制。
     */
    public static void setActivityAndCopyFlow(DynamicObject[] activities) {
        for (DynamicObject activity : activities) {
            long activityId = activity.getLong("id");
            if (activity.getLong("assessform") == 0L) {
                activity.set("assessform", activity.getLong("executescheme.assessform.id"));
            }
            long flowId = activity.getLong("perfworkflow");
            // A flow is copied again when the activity has none, or when its flow's activityid is
            // another activity. For example, a flow with activityid 7 on activity 9 is replaced.
            if (flowId == 0L || activity.getLong("perfworkflow.activityid") != activityId) {
                flowId = copyOf(activity.getDynamicObject("executescheme.perfworkflow"), ACTIVITY_FLOW_HELPER, activityId, 0L);
                activity.set("perfworkflow", flowId);
            }
            if (activity.getLong("dynamicpermission") == 0L) {
                activity.set("dynamicpermission",
                        copyOf(activity.getDynamicObject("executescheme.dynamicpermission"), PERMISSION_HELPER, activityId, flowId));
            }
        }
    }

    /** 复制一行（含分录）并归属活动，返回新id；无来源时返回 0 */
    private static long copyOf(DynamicObject source, HRBaseServiceHelper helper, long activityId, long flowId) {
        if (source == null || source.getLong("id") == 0L) {
            return 0L;
        }
        DynamicObject copy = helper.generateEmptyDynamicObject();
        // id is left out of the copy, so the saved row gets its own key instead of the source's.
        HRDynamicObjectUtils.copy(source, copy, Collections.singleton("id"), true);
        copy.set("activityid", activityId);
        // A zero flowId, such as when the scheme has no flow, leaves perfworkflow on the copy as
        // it came from the source.
        if (flowId != 0L) {
            copy.set("perfworkflow", flowId);
        }
        return (Long) helper.saveOne(copy);
    }
}
