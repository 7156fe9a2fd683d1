/*
 * Plain range ladder with AbstractLadder's behaviour unchanged and rate factor 1.
 */
package kd.occ.occpibc.engine.common.kpi.ladder;

import java.math.BigDecimal;

/**
 * 普通阶梯（按金额）
 */
public class AmountLadder extends AbstractLadder {

    public AmountLadder(BigDecimal min, BigDecimal max) {
        super(min, max);
    }
}
