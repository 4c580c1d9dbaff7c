/*
 * The sources of a change to a charge-person record, by the id of their change-source base data.
 */
package kd.hr.haos.common.constants;

/**
 * 变动来源
 */
public enum ChangeSourceEnum {

    /**
     * 手工录入
     */
    MANUAL_ENTRY(1010L),
    /**
     * 任职变动
     */
    OFFICE_CHANGE(1020L);

    private final long id;

    ChangeSourceEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
