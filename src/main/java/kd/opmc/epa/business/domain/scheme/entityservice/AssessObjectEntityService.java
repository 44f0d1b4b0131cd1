/*
 * Thin data access for a scheme's assessment objects, all through one helper for epa_assessobject.
 * Queries filter by scheme and optionally by performance files; the other methods load by id,
 * save, delete by filter and create blank records, with no logic of their own.
 */
package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 方案考核对象实体服务
 */
public class AssessObjectEntityService {
    private static final AssessObjectEntityService INSTANCE = new AssessObjectEntityService();
    private static final HRBaseServiceHelper ASSESS_OBJECT_HELPER = new HRBaseServiceHelper("epa_assessobject");

    public static AssessObjectEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 方案下的全部考核对象
     */
    public DynamicObject[] queryListBySchemeId(String selectFields, long schemeId) {
        return ASSESS_OBJECT_HELPER.query(selectFields, new QFilter[] {new QFilter("scheme", "=", schemeId)});
    }

    /**
     * 方案下指定绩效档案的考核对象
     */
    public DynamicObject[] queryListBySchemeIdAndPerfiles(long schemeId, List<Long> perfFileIds) {
        // Returns a fixed field set, id, perfile and start and end cycle, rather than the caller's
        // choice.
        return ASSESS_OBJECT_HELPER.query("id,perfile,startcycle,endcycle",
                new QFilter[] {new QFilter("scheme", "=", schemeId), new QFilter("perfile", "in", perfFileIds)});
    }

    public DynamicObject[] queryListByIds(List<?> ids) {
        // Loads full records for the given ids.
        return ASSESS_OBJECT_HELPER.loadDynamicObjectArray(ids.toArray());
    }

    public void save(DynamicObject[] assessObjects) {
        ASSESS_OBJECT_HELPER.save(assessObjects);
    }

    public void deleteByFilter(QFilter[] filters) {
        // Deletes whatever the caller's filters select.
        ASSESS_OBJECT_HELPER.deleteByFilter(filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return ASSESS_OBJECT_HELPER.generateEmptyDynamicObject();
    }
}
