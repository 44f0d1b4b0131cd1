/* Stand-in for the platform's class of this name: a row of an entity, values by property name. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : (Object) toLong(id);
    }

    /** Reads a value, following a dotted path through references; null when a step is empty. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return getOwn(path);
        }
        Object head = getOwn(path.substring(0, dot));
        if (head == null) {
            return null;
        }
        if (!(head instanceof DynamicObject)) {
            throw new IllegalArgumentException(type.getName() + "." + path.substring(0, dot) + " is not a reference in the metadata");
        }
        return ((DynamicObject) head).get(path.substring(dot + 1));
    }

    /**
     * A name the type does not declare is read as whatever the row holds under it, or null when it
     * holds nothing. The platform's DynamicObject throws for a property missing from its type, so
     * a misspelt field name reads as empty in this stub instead of failing.
     */
    private Object getOwn(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (!values.containsKey(name) && prop == null && name.endsWith("_id")) {
            return refId(values.get(name.substring(0, name.length() - 3)));
        }
        Object value = values.get(name);
        if (prop != null && prop.getEntryType() != null && value == null) {
            value = new DynamicObjectCollection(prop.getEntryType(), this);
            values.put(name, value);
        } else if (prop != null && prop.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            long id = toLong(value);
            value = id == 0L ? null : DataStore.resolve(prop.getRefEntity(), id);
            values.put(name, value);
        }
        return value;
    }

    /** The raw value of the last step: a reference gives its id without loading it. */
    private Object getRaw(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return values.containsKey(path) ? values.get(path) : getOwn(path);
        }
        Object head = get(path.substring(0, dot));
        if (head == null) {
            return null;
        }
        if (!(head instanceof DynamicObject)) {
            throw new IllegalArgumentException(type.getName() + "." + path.substring(0, dot) + " is not a reference in the metadata");
        }
        return ((DynamicObject) head).getRaw(path.substring(dot + 1));
    }

    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            DynamicObject head = getDynamicObject(path.substring(0, dot));
            if (head != null) {
                head.set(path.substring(dot + 1), value);
            }
            return;
        }
        // Setting a name the type does not declare just stores the value here, while the
        // platform's DynamicObject throws for a property missing from its type.
        DynamicProperty prop = type.getProperty(path);
        if (prop != null && prop.getRefEntity() != null && !(value instanceof DynamicObject)) {
            Long id = value == null || "".equals(value) ? null : toLong(value);
            values.put(path, id == null || id == 0L ? null : id);
            return;
        }
        if (value instanceof DynamicObjectCollection && prop != null && prop.getEntryType() != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(prop.getEntryType(), this);
            rows.addAll((DynamicObjectCollection) value);
            value = rows;
        }
        values.put(path, value);
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        // An entry the type does not declare is added to the type as a plain row type and comes
        // back empty, while the platform throws for the unknown property.
        if (v == null && path.indexOf('.') < 0) {
            v = new DynamicObjectCollection(type.entryTypeOf(path), this);
            values.put(path, v);
        }
        return (DynamicObjectCollection) v;
    }

    public String getString(String path) {
        Object v = getRaw(path);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String path) {
        return toLong(getRaw(path));
    }

    public int getInt(String path) {
        return (int) toLong(getRaw(path));
    }

    public boolean getBoolean(String path) {
        Object v = getRaw(path);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String path) {
        Object v = getRaw(path);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String path) {
        return toDate(getRaw(path));
    }

    /** Plain values of this row: references as ids, entries as lists of row maps (the store's form). */
    public Map<String, Object> toRaw() {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                long id = ((DynamicObject) v).getLong("id");
                v = id == 0L ? null : id;
            } else if (v instanceof DynamicObjectCollection) {
                List<Map<String, Object>> rows = new java.util.ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.toRaw());
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            raw.put(e.getKey(), v);
        }
        return raw;
    }

    /** A row of the given type made from the store's form. */
    @SuppressWarnings("unchecked")
    public static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.entryTypeOf(e.getKey()), obj);
                for (Object row : (List<Object>) v) {
                    rows.add(fromRaw(rows.getDynamicObjectType(), (Map<String, Object>) row));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            obj.values.put(e.getKey(), v);
        }
        return obj;
    }

    /** Whether this row holds a value under the name (set or loaded). */
    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The value held under the name, as it is held (a reference may be its id). */
    public Object peek(String name) {
        return values.get(name);
    }

    /** The names this row holds values under. */
    public java.util.Set<String> propertyNames() {
        return values.keySet();
    }

    private static long refId(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : toLong(v);
    }

    static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + toRaw();
    }
}
