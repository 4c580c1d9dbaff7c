/*
 * Part of the platform stand-in: copies the values of one row onto another, entries row by row;
 * the target keeps the keys that the source does not hold and takes none that its type lacks.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.Store;

public class HRDynamicObjectUtils {

    public static void copy(DynamicObject source, DynamicObject target) {
        source.getValues().forEach((key, value) -> {
            if (target.getDynamicObjectType().getProperty(key) == null) {
                return;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(row -> copies.add(Store.copy(row, false)));
                target.getValues().put(key, copies);
            } else {
                target.getValues().put(key, value);
            }
        });
    }
}
