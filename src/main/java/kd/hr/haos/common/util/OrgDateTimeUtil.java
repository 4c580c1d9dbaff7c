/*
 * Dates of org versions.
 */
package kd.hr.haos.common.util;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 组织日期工具类
 */
public class OrgDateTimeUtil {

    /** 失效日期的最大值 */
    public static final Date BSLED = HRDateTimeUtils.getSysMaxDate();
}
