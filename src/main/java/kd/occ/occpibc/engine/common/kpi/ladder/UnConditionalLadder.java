/*
 * Rangeless ladder that holds for any measure, including zero when no base rows match, with rate
 * 1.
 */
package kd.occ.occpibc.engine.common.kpi.ladder;

import java.math.BigDecimal;

/**
 * 无条件阶梯：总是满足
 */
public class UnConditionalLadder extends AbstractLadder {

    public UnConditionalLadder() {
        super(null, null);
    }

    @Override
    public boolean isSatisfied(BigDecimal measure) {
        return true;
    }
}
