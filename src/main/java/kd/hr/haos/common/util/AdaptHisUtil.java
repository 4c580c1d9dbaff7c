/*
 * Dates of the history-adapted records: the open end date 2999-12-31.
 */
package kd.hr.haos.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 历史适配工具类
 */
public class AdaptHisUtil {

    /**
     * 结束日期 2999-12-31
     *
     * @param timeZone 时区，为空时取默认时区
     */
    public static Date getDate2999(TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
