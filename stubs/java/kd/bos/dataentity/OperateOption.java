/*
 * Part of the platform stand-in: the variables that go with an operation, by name.
 */
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A variable that is not set gives null from getVariableValue(key) in this stub, whereas the
 * platform's OperateOption throws.
 */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String defaultValue) {
        return variables.getOrDefault(key, defaultValue);
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public boolean containsVariable(String key) {
        return variables.containsKey(key);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void mergeValue(OperateOption other) {
        if (other != null) {
            variables.putAll(other.variables);
        }
    }
}
