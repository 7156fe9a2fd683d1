/*
 * Stand-in for the base module's ladder types; each gives the id of its ladder type row
 * (occpic_laddertype) in the data.
 */
package kd.occ.ocbase.common.enums;

public enum LadderTypeEnums {
    NORMAL(1L), ACHIEVEMENT(2L), UNCONDITION(3L), MBO(5L);

    private final long typeId;

    LadderTypeEnums(long typeId) {
        this.typeId = typeId;
    }

    public long getTypeId() {
        return typeId;
    }
}
