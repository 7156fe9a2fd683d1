/*
 * Resolves item classes to their offerings and places an offering within the product-group
 * hierarchy. getOfferings reads the offering reference of each "mdr_item_class" record. The level
 * lookups go through getTreeLists, which loads the offering's summary record, takes its group id
 * and asks the shared hierarchy cache for that group's paths. They then read from the end of the
 * first path.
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
import kd.occ.ocbase.business.handle.HorizontChildCache;

public class OfferingHandle {
	public static final String BD_PRODUCT_SUMMARY = "bd_productsummary";

	public static List<Long> getOfferings(List<Long> productModelIds) {
		List<Long> offeringList = new ArrayList<Long>();
		// The filter compares against the item-class ids themselves, and each distinct non-zero
		// offering id is kept once.
		QFilter qf=new QFilter("id", QCP.in, productModelIds);
		Map<Object, DynamicObject> offeringsMap = BusinessDataServiceHelper.loadFromCache("mdr_item_class",
				"id,offering", qf.toArray());
        if(!CollectionUtils.isEmpty(offeringsMap)) {
        	for(Map.Entry<Object, DynamicObject> entry:offeringsMap.entrySet()) {
        		Long offeringId = entry.getValue().getLong("offering.id");
        		if (offeringId != null && offeringId != 0 && !offeringList.contains(offeringId)) {
        			offeringList.add(offeringId);
        		}
        	}
        }
		return offeringList;

	}

	public static Long getFirstLevelById(Long offeringId) {

		List<List<Long>> treeLists = getTreeLists(offeringId);
		// The last entry of the first path is returned as the first level, so for a path [7, 5, 2]
		// the result is 2.
		if(treeLists!=null&&treeLists.get(0).size()>=1&&treeLists.get(0).get(treeLists.get(0).size() - 1)!=null) {
			return treeLists.get(0).get(treeLists.get(0).size() - 1);
		}else {
			return null;
		}

	}
	public static Long getSecLevelById(Long offeringId) {
		List<List<Long>> treeLists = getTreeLists(offeringId);
		// Needs at least two entries: for [7, 5, 2] the second-to-last entry, 5, is returned, and
		// a one-entry path gives null.
		if(treeLists!=null&&treeLists.get(0).size()>=2&&treeLists.get(0).get(treeLists.get(0).size() - 2)!=null) {
			return treeLists.get(0).get(treeLists.get(0).size() - 2);
		}else {
			return null;
		}

	}

	private static List<List<Long>> getTreeLists(Long offeringId) {
		DynamicObject offering = BusinessDataServiceHelper.loadSingleFromCache(offeringId,BD_PRODUCT_SUMMARY);
		Long group = offering.getLong("group.id");
		// A missing or zero group gives null, and so does an empty cache result, which is why both
		// level lookups check for null before reading the path.
		if(group!=null&&!group.equals(0l)) {
			List<List<Long>> treeLists = HorizontChildCache.getInstance().getFromCache("bd_productgroup", group);
			if (CollectionUtils.isEmpty(treeLists)) {
				return null;
			} else {
				return treeLists;
			}
		}else {
			return null;
		}

	}

}
