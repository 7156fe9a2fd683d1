/*
 * Stand-in for the base module's bill statuses.
 */
package kd.occ.ocbase.common.status;

public final class Status {
    public static final String AUDITED = "C";

    private Status() {
    }
}
