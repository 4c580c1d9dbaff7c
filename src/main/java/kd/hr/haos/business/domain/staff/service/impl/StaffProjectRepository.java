/*
 * Reads the staffing projects (haos_staffproject).
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制方案仓储
 */
public class StaffProjectRepository {

    /**
     * Single instance created when the class loads; the private constructor leaves getInstance as
     * the only access.
     */
    private static final StaffProjectRepository INSTANCE = new StaffProjectRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffproject");

    private StaffProjectRepository() {
    }

    public static StaffProjectRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 根据主键查询
     */
    public DynamicObject[] queryByPks(String selectFields, List<Long> ids) {
        // Rows are matched by id alone, with no status filter, and hold only the fields in
        // selectFields; an id with no stored project simply yields no row.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
