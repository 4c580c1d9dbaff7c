/*
 * Part of the platform stand-in: an operation of an entity as its metadata file declares it: the
 * platform action, the op plug-ins and the business-rule validators.
 */
package kd.bos.entity;

import java.util.List;

public class EntityOperation {

    private final String key;
    private final String action;
    private final List<String> plugins;
    private final List<String> validators;

    public EntityOperation(String key, String action, List<String> plugins, List<String> validators) {
        this.key = key;
        this.action = action;
        this.plugins = plugins;
        this.validators = validators;
    }

    public String getKey() {
        return key;
    }

    public String getAction() {
        return action;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getValidators() {
        return validators;
    }
}
