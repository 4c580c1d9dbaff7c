/*
 * Part of the platform stand-in: the HR base layer's general helpers.
 */
package kd.hr.hbp.common.util;

import java.util.Date;

public class HRBaseUtils {

    /** The end date of a record that has no end: 2999-12-31. */
    public static Date getMaxEndDate() {
        return HRDateTimeUtils.getSysMaxDate();
    }
}
