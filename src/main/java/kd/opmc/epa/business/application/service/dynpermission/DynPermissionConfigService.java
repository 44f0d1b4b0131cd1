/*
 * Reads and writes dynamic permission records. getDynamicPermissions fills a config object with a
 * record's execution scheme, workflow and assessment form. updateDynamicPermission stores the
 * caller's content areas back on the same record as JSON.
 */
package kd.opmc.epa.business.application.service.dynpermission;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 动态权限配置服务（epa_dynamicpermission；各节点的内容区域以 JSON 存于 contentareas）
 */
public class DynPermissionConfigService {
    private static final HRBaseServiceHelper PERMISSION_HELPER = new HRBaseServiceHelper("epa_dynamicpermission");

    /**
     * 读取动态权限配置的执行方案、绩效流程与考核表（内容区域由调用方自带，nodeId 不参与）
     */
    public DynamicPermissionConfigVO getDynamicPermissions(Long permissionId, Long nodeId) {
        DynamicPermissionConfigVO config = new DynamicPermissionConfigVO();
        config.setPermissionId(permissionId);
        // A null id skips the query; with a null id or no record, the caller gets a config that
        // carries only the id.
        DynamicObject permission = permissionId == null ? null : PERMISSION_HELPER.queryOne(permissionId);
        if (permission == null) {
            return config;
        }
        config.setExcuteScheme(permission.getDynamicObject("excutescheme"));
        config.setPerfWorkflow(permission.getDynamicObject("perfworkflow"));
        config.setAssessForm(permission.getDynamicObject("assessform"));
        return config;
    }

    /**
     * 保存动态权限配置的内容区域
     */
    public void updateDynamicPermission(DynamicPermissionConfigVO config) {
        DynamicObject permission = PERMISSION_HELPER.queryOne(config.getPermissionId());
        // WriteNonStringKeyAsString writes the map's non-string keys, such as the Long node ids,
        // as JSON strings. Only contentareas is replaced; the other loaded fields are saved
        // unchanged.
        permission.set("contentareas", JSON.toJSONString(config.getContentAreaEntriesMap(), SerializerFeature.WriteNonStringKeyAsString));
        PERMISSION_HELPER.saveOne(permission);
    }
}
