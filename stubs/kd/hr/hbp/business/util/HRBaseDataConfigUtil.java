/* Stand-in for the platform's class of this name: an entity's HR base-data settings, read from its
 * metadata ("config", e.g. {"auditcheck": true}). */
package kd.hr.hbp.business.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

public class HRBaseDataConfigUtil {
    public static Map<String, Object> getStatus(String entityNumber) {
        return new LinkedHashMap<>(EntityMetadataCache.getDataEntityType(entityNumber).getConfig());
    }
}
