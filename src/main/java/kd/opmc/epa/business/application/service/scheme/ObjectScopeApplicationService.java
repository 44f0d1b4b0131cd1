/*
 * Application service for object scopes: it loads one scope, counts the scopes of a scheme, and
 * creates a scheme's default scope.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 对象范围应用服务
 */
public class ObjectScopeApplicationService {
    private static final ObjectScopeApplicationService INSTANCE = new ObjectScopeApplicationService();
    private static final HRBaseServiceHelper SCOPE_HELPER = new HRBaseServiceHelper("epa_objectscope");

    public static ObjectScopeApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Long objectScopeId) {
        return SCOPE_HELPER.queryOne(objectScopeId);
    }

    public int queryCountBySchemeId(Long schemeId) {
        // Counts the scope records linked to the scheme; the count is 0 when there are none.
        return SCOPE_HELPER.count(new QFilter[] {new QFilter("scheme", "=", schemeId)});
    }

    /**
     * 生成默认对象范围：编码为方案编码加 01
     */
    public void generateDefaultData(Long schemeId) {
        DynamicObject scope = SCOPE_HELPER.generateEmptyDynamicObject();
        scope.set("scheme", schemeId);
        // The number is the scheme number with 01 appended, so scheme S001 gives S00101.
        scope.set("number", scope.getString("scheme.number") + "01");
        // The name is a localized resource string, looked up by key in the opmc-epa-business
        // resource project.
        scope.set("name", ResManager.loadKDString("默认对象范围", "ObjectScopeApplicationService_0", "opmc-epa-business"));
        scope.set("isdefault", Boolean.TRUE);
        SCOPE_HELPER.saveOne(scope);
    }
}
