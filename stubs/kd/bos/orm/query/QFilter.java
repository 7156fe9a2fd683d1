/*
 * Stand-in for the platform's query filter: conditions (=, >, >=, <, <=, in, not in) joined with
 * and, evaluated against business objects. A reference compares by its id, and a path through
 * an entry matches when any of its rows does.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Conditions can only be joined with and; the platform's QFilter also builds or-groups and is
 * turned into SQL, not evaluated in memory.
 */
public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp.trim().toLowerCase(), value});
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean matches(DynamicObject object) {
        for (Object[] condition : conditions) {
            if (!matches(object, (String) condition[0], (String) condition[1], condition[2])) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(DynamicObject object, String property, String cp, Object value) {
        int dot = property.indexOf('.');
        Object actual = object.get(dot < 0 ? property : property.substring(0, dot));
        if (dot >= 0) {
            String rest = property.substring(dot + 1);
            if (actual instanceof DynamicObjectCollection) {
                return ((DynamicObjectCollection) actual).stream().anyMatch(row -> matches(row, rest, cp, value));
            }
            if (actual instanceof DynamicObject) {
                return matches((DynamicObject) actual, rest, cp, value);
            }
            actual = "id".equals(rest) ? actual : null;
        }
        Object id = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        switch (cp) {
            case "=":
                return same(id, value);
            case "in":
                return values(value).stream().anyMatch(v -> same(id, v));
            case "not in":
                return values(value).stream().noneMatch(v -> same(id, v));
            // Any operator other than =, in, not in, >, >= and < ends up compared as <= here.
            default:
                if (id == null || value == null) {
                    return false;
                }
                int order = compare(id, value);
                return ">".equals(cp) ? order > 0 : ">=".equals(cp) ? order >= 0 : "<".equals(cp) ? order < 0
                        : order <= 0;
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : (Collection<?>) value;
    }

    private static boolean same(Object actual, Object value) {
        if (actual == null || value == null) {
            return actual == value;
        }
        return compare(actual, value) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object value) {
        if (actual instanceof Number && value instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(value.toString()));
        }
        if (actual instanceof Date && value instanceof Date || actual.getClass() == value.getClass()
                && actual instanceof Comparable) {
            return ((Comparable) actual).compareTo(value);
        }
        return actual.toString().compareTo(value.toString());
    }
}
