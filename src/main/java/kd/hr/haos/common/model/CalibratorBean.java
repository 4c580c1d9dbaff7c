/*
 * The finding of one failed check, with its message.
 */
package kd.hr.haos.common.model;

/**
 * 校验结果
 */
public class CalibratorBean {

    private final String message;

    public CalibratorBean(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
