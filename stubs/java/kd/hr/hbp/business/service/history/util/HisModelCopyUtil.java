/*
 * Part of the platform stand-in: starts a new version of a history-model record from a stored
 * version: a copy of its data with no id of its own, its entry rows new as well.
 */
package kd.hr.hbp.business.service.history.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;

public class HisModelCopyUtil {

    public DynamicObject copyTempVersionData(DynamicObject version) {
        DynamicObject temp = Store.copy(version, false);
        temp.set("id", 0L);
        temp.set("iscurrentversion", "0");
        clearEntryIds(temp);
        return temp;
    }

    /** Gives the entry rows no id, so that the store gives them new ones. */
    public static void clearEntryIds(DynamicObject row) {
        row.getValues().values().forEach(value -> {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(item -> {
                    item.set("id", 0L);
                    clearEntryIds(item);
                });
            }
        });
    }
}
