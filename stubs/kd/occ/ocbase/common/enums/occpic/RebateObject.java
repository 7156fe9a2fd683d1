/*
 * Stand-in for the base module's rebate object: the rebate base field that a rebate is computed
 * for.
 */
package kd.occ.ocbase.common.enums.occpic;

public enum RebateObject {
    CHANNEL("channel"), CUSTOMER("customer");

    private final String value;

    RebateObject(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
