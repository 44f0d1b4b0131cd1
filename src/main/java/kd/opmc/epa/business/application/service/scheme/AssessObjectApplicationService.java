/*
 * Application service for scheme assessment objects, which hands loading, saving and deletion to
 * AssessObjectEntityService. saveAssessObject builds one new assessment object per join-in entry
 * and fills it from the entry plus the scheme id and activity key. It saves the whole batch in a
 * single call before returning it.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;

/**
 * 方案考核对象应用服务
 */
public class AssessObjectApplicationService {
    private static final AssessObjectApplicationService INSTANCE = new AssessObjectApplicationService();
    private static final AssessObjectEntityService ENTITY_SERVICE = AssessObjectEntityService.getInstance();

    public static AssessObjectApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * Wraps the untyped id array as a list for the entity service; the ids are passed as given.
     */
    public DynamicObject[] loadDynamicObjectArrayByIds(Object[] ids) {
        return ENTITY_SERVICE.queryListByIds(Arrays.asList(ids));
    }

    public DynamicObject[] queryListByIds(List<Long> ids) {
        return ENTITY_SERVICE.queryListByIds(ids);
    }

    public void save(DynamicObject[] assessObjects) {
        ENTITY_SERVICE.save(assessObjects);
    }

    /**
     * 删除方案中属于这些绩效档案的考核对象
     */
    public void deleteAssessObjectByPerfFileIdList(long schemeId, List<Long> perfFileIds) {
        // Deletes only objects of this scheme whose perfile is in the list, so the same files in
        // other schemes are kept.
        ENTITY_SERVICE.deleteByFilter(new QFilter[] {new QFilter("scheme", "=", schemeId), new QFilter("perfile", "in", perfFileIds)});
    }

    /**
     * 由加入分录（绩效档案、考核组、对象范围、人员、任职、员工）生成并保存方案考核对象，归属给活动
     */
    public DynamicObject[] saveAssessObject(long schemeId, DynamicObjectCollection joinInEntries, DynamicObject activity) {
        // The output follows the entry order; an empty collection produces and saves an empty
        // array.
        List<DynamicObject> assessObjects = new ArrayList<>(joinInEntries.size());
        for (DynamicObject entry : joinInEntries) {
            DynamicObject assessObject = ENTITY_SERVICE.generateEmptyDynamicObject();
            assessObject.set("scheme", schemeId);
            assessObject.set("activity", activity.getPkValue());
            // The entry's perffile field feeds the object's perfile field, and group and
            // assessscope are copied as ids.
            assessObject.set("perfile", entry.getDynamicObject("perffile"));
            assessObject.set("assgroup", entry.getLong("group"));
            assessObject.set("assessscope", entry.getLong("assessscope"));
            assessObject.set("person", entry.getDynamicObject("person"));
            assessObject.set("empposorgrel", entry.getDynamicObject("empposorgrel"));
            assessObject.set("employee", entry.getDynamicObject("employee"));
            assessObjects.add(assessObject);
        }
        DynamicObject[] result = assessObjects.toArray(new DynamicObject[0]);
        ENTITY_SERVICE.save(result);
        return result;
    }
}
