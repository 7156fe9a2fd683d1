/*
 * Stand-in for the base module's load helpers.
 */
package kd.occ.ocbase.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class QueryUtil {
    private QueryUtil() {
    }

    public static DynamicObject[] load(String entity, QFilter[] filters) {
        return load(entity, filters, new String[] {});
    }

    public static DynamicObject[] load(String entity, QFilter[] filters, String[] fields) {
        return BusinessDataServiceHelper.load(entity, String.join(",", fields), filters);
    }

    /** The objects of the entity with these ids, keyed by id. */
    public static Map<Object, DynamicObject> loadMap(Object[] ids, String entity, String[] fields) {
        return BusinessDataServiceHelper.loadFromCache(entity, String.join(",", fields),
                new QFilter("id", "in", ids).toArray());
    }
}
