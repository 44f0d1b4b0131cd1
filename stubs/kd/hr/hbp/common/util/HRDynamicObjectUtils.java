/* Stand-in for the platform's class of this name. */
package kd.hr.hbp.common.util;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {
    /**
     * Copies the source's values onto the target, leaving out the ignored fields; entries are
     * copied (as new rows) only when copyEntry is true.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreFields, boolean copyEntry) {
        for (String name : new ArrayList<>(source.propertyNames())) {
            if (ignoreFields != null && ignoreFields.contains(name)) {
                continue;
            }
            Object value = source.peek(name);
            if (value instanceof DynamicObjectCollection) {
                if (copyEntry) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        rows.add((DynamicObject) new CloneUtils(false, true).clone(row));
                    }
                }
            } else {
                target.set(name, value);
            }
        }
    }
}
