/* Stand-in for the platform's database: rows per entity, in memory, kept in their plain form
 * (references as ids, entries as lists of rows). A load hands out copies; only a save writes.
 * It is read from and written to a JSON file: {"<entity>": [{"id": 1, ...}, ...], ...}, which also
 * keeps the cache regions' content in its "_cache" section (see CacheFactory). */
package kd.bos.orm;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Holds each entity's rows as maps keyed by id, with one id counter for every entity and entry
 * row; query and load build rows from deep copies, save stores each row's raw form, and readJson
 * and toJson convert to and from JSON text.
 */
public final class DataStore {
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static Map<String, Map<Long, Map<String, Object>>> tables = new LinkedHashMap<>();
    private static long lastId;

    private DataStore() {
    }

    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
        lastId = 0L;
    }

    /** Rows of the entity matching all filters, as copies. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            DynamicObject row = DynamicObject.fromRaw(EntityMetadataCache.getDataEntityType(entity), deepCopy(raw));
            boolean match = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                match = match && (f == null || f.test(row));
            }
            if (match) {
                result.add(row);
            }
        }
        return result;
    }

    /** A copy of the row with this id, or null. */
    public static synchronized DynamicObject load(String entity, long id) {
        Map<String, Object> raw = table(entity).get(id);
        return raw == null ? null : DynamicObject.fromRaw(EntityMetadataCache.getDataEntityType(entity), deepCopy(raw));
    }

    /** The row a reference points at; a row not in the store is given as its id alone. */
    public static DynamicObject resolve(String entity, long id) {
        DynamicObject row = load(entity, id);
        if (row == null) {
            row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            row.set("id", id);
        }
        return row;
    }

    /** Writes the rows of the entity; a row (or entry row) with id 0 gets a new id first. */
    public static synchronized void save(String entity, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            // Ids are given before toRaw, so the stored form and the caller's row both carry them.
            giveIds(row);
            Map<String, Object> raw = row.toRaw();
            table(entity).put(row.getLong("id"), raw);
        }
    }

    public static synchronized void delete(String entity, Collection<?> ids) {
        for (Object id : ids) {
            // Ids match by their text, so Integer, Long and String ids all work; a non-numeric one
            // throws NumberFormatException.
            table(entity).remove(Long.valueOf(String.valueOf(id)));
        }
    }

    /** The stored rows themselves, for the stand-in's own SQL. */
    public static synchronized Collection<Map<String, Object>> rawRows(String entity) {
        return table(entity).values();
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Long, Map<String, Object>>> t : tables.entrySet()) {
            Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
            t.getValue().forEach((id, raw) -> rows.put(id, deepCopy(raw)));
            copy.put(t.getKey(), rows);
        }
        return new Object[] {copy, lastId};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        // The snapshot's maps are used as they are, so later saves change that snapshot too.
        tables = (Map<String, Map<Long, Map<String, Object>>>) s[0];
        lastId = (Long) s[1];
    }

    @SuppressWarnings("unchecked")
    public static synchronized void readJson(String json) {
        clear();
        Map<String, Object> all = (Map<String, Object>) JSON.parse(json, Feature.OrderedField);
        Object cache = all.remove("_cache");
        CacheFactory.getCommonCacheFactory().load(cache == null ? Map.of() : (Map<String, Object>) cache);
        for (Map.Entry<String, Object> t : all.entrySet()) {
            for (Object row : (List<Object>) t.getValue()) {
                Map<String, Object> raw = (Map<String, Object>) fromJson(row);
                long id = DynamicObject.fromRaw(EntityMetadataCache.getDataEntityType(t.getKey()), raw).getLong("id");
                raw.put("id", id);
                table(t.getKey()).put(id, raw);
                // lastId rises to the highest id in the file, entry rows included, so new ids
                // start above them.
                lastId = Math.max(lastId, maxId(raw));
            }
        }
    }

    public static synchronized String toJson() {
        Map<String, Object> all = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> all.put(entity, toJsonValue(new ArrayList<>(rows.values()))));
        Map<String, Map<String, String>> cache = CacheFactory.getCommonCacheFactory().contents();
        if (!cache.isEmpty()) {
            all.put("_cache", cache);
        }
        return JSON.toJSONString(all, SerializerFeature.PrettyFormat);
    }

    public static void readFile(Path file) throws IOException {
        readJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static void writeFile(Path file) throws IOException {
        Files.write(file, toJson().getBytes(StandardCharsets.UTF_8));
    }

    /** Parses rows handed over as JSON (an array of row objects) into rows of the entity. */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> rowsFromJson(String entity, String json) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object row : (List<Object>) JSON.parse(json, Feature.OrderedField)) {
            rows.add(DynamicObject.fromRaw(EntityMetadataCache.getDataEntityType(entity), (Map<String, Object>) fromJson(row)));
        }
        return rows;
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static void giveIds(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", ++lastId);
        }
        for (String name : row.propertyNames()) {
            Object v = row.peek(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    giveIds(entryRow);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static long maxId(Map<String, Object> raw) {
        long max = raw.get("id") instanceof Number ? ((Number) raw.get("id")).longValue() : 0L;
        for (Object v : raw.values()) {
            if (v instanceof List) {
                for (Object row : (List<Object>) v) {
                    max = Math.max(max, maxId((Map<String, Object>) row));
                }
            }
        }
        return max;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> raw) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                List<Object> rows = new ArrayList<>();
                for (Object row : (List<Object>) v) {
                    rows.add(deepCopy((Map<String, Object>) row));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            copy.put(e.getKey(), v);
        }
        return copy;
    }

    /** JSON values to the store's form: whole numbers as Long, date strings as Date. */
    @SuppressWarnings("unchecked")
    private static Object fromJson(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, fromJson(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(fromJson(x)));
            return l;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        // Any string matching DATE, a date with an optional time, becomes a Date, even in a text
        // field.
        if (v instanceof String && DATE.matcher((String) v).matches()) {
            return DynamicObject.toDate(v);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static Object toJsonValue(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) v).forEach((k, x) -> m.put(k, toJsonValue(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) v).forEach(x -> l.add(toJsonValue(x)));
            return l;
        }
        return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v;
    }
}
