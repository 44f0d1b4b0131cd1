/* Stand-in for the platform's class of this name: a condition on a field path, evaluated in memory
 * on the store's rows. and/or change the filter they are called on and return it; the joined
 * conditions are taken from left to right. A path through an entry matches when any row does. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Each filter holds one condition and a list of joined filters; test evaluates its own condition,
 * then folds in each joined filter in order with no precedence, so a.and(b).or(c) is (a and b) or
 * c, and a.or(b).and(c) is (a or b) and c.
 */
public class QFilter {
    private final String property;
    private final String compareOp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this.property = property;
        this.compareOp = compareOp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] {Boolean.TRUE, other});
        return this;
    }

    public QFilter and(String property, String compareOp, Object value) {
        return and(new QFilter(property, compareOp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] {Boolean.FALSE, other});
        return this;
    }

    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    /** Whether a single value meets this filter's own condition. */
    public boolean testValue(Object v) {
        return matches(v);
    }

    private boolean testOwn(DynamicObject row) {
        for (Object v : values(row, property.split("\\."), 0)) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (compareOp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return collection(value).stream().anyMatch(x -> same(v, x));
            case "not in":
                return collection(value).stream().noneMatch(x -> same(v, x));
            case "like":
                return v != null && v.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("compare operator not handled: " + compareOp);
        }
    }

    /** The values at the path: a reference gives its id, an entry fans out to its rows. */
    private static List<Object> values(Object cur, String[] path, int i) {
        if (cur instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                all.addAll(values(row, path, i));
            }
            return all;
        }
        if (i == path.length || cur == null) {
            // At the path's end a row stands for its primary key, so a filter on a reference field
            // compares ids.
            return Collections.singletonList(cur instanceof DynamicObject ? ((DynamicObject) cur).getPkValue() : cur);
        }
        DynamicObject row = (DynamicObject) cur;
        Object next = i == path.length - 1 ? row.peek(path[i]) : row.get(path[i]);
        if (next == null && !row.containsProperty(path[i])) {
            next = row.get(path[i]);
        }
        boolean ref = row.getDataEntityType().getProperty(path[i]) != null
                && row.getDataEntityType().getProperty(path[i]).getRefEntity() != null;
        if (next == null && ref && (i == path.length - 1 || i == path.length - 2 && "id".equals(path[i + 1]))) {
            // an empty reference has id 0, as its column holds
            return Collections.singletonList(0L);
        }
        return values(next, path, i + 1);
    }

    private static Collection<?> collection(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            return Arrays.stream((long[]) v).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(v);
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            // null equals null and the empty string, so = "" also matches a missing value.
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        // Numbers compare by value when at least one side is a Number and both parse, so 5, 5.0
        // and "5" are equal.
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + compareOp + " " + value + (nests.isEmpty() ? "" : " ...");
    }
}
