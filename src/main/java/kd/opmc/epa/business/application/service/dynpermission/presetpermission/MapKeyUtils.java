/*
 * Builds underscore-joined keys for area permissions; for example, node 7 with area registration
 * 12 and zero role and instance gives 7_0_12_0.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

/**
 * 预置权限的键
 */
public class MapKeyUtils {
    private MapKeyUtils() {
    }

    /**
     * 区域权限的组合键：节点、角色、区域注册、区域实例（不区分的部分传 0）
     */
    public static String getAreaCombineKey(Long activityNodeId, long roleId, long areaRegId, long areaInsId) {
        return activityNodeId + "_" + roleId + "_" + areaRegId + "_" + areaInsId;
    }
}
