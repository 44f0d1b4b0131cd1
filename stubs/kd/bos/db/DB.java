/* Stand-in for the platform's class of this name: runs the given SQL on the in-memory store. A
 * table is the one named in an entity's or entry's metadata ("table"), a column is "f" + the field
 * name. It runs "delete from <table> where <column> = ? [and ...]", one statement per parameter row. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final Pattern DELETE = Pattern.compile("(?is)\\s*delete\\s+from\\s+(\\w+)\\s+where\\s+(.+?)\\s*");
    private static final Pattern CONDITION = Pattern.compile("(?i)\\s*f(\\w+)\\s*=\\s*\\?\\s*");

    /**
     * The route argument is ignored and only delete statements are taken, each condition being a
     * column = ? joined with and. Any other SQL throws UnsupportedOperationException, while the
     * platform's DB sends the statement to the route's database.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        Matcher m = DELETE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("the stand-in runs only delete statements: " + sql);
        }
        List<String> columns = new ArrayList<>();
        for (String cond : m.group(2).split("(?i)\\s+and\\s+")) {
            Matcher c = CONDITION.matcher(cond);
            if (!c.matches()) {
                throw new UnsupportedOperationException("condition not handled: " + cond);
            }
            columns.add(c.group(1).toLowerCase());
        }
        String table = m.group(1).toLowerCase();
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            List<Object> values = new ArrayList<>();
            for (Object p : paramsList.get(i)) {
                values.add(p instanceof SqlParameter ? ((SqlParameter) p).getValue() : p);
            }
            counts[i] = delete(table, columns, values);
        }
        return counts;
    }

    @SuppressWarnings("unchecked")
    private static int delete(String table, List<String> columns, List<Object> values) {
        int count = 0;
        for (String entity : EntityMetadataCache.getEntityNames()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            if (table.equalsIgnoreCase(type.getAlias())) {
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> raw : DataStore.rawRows(entity)) {
                    if (matches(raw, columns, values)) {
                        ids.add(raw.get("id"));
                    }
                }
                DataStore.delete(entity, ids);
                count += ids.size();
            }
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicObjectType entryType = ((DynamicProperty) p).getEntryType();
                if (entryType == null || !table.equalsIgnoreCase(entryType.getAlias())) {
                    continue;
                }
                for (Map<String, Object> raw : DataStore.rawRows(entity)) {
                    Object rows = raw.get(p.getName());
                    if (rows instanceof List) {
                        for (Iterator<Map<String, Object>> it = ((List<Map<String, Object>>) rows).iterator(); it.hasNext(); ) {
                            if (matches(it.next(), columns, values)) {
                                it.remove();
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    private static boolean matches(Map<String, Object> raw, List<String> columns, List<Object> values) {
        for (int i = 0; i < columns.size(); i++) {
            if (!new QFilter(columns.get(i), "=", values.get(i)).testValue(raw.get(columns.get(i)))) {
                return false;
            }
        }
        return true;
    }
}
