/*
 * Describes one KPI for RebateEngine: a filter and'ed into the base-row query when set, a field
 * whose value picks the measure (the string of TargetCalType.BYQTY means quantity, anything else
 * amount), and ordered ladders.
 */
package kd.occ.occpibc.engine.common.kpi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.occ.occpibc.engine.common.kpi.ladder.AbstractLadder;

/**
 * KPI：返利基数的条件、计算字段（按数量/按金额）和阶梯
 */
public class Kpi {
    private QFilter condition;
    private String field;
    private final List<AbstractLadder> ladders = new ArrayList<>();

    public QFilter getCondition() {
        return condition;
    }

    public void setCondition(QFilter condition) {
        this.condition = condition;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<AbstractLadder> getLadders() {
        return ladders;
    }

    /**
     * Insertion order is priority, because the engine uses the first ladder that holds.
     */
    public void addLadder(AbstractLadder ladder) {
        ladders.add(ladder);
    }
}
