/*
 * Mutable holder for one rebate tier: a lower and an upper bound for each of achievement, amount
 * and quantity, plus three result figures. All nine fields are BigDecimal and null until set. No
 * method checks that a minimum is not above its maximum or that only one result figure is filled.
 */
package kd.occ.occpibc.common.model.sd;

import java.math.BigDecimal;

/**
 * One formulaentity row of a standard policy goal: the achievement, amount and quantity ranges
 * and the rebate amount, percent or fixed amount paid in that range.
 */
public class RebateFormula {

    /**
     * This class does not fix whether a bound is inclusive. When testing a value against a bound,
     * use compareTo, because equals would treat 100 and 100.00 as different.
     */
    private BigDecimal maxAchive;

    private BigDecimal minAchive;

    private BigDecimal maxAmount;

    private BigDecimal minAmount;

    private BigDecimal maxQty;

    private BigDecimal minQty;

    /**
     * Any of these three figures may be null, so a reader must check each one before arithmetic.
     */
    private BigDecimal rebateAmount;

    private BigDecimal rebatePercent;

    private BigDecimal fixedAmount;

    public BigDecimal getMaxAchive() {
        return maxAchive;
    }

    public void setMaxAchive(BigDecimal maxAchive) {
        this.maxAchive = maxAchive;
    }

    public BigDecimal getMinAchive() {
        return minAchive;
    }

    public void setMinAchive(BigDecimal minAchive) {
        this.minAchive = minAchive;
    }

    public BigDecimal getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(BigDecimal maxAmount) {
        this.maxAmount = maxAmount;
    }

    public BigDecimal getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(BigDecimal minAmount) {
        this.minAmount = minAmount;
    }

    public BigDecimal getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(BigDecimal maxQty) {
        this.maxQty = maxQty;
    }

    public BigDecimal getMinQty() {
        return minQty;
    }

    public void setMinQty(BigDecimal minQty) {
        this.minQty = minQty;
    }

    public BigDecimal getRebateAmount() {
        return rebateAmount;
    }

    public void setRebateAmount(BigDecimal rebateAmount) {
        this.rebateAmount = rebateAmount;
    }

    public BigDecimal getRebatePercent() {
        return rebatePercent;
    }

    public void setRebatePercent(BigDecimal rebatePercent) {
        this.rebatePercent = rebatePercent;
    }

    public BigDecimal getFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(BigDecimal fixedAmount) {
        this.fixedAmount = fixedAmount;
    }
}
