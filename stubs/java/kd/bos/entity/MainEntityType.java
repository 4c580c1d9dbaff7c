/*
 * Part of the platform stand-in: the type of an entity, with the operations that its metadata file
 * declares, and the store table that holds its rows (its own unless it shares another entity's), or
 * the entry of another entity whose rows are its rows.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, EntityOperation> operations = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    public EntityOperation getOperation(String opKey) {
        return operations.get(opKey);
    }

    public void addOperation(EntityOperation operation) {
        operations.put(operation.getKey(), operation);
    }

    private String table;

    /** The entity whose table holds the rows: the metadata's "table", else this entity. */
    public String getTable() {
        return table == null ? getName() : table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    private List<String> entryOf = List.of();

    /** The metadata's "entryof": entity, entry and parent field; empty for an entity of its own rows. */
    public List<String> getEntryOf() {
        return entryOf;
    }

    public void setEntryOf(List<String> entryOf) {
        this.entryOf = entryOf;
    }
}
