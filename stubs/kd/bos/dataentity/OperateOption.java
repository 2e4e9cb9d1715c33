/*
 * Stand-in for the platform's operation options.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /**
     * Values are only stored in this stub, while the platform's option can also read them back.
     */
    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }
}
