/*
 * Stand-in for the platform's business data service: loads copies of stored objects, with
 * references resolved, from the in-memory store. Every field is loaded, whatever is selected.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.DataStore;

/**
 * Every load goes to DataStore.find, with no database or cache behind it: loadSingle and the pk
 * form of loadSingleFromCache build an id filter and take the first match, or null.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(DynamicObjectType.of(entity));
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getName(), null, new QFilter("id", "in", Arrays.asList(pks)).toArray());
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingleFromCache(entity, selectFields, new QFilter("id", "=", pk).toArray());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : DataStore.find(entity, filters)) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
