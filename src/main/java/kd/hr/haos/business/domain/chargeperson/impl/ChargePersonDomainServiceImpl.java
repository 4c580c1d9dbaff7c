/*
 * Reads the stored charge-person records: by filter, the ones of orgs effective on a date, and the
 * ones of position relations within orgs.
 */
package kd.hr.haos.business.domain.chargeperson.impl;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 部门负责人领域服务
 */
public class ChargePersonDomainServiceImpl implements HAOSChargePersonConstants {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(HAOS_CHARGEPERSON);

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return helper.query(selectFields, filters);
    }

    /**
     * 查询行政组织在某日生效的负责人
     *
     * @param selectFields 查询字段
     * @param adminOrgIds 行政组织id
     * @param date 日期
     * @return 负责人
     */
    public DynamicObject[] queryEffChargeByOrgId(String selectFields, List<Long> adminOrgIds, Date date) {
        QFilter filter = new QFilter("adminorg", "in", adminOrgIds);
        filter.and("datastatus", "=", DATA_STATUS_EFFECT);
        filter.and("effdt", "<=", date);
        filter.and("leffdt", ">", date);
        return helper.query(selectFields, filter.toArray());
    }

    /**
     * 根据任职经历和行政组织查询负责人
     *
     * @param selectFields 查询字段
     * @param depEmpIds 任职经历id
     * @param adminOrgIds 行政组织id
     * @param otherFilter 其他条件，可为空
     * @return 负责人
     */
    public DynamicObject[] queryChargeByDepEmpAndAdminOrg(String selectFields, Set<Long> depEmpIds, Set<Long> adminOrgIds,
        QFilter otherFilter) {
        QFilter filter = new QFilter("empposorgrel", "in", depEmpIds);
        filter.and("adminorg", "in", adminOrgIds);
        return helper.query(selectFields, new QFilter[] {filter, otherFilter});
    }
}
