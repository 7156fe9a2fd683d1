/*
 * Stand-in for the base module's return order helper: the tax rate of a material.
 */
package kd.occ.ocbase.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ReturnOrderHelper {
    private ReturnOrderHelper() {
    }

    /** The material's tax rate object (bd_taxrate), remembered in the cache; null when none. */
    public static DynamicObject getTaxRateByMaterial(long materialId, Map<Long, DynamicObject> cache) {
        if (!cache.containsKey(materialId)) {
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
            cache.put(materialId, material == null ? null : material.getDynamicObject("taxrate"));
        }
        return cache.get(materialId);
    }
}
