/*
 * Reads the rows of admin orgs in structure projects (haos_adminorgstruct): a row places its
 * adminorg under its parentorg in its structproject from startdate to enddate (both days
 * included), with structlongnumber the struct numbers from the root down to the org joined by "!".
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织架构仓储
 */
public class OrgStructRepository {

    private static final OrgStructRepository INSTANCE = new OrgStructRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");

    public static OrgStructRepository getInstance() {
        return INSTANCE;
    }

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /**
     * 查询架构方案在某日有效的组织架构
     *
     * @param structProjectId 架构方案id
     * @param date            日期
     * @param filter          其他条件，可为空
     * @param orderBy         排序，可为空
     */
    public DynamicObject[] queryOriginalHisDateStructDys(long structProjectId, Date date, QFilter filter, String orderBy) {
        Date day = HRDateTimeUtils.truncateDate(date);
        return serviceHelper.queryOriginalArray("id,adminorg,parentorg,structlongnumber,startdate,enddate",
            new QFilter[]{new QFilter("structproject", "=", structProjectId), new QFilter("startdate", "<=", day),
                new QFilter("enddate", ">=", day), filter}, orderBy);
    }

    /**
     * 今日有效的架构
     */
    public static QFilter createCurrentTimeQFilter() {
        return QFilterHelper.createTimeLineCurrentDataFilter();
    }

    /**
     * 查询架构方案今日有效的组织架构
     *
     * @param filter 其他条件，可为空
     */
    public DynamicObject[] queryOriginalCurrentStructDys(long structProjectId, QFilter filter) {
        return serviceHelper.queryOriginalArray("id,adminorg,parentorg,structlongnumber,startdate,enddate",
            new QFilter[]{new QFilter("structproject", "=", structProjectId), createCurrentTimeQFilter(), filter});
    }

    /**
     * 加载架构方案今日有效的组织架构
     *
     * @param filter 其他条件，可为空
     */
    public DynamicObject[] loadCurrentStructDys(long structProjectId, QFilter filter) {
        return serviceHelper.load("id,adminorg,parentorg,structlongnumber,startdate,enddate",
            new QFilter[]{new QFilter("structproject", "=", structProjectId), createCurrentTimeQFilter(), filter});
    }
}
