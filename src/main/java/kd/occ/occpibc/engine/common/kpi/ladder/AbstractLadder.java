package kd.occ.occpibc.engine.common.kpi.ladder;

import java.math.BigDecimal;

/**
 * 阶梯：范围 [min, max)，max 为 0 表示无上限；返利 = 单位返利 × 数量 + 返点 × 金额 / 100 + 固定金额
 */
public abstract class AbstractLadder {
    private final BigDecimal min;
    private final BigDecimal max;
    private int groupNo;
    private BigDecimal unitrebate;
    private BigDecimal rebatepoint;
    private BigDecimal fixedamount;

    protected AbstractLadder(BigDecimal min, BigDecimal max) {
        this.min = min;
        this.max = max;
    }

    public void setGroupNo(int groupNo) {
        this.groupNo = groupNo;
    }

    public void setUnitrebate(BigDecimal unitrebate) {
        this.unitrebate = unitrebate;
    }

    public void setRebatepoint(BigDecimal rebatepoint) {
        this.rebatepoint = rebatepoint;
    }

    public void setFixedamount(BigDecimal fixedamount) {
        this.fixedamount = fixedamount;
    }

    /**
     * Minimum inclusive, maximum exclusive, a maximum of 0 means no upper bound.
     */
    public boolean isSatisfied(BigDecimal measure) {
        return nullToZero(min).compareTo(measure) <= 0
                && (nullToZero(max).compareTo(BigDecimal.ZERO) == 0 || nullToZero(max).compareTo(measure) > 0);
    }

    /**
     * The factor the rebate is multiplied by: 1, but the achievement rate for rate ladders.
     */
    protected BigDecimal getRate(BigDecimal measure) {
        return BigDecimal.ONE;
    }

    public BigDecimal calculate(BigDecimal qty, BigDecimal amount, BigDecimal measure) {
        BigDecimal rebate = nullToZero(unitrebate).multiply(qty)
                .add(nullToZero(rebatepoint).multiply(amount).divide(new BigDecimal("100")));
        return rebate.multiply(getRate(measure)).add(nullToZero(fixedamount));
    }

    public static BigDecimal nullToZero(BigDecimal num) {
        return num == null ? BigDecimal.ZERO : num;
    }
}
