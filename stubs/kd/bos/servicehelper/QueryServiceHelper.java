/*
 * Stand-in for the platform's query service: flat rows of the selected fields (a reference
 * gives its id; "unit.id" walks the reference) of the stored objects that pass the filters.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.store.DataStore;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        for (DynamicObject object : DataStore.find(entity, filters)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                Object value = object.get(field.trim());
                row.set(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
