/*
 * Application service for assessment schemes: it saves schemes, loads one scheme with its cycle
 * settings, and clears the records that belong to given schemes.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核方案应用服务
 */
public class AssessSchemeApplicationService {
    private static final AssessSchemeApplicationService INSTANCE = new AssessSchemeApplicationService();
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("epa_scheme");
    /** 方案信息：随方案一起删除的实体 */
    private static final String[] SCHEME_INFO_ENTITIES = {"epa_objectscope", "epa_assessgroup", "epa_assignmanager", "epa_assessobject"};

    public static AssessSchemeApplicationService getInstance() {
        return INSTANCE;
    }

    public Object[] save(DynamicObject[] schemes) {
        return SCHEME_HELPER.save(schemes);
    }

    /**
     * 删除方案下的对象范围、考核组、分配管理员和考核对象
     */
    public void deleteSchemeInfoById(List<Long> schemeIds) {
        // Each listed entity is cleared by its scheme field in array order, with a new helper for
        // each entity. The scheme records themselves are not deleted here, and an empty id list
        // still makes one delete call per entity.
        for (String entity : SCHEME_INFO_ENTITIES) {
            new HRBaseServiceHelper(entity).deleteByFilter(new QFilter[] {new QFilter("scheme", "in", schemeIds)});
        }
    }

    /**
     * 方案及其周期设置（分录 cycleentry）
     */
    public DynamicObject queryCycleInfoById(long schemeId) {
        return SCHEME_HELPER.queryOne(schemeId);
    }
}
