/*
 * Builds the filters that queries on HR data share. On history-model records the current row of a
 * record has iscurrentversion "1" and each version row "0"; datastatus is one of
 * HisModelDataStatusEnum ("0" to be effective, "1" effecting, "2" expired).
 */
package kd.hr.haos.business.util;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 过滤条件工具类
 */
public class QFilterHelper {

    /**
     * 未删除的数据
     */
    public static QFilter createNoDeleteFilter() {
        return new QFilter("isdeleted", "=", "0");
    }

    /**
     * 当前版本：每个业务对象的当前行（含尚未生效的新增组织）
     */
    public static QFilter createCurrentVersionDataFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /**
     * 生效中的数据：当前行及生效中的版本
     */
    public static QFilter createEffectingDataFilter() {
        return new QFilter("datastatus", "=", HisModelDataStatusEnum.EFFECTING.getStatus());
    }

    /**
     * 当前生效的数据：生效中的当前行
     */
    public static QFilter createCurrentEffectDataFilter() {
        return createCurrentVersionDataFilter().and(createEffectingDataFilter());
    }

    /**
     * 时间轴上的当前数据：今日在开始日期与结束日期之间（均含）
     */
    public static QFilter createTimeLineCurrentDataFilter() {
        Date today = HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate());
        return new QFilter("startdate", "<=", today).and(new QFilter("enddate", ">=", today));
    }
}
