/*
 * Part of the platform stand-in: one field of an entity type, with the kind that the metadata file
 * gives it (text, multilang, date, int, long, decimal, boolean, basedata, mulbasedata, entry).
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    /** The metadata kind of the field. */
    public String getKind() {
        return kind;
    }

    /** The referenced entity of a basedata or multi-select basedata field. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or a multi-select basedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }
}
