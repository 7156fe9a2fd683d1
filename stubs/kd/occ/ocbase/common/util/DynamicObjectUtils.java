/*
 * Stand-in for the base module's business object helpers.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.DataStore;

public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    public static Long getPkValue(DynamicObject object) {
        return object == null ? null : (Long) object.getPkValue();
    }

    /** The id of the referenced object, 0 when unset. */
    public static long getDynamicObjectLPkValue(DynamicObject object, String field) {
        Object value = object.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public static void setDynamicObjectLPkValue(DynamicObject object, String field, Long id) {
        object.set(field, id);
    }

    /** Replaces the multi-select with the objects of the entity with these ids. */
    public static void setMultiF7Value(DynamicObject object, String field, String entity, Object[] ids) {
        object.set(field, DataStore.multiSelect(field, entity, ids));
    }
}
