/*
 * Stand-in for the platform's operation error: the row's key and the message.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private final Object pkValue;
    private final String message;

    public OperateErrorInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public String getMessage() {
        return message;
    }
}
