/*
 * Stand-in for the base module's target calculation types, by quantity or by amount.
 */
package kd.occ.ocbase.common.enums;

public enum TargetCalTypeEnum {
    QTY("BYQTY"), AMOUNT("BYAMOUNT");

    private final String value;

    TargetCalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
