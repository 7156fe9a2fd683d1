/*
 * Stand-in for the platform's business object: named values of one entity or entry row.
 * References hold the referenced object (or a bare id), entries and multi-selects hold a
 * DynamicObjectCollection. A name with dots walks references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** The Long id; 0 for an object or row that is not saved yet. */
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id == null ? Long.valueOf(0L) : id;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(name.substring(0, dot));
        String rest = name.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return head instanceof Number && "id".equals(rest) ? head : null;
    }

    /**
     * The index counts fields in the order they were first set on this object, not the entity's
     * declared property order that the platform uses.
     */
    public Object get(int index) {
        return new ArrayList<>(values.values()).get(index);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) value;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            DynamicObjectType rowType = type == null ? null : type.getEntryType(name);
            value = new DynamicObjectCollection(rowType == null ? new DynamicObjectType(name) : rowType);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }
}
