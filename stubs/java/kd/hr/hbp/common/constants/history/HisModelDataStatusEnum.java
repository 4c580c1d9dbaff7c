/*
 * Part of the platform stand-in: the data status of a version of a history-model record
 * (field datastatus). A version is to be effective while its bsed lies after today, effecting
 * while today lies between its bsed and bsled, and expired once its bsled lies before today.
 */
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {

    /** "0": 待生效, the version starts after today. */
    TO_BE_EFFECT("0"),
    /** "1": 生效中, the version is in effect today. */
    EFFECTING("1"),
    /** "2": 已失效, the version ended before today. */
    EXPIRED("2");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
