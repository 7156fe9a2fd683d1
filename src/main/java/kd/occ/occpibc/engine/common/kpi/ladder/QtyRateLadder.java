/*
 * Rate ladder: measure divided by baseline, times 100, is checked against the inherited range, and
 * the rate scales the variable rebate.
 */
package kd.occ.occpibc.engine.common.kpi.ladder;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 达成率阶梯（按数量）：达成率 = 数量 / 基数，范围按百分比比较，返利乘以达成率
 */
public class QtyRateLadder extends AbstractLadder {
    private final BigDecimal baseline;

    public QtyRateLadder(BigDecimal baseline, BigDecimal min, BigDecimal max) {
        super(min, max);
        this.baseline = baseline;
    }

    /**
     * A zero or unset baseline never holds.
     */
    @Override
    public boolean isSatisfied(BigDecimal measure) {
        // The baseline is checked first so getRate never divides by zero; baseline 10 and measure
        // 12 give rate 1.2, compared as 120.
        return nullToZero(baseline).compareTo(BigDecimal.ZERO) != 0
                && super.isSatisfied(getRate(measure).multiply(new BigDecimal("100")));
    }

    @Override
    protected BigDecimal getRate(BigDecimal measure) {
        // Ten places with half-up rounding, so a quotient such as 1 / 3 does not throw.
        return measure.divide(baseline, 10, RoundingMode.HALF_UP);
    }
}
