/*
 * Rangeless ladder that holds for any measure, so its formula applies with rate 1.
 */
package kd.occ.occpibc.engine.common.kpi.ladder;

import java.math.BigDecimal;

/**
 * MBO阶梯：总是满足
 */
public class ManagementLadder extends AbstractLadder {

    public ManagementLadder() {
        super(null, null);
    }

    @Override
    public boolean isSatisfied(BigDecimal measure) {
        return true;
    }
}
