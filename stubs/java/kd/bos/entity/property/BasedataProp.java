/*
 * Part of the platform stand-in: a basedata field, which refers to a row of another entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, String refEntity) {
        super(name, "basedata", refEntity, null);
    }

    /** The stand-in's metadata has no captions, so the field key is the display name. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
