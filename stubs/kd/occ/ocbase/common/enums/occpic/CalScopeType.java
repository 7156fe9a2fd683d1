/*
 * Stand-in for the base module's calculation scope of a rebate target, stored as its name.
 */
package kd.occ.ocbase.common.enums.occpic;

public enum CalScopeType {
    ALL, GROUP
}
