/*
 * Default permissions for content areas, looked up by area-combine key. AREA_UPDATE holds only the
 * read-only exceptions, built once in the static block; update lookups default to modifiable and
 * display is true for every key. The string variants turn these booleans into "1" or "0".
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.Map;

import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;

/**
 * 内容区域的默认权限，按区域组合键（MapKeyUtils.getAreaCombineKey）预置；区域均可见，未预置的可修改
 */
public class PermissionAreaMap {
    /** 汇总信息区 */
    public static final long SUMMARY_AREA_ID = 1960097310314606592L;
    private static final String YES = "1";
    private static final String NO = "0";
    private static final Map<String, Boolean> AREA_UPDATE = new HashMap<>();

    static {
        // 汇总信息区在评估节点与结果页上只读
        for (long nodeId : new long[]{8L, 1500000000000000000L}) {
            // Key from the node id and summary area id, with the other two parts set to 0.
            String key = MapKeyUtils.getAreaCombineKey(nodeId, 0L, SUMMARY_AREA_ID, 0L);
            AREA_UPDATE.put(key, false);
        }
    }

    private PermissionAreaMap() {
    }

    public static Boolean getAreaUpdate(String key) {
        // Keys not preset resolve to true, meaning modifiable.
        return AREA_UPDATE.getOrDefault(key, true);
    }

    /** 预置区域均可见 */
    public static Boolean getAreaDisplay(String key) {
        // Ignores the key, so getAreaDisplayMapValue always yields "1".
        return true;
    }

    /** 显示设置："1" 显示，"0" 隐藏 */
    public static String getAreaDisplayMapValue(String key) {
        return getAreaDisplay(key) ? YES : NO;
    }

    /** 修改设置："1" 可修改，"0" 只读 */
    public static String getAreaUpdateMapValue(String key) {
        return getAreaUpdate(key) ? YES : NO;
    }
}
