/*
 * Looks up what an admin org holds that bears on its charge persons.
 */
package kd.hr.haos.business.util;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 部门负责人工具类
 */
public class ChargePersonHelper {

    /**
     * 行政组织当前是否有启用的主责岗位
     *
     * @param adminOrgId 行政组织id
     * @return true代表有
     */
    public static boolean getCurrentOrgMainDutyPosition(long adminOrgId) {
        QFilter filter = new QFilter("adminorg", "=", adminOrgId);
        filter.and("ismainduty", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        filter.and("enable", "=", "1");
        return new HRBaseServiceHelper("hbpm_positionhr").isExists(filter.and(QFilterHelper.createNoDeleteFilter()));
    }
}
