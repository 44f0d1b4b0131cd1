package kd.opmc.epa.business.application.service.dynpermission;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

/**
 * 动态权限配置服务（epa_dynamicpermission；各节点的内容区域以 JSON 存于 contentareas）
 */
public class DynPermissionConfigService {
    private static final HRBaseServiceHelper PERMISSION_HELPER = new HRBaseServiceHelper("epa_dynamicpermission");

    /**
     * 读取动态权限配置：执行方案、绩效流程、考核表与内容区域；nodeId 为 null 时取全部节点的区域
     */
    public DynamicPermissionConfigVO getDynamicPermissions(Long permissionId, Long nodeId) {
        DynamicPermissionConfigVO config = new DynamicPermissionConfigVO();
        config.setPermissionId(permissionId);
        DynamicObject permission = permissionId == null ? null : PERMISSION_HELPER.queryOne(permissionId);
        if (permission == null) {
            return config;
        }
        config.setExcuteScheme(permission.getDynamicObject("excutescheme"));
        config.setPerfWorkflow(permission.getDynamicObject("perfworkflow"));
        config.setAssessForm(permission.getDynamicObject("assessform"));
        String areas = permission.getString("contentareas");
        if (HRStringUtils.isNotEmpty(areas)) {
            config.setContentAreaEntriesMap(JSON.parseObject(areas, new TypeReference<Map<Long, List<ContentAreaEntry>>>() { }));
        }
        if (nodeId != null) {
            config.getContentAreaEntriesMap().keySet().retainAll(Collections.singleton(nodeId));
        }
        return config;
    }

    /**
     * 保存动态权限配置的内容区域
     */
    public void updateDynamicPermission(DynamicPermissionConfigVO config) {
        DynamicObject permission = PERMISSION_HELPER.queryOne(config.getPermissionId());
        if (permission == null) {
            permission = PERMISSION_HELPER.generateEmptyDynamicObject();
            permission.set("id", config.getPermissionId());
        }
        permission.set("contentareas", JSON.toJSONString(config.getContentAreaEntriesMap(), SerializerFeature.WriteNonStringKeyAsString));
        PERMISSION_HELPER.saveOne(permission);
    }
}
