/*
 * Stand-in for the platform's save service: stores the objects in the in-memory store, giving new
 * objects and entry rows fresh Long ids.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.store.DataStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(object);
        }
        return objects;
    }
}
