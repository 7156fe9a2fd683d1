/*
 * Behaves exactly as QtyRateLadder; the KPI's field, not this class, chooses quantity or amount.
 */
package kd.occ.occpibc.engine.common.kpi.ladder;

import java.math.BigDecimal;

/**
 * 达成率阶梯（按金额）
 */
public class AmountRateLadder extends QtyRateLadder {

    public AmountRateLadder(BigDecimal baseline, BigDecimal min, BigDecimal max) {
        super(baseline, min, max);
    }
}
