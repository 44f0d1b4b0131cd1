/* Stand-in for the platform's class of this name: looks in the store for rows whose reference
 * fields (or entry reference fields) point at the given base-data rows. */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BaseDataRefrenceHelper {
    /**
     * For each pk, whether a row of the checked entities refers to it (all entities with metadata
     * when none are named), leaving out the ignored entities. The stand-in makes no use of the
     * last argument.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(BasedataEntityType type, Object[] pkIds,
            Set<String> ignoreRefEntityIds, Set<String> checkRefEntityIds, Object option) {
        List<String> entities = checkRefEntityIds == null || checkRefEntityIds.isEmpty()
                ? EntityMetadataCache.getEntityNames() : new ArrayList<>(checkRefEntityIds);
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (Object pk : pkIds) {
            boolean referenced = entities.stream().anyMatch(entity -> (ignoreRefEntityIds == null
                    || !ignoreRefEntityIds.contains(entity)) && refers(entity, type.getName(), pk));
            result.put(pk, new BaseDataCheckRefrenceResult(referenced));
        }
        return result;
    }

    private static boolean refers(String entity, String target, Object pk) {
        for (String path : refPaths(EntityMetadataCache.getDataEntityType(entity), target, "")) {
            if (!DataStore.query(entity, new QFilter(path, "=", pk)).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static List<String> refPaths(DynamicObjectType type, String target, String prefix) {
        List<String> paths = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (target.equals(prop.getRefEntity())) {
                paths.add(prefix + prop.getName());
            } else if (prop.getEntryType() != null) {
                paths.addAll(refPaths(prop.getEntryType(), target, prefix + prop.getName() + "."));
            }
        }
        return paths;
    }
}
