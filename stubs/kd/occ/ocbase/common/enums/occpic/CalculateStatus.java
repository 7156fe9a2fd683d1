/*
 * Stand-in for the base module's calculation status of a rebate target, stored as its name.
 */
package kd.occ.ocbase.common.enums.occpic;

public enum CalculateStatus {
    XUYAOJISUAN, JISUANJIESHU, SHOUGONGJIESHU
}
