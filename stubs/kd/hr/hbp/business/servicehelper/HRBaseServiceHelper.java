/* Stand-in for the platform's class of this name: reads and writes the rows of one entity in the
 * store. The select fields are not needed: whole rows are loaded. */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.load(entityName, Long.parseLong(String.valueOf(pk)));
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** Rows ordered by "field [asc|desc], ...". */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBys) {
        List<DynamicObject> rows = DataStore.query(entityName, filters);
        Comparator<DynamicObject> order = null;
        for (String part : orderBys == null ? new String[0] : orderBys.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            // This stub sorts in memory: each field is compared as text, or as numbers when both
            // values parse as numbers, and nulls come first. A database sort follows the column's
            // type instead, so values such as "9" and "10" in a text column may come out in
            // another order there.
            Comparator<DynamicObject> c = Comparator.comparing(row -> row.getString(words[0]),
                    Comparator.nullsFirst(HRBaseServiceHelper::compareText));
            c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(this::queryOne).filter(row -> row != null).toArray(DynamicObject[]::new);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public boolean isExists(QFilter filter) {
        return !DataStore.query(entityName, filter).isEmpty();
    }

    public int count(QFilter[] filters) {
        return DataStore.query(entityName, filters).size();
    }

    /** Writes the rows; new rows (id 0) get their ids. */
    public Object[] save(DynamicObject[] rows) {
        DataStore.save(entityName, rows);
        return Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
    }

    public Object saveOne(DynamicObject row) {
        return save(new DynamicObject[] {row})[0];
    }

    public void delete(Object[] pks) {
        DataStore.delete(entityName, Arrays.asList(pks));
    }

    public void deleteByFilter(QFilter[] filters) {
        DataStore.delete(entityName, DataStore.query(entityName, filters).stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
    }

    private static int compareText(String a, String b) {
        try {
            return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
