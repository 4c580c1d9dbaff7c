/*
 * Reads the staff records (haos_staff). enable is "10" while a record waits to be enabled, "1"
 * once enabled and "0" once disabled.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制信息仓储
 */
public class StaffRepository {

    /**
     * Single instance created when the class loads; the private constructor leaves getInstance as
     * the only access.
     */
    private static final StaffRepository INSTANCE = new StaffRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staff");

    private StaffRepository() {
    }

    public static StaffRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 根据主键查询
     */
    public DynamicObject[] queryStaffByIdList(List<Long> ids) {
        // Only id, enable, org and year are selected, which are exactly the fields
        // StaffReportService reads.
        return serviceHelper.queryOriginalArray("id,enable,org,year", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 除指定主键外已启用的编制信息
     */
    public DynamicObject[] queryEnableAndNotInIdDyns(List<Long> ids) {
        // Every enabled record except the given ids, with id and name only; for ids [5, 7] it
        // returns each enabled record other than 5 and 7.
        return serviceHelper.queryOriginalArray("id,name",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("id", "not in", ids)});
    }

    /**
     * 已启用的编制信息
     */
    public DynamicObject[] queryEnableDyns() {
        // Every enabled record across all years, with its year, since no other condition applies.
        return serviceHelper.queryOriginalArray("id,year", new QFilter[]{new QFilter("enable", "=", "1")});
    }
}
