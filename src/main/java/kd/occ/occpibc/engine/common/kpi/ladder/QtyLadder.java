/*
 * Plain range ladder with AbstractLadder's behaviour unchanged; the KPI chooses the measure.
 */
package kd.occ.occpibc.engine.common.kpi.ladder;

import java.math.BigDecimal;

/**
 * 普通阶梯（按数量）
 */
public class QtyLadder extends AbstractLadder {

    public QtyLadder(BigDecimal min, BigDecimal max) {
        super(min, max);
    }
}
