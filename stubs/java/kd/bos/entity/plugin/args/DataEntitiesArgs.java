/*
 * Part of the platform stand-in: an operation event that carries the operation's rows.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class DataEntitiesArgs {

    private final DynamicObject[] dataEntities;

    public DataEntitiesArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
