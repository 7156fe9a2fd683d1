/*
 * Stand-in for the base module's rebate types: a percentage of the amount, an amount per unit,
 * or a fixed amount.
 */
package kd.occ.ocbase.common.enums;

public enum RebateTypeEnum {
    percentage("A"), amount("B"), fixedamount("C");

    private final String value;

    RebateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
