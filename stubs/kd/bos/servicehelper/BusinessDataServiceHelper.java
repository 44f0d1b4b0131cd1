/* Stand-in for the platform's class of this name: loads rows from the store. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class BusinessDataServiceHelper {
    /** The rows with these ids, by id; ids not in the store are left out. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityNumber) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.load(entityNumber, Long.parseLong(String.valueOf(pk)));
            if (row != null) {
                rows.put(row.getPkValue(), row);
            }
        }
        return rows;
    }
}
