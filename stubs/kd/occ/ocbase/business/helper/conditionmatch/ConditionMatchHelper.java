/*
 * Stand-in for the base module's condition matching: the filters on rebate base rows that a
 * rebate target or a condition group stands for.
 */
package kd.occ.ocbase.business.helper.conditionmatch;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public final class ConditionMatchHelper {
    private ConditionMatchHelper() {
    }

    /** Rebate base rows whose ata lies in the target's period. */
    public static QFilter buildConditionMatchHeaderFilter(DynamicObject target) {
        return new QFilter("ata", ">=", target.getDate("starttime")).and("ata", "<=", target.getDate("endtime"));
    }

    /** The header filter, and the materials of the target's product rows when there are any. */
    public static QFilter buildConditionMatchItemRangeEntryFilter(DynamicObject target) {
        QFilter filter = buildConditionMatchHeaderFilter(target);
        List<Long> materials = target.getDynamicObjectCollection("itemclassentity").stream()
                .map(row -> DynamicObjectUtils.getDynamicObjectLPkValue(row, "material")).filter(id -> id > 0)
                .collect(Collectors.toList());
        return materials.isEmpty() ? filter : filter.and("material", "in", materials);
    }

    /** The group's conditions (field, compare, value) joined with and; null for no group. */
    public static QFilter buildConditionMatchConditionGroupFilter(DynamicObject conditionGroup) {
        if (conditionGroup == null) {
            return null;
        }
        QFilter filter = null;
        for (DynamicObject row : conditionGroup.getDynamicObjectCollection("entryentity")) {
            if (filter == null) {
                filter = new QFilter(row.getString("field"), row.getString("compare"), row.get("value"));
            } else {
                filter.and(row.getString("field"), row.getString("compare"), row.get("value"));
            }
        }
        return filter;
    }
}
