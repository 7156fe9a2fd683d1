/*
 * Maps item classes to material ids, and maps a material back to its item record. Both read the
 * "ocdbd_iteminfo" entity through the platform's cached loaders and keep no state.
 */
package kd.occ.occpibc.business.handle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialStandardHandle {
	public static List<Long> getMaterials(List<Long> productModelIds) {
		List<Long> materialList = new ArrayList<Long>();
		// Matches items whose item-class entry rows reference any of the given ids. The result
		// keeps material ids in first-seen order and drops null, zero and repeated ones.
		QFilter qf=new QFilter("itemclassentity.goodsclasssid", QCP.in, productModelIds);
		Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("ocdbd_iteminfo",
				"id,material", qf.toArray());
		if(!CollectionUtils.isEmpty(materialMap)) {
			for(Map.Entry<Object, DynamicObject> entry:materialMap.entrySet()) {
				Long materialId = entry.getValue().getLong("material.id");
				if (materialId != null && materialId != 0 && !materialList.contains(materialId)) {
					materialList.add(materialId);
				}
			}
		}
		return materialList;

	}
	public static Long getItemByMaterialId(Long materialId) {
		// Returns the id of the single cached item that matches the material, or null when none
		// matches.
		QFilter qf=new QFilter("material", QCP.equals, materialId);
		DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("ocdbd_iteminfo","id,material",qf.toArray());
		if(item!=null) {
			return item.getLong("id");
		}else {
			return null;
		}
	}
}
