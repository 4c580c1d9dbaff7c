/*
 * Part of the platform stand-in: an error of an operation, with the row it rejects.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final String message;
    private final Object pkValue;
    private final int dataEntityIndex;

    public OperateErrorInfo(String message, Object pkValue, int dataEntityIndex) {
        this.message = message;
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    /** The index of the row among the operation's rows, or -1 for the whole operation. */
    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
