/*
 * Builds the filters that queries on HR data share.
 */
package kd.hr.haos.business.util;

import kd.bos.orm.query.QFilter;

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
}
