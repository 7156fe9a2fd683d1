/*
 * Stand-in for the base module's way a rebate target measures its base, stored as its name.
 */
package kd.occ.ocbase.common.enums.occpic;

public enum TargetCalType {
    BYQTY, BYAMOUNT
}
