/*
 * Reads the admin-org structure rows (haos_adminorgstruct): each places an admin org in a
 * structure project, with its structure long number, from startdate until enddate.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织架构仓储
 */
public class AdminOrgStructRepository {

    /**
     * There is one shared instance, and the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static final AdminOrgStructRepository INSTANCE = new AdminOrgStructRepository();

    /**
     * 行政组织架构方案
     */
    private static final long ADMIN_ORG_STRUCT_PROJECT_ID = 1010L;

    /**
     * All queries here read haos_adminorgstruct through this one helper.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstruct");

    private AdminOrgStructRepository() {
    }

    public static AdminOrgStructRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 组织当前生效的行政组织架构信息
     */
    public DynamicObject[] queryEffStructInfoByOrgId(String selectFields, Set<Long> orgIds) {
        // The rows are limited to the admin-org structure project.
        QFilter filter = new QFilter("adminorg", "in", orgIds);
        filter.and("structproject", "=", ADMIN_ORG_STRUCT_PROJECT_ID);
        // A row counts when it starts no later than now and ends strictly after now, so a row
        // whose end date equals now is left out.
        filter.and("startdate", "<=", HRDateTimeUtils.getNowDate());
        filter.and("enddate", ">", HRDateTimeUtils.getNowDate());
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{filter});
    }

    /**
     * This overload and the next pass the caller's filters, and the order, to the helper
     * unchanged.
     */
    public DynamicObject[] queryOriginal(String selectFields, QFilter[] filters) {
        return serviceHelper.queryOriginalArray(selectFields, filters);
    }

    public DynamicObject[] queryOriginal(String selectFields, QFilter[] filters, String orderBy) {
        return serviceHelper.queryOriginalArray(selectFields, filters, orderBy);
    }

    /**
     * 组织在架构方案中的架构，按开始日期先后
     */
    public DynamicObjectCollection queryColByOrgAndStructProject(String selectFields, Set<Long> orgIds, long structProjectId) {
        // There is no date filter, so every row of these orgs in the project is returned, the
        // earliest start first. Callers can walk an org's structure history in time order.
        return serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("adminorg", "in", orgIds),
            new QFilter("structproject", "=", structProjectId)}, "startdate asc");
    }
}
