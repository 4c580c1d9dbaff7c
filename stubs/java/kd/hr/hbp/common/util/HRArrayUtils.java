/*
 * Part of the platform stand-in: the HR base layer's array helpers.
 */
package kd.hr.hbp.common.util;

public class HRArrayUtils {

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
