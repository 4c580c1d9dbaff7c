/*
 * Reads properties of data rows.
 */
package kd.hr.haos.business.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 属性取值工具类
 */
public class PropertyGetUtils {

    /**
     * 基础资料属性的id，未填写时为0
     */
    public static long getDyBdPropId(DynamicObject dy, String field) {
        DynamicObject value = dy.getDynamicObject(field);
        // An unset base data property gives a null object, which is turned into 0. Callers should
        // test for 0, not for null.
        return value == null ? 0L : value.getLong("id");
    }
}
