/*
 * Reads the staff cases (haos_staffcase). A case is in force once enabled (enable "1") and counts
 * as well while submitted (status "B").
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制个例仓储
 */
public class StaffCaseRepository {

    private static final StaffCaseRepository INSTANCE = new StaffCaseRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffcase");

    private StaffCaseRepository() {
    }

    public static StaffCaseRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 员工已生效、已提交的编制个例
     */
    public DynamicObject[] queryEnableAndAuditDyns(List<Long> employeeIds) {
        QFilter statusFilter = new QFilter("enable", "=", "1");
        statusFilter.or(new QFilter("status", "=", "B"));
        return serviceHelper.queryOriginalArray("id,employee.id,bsed,bsled",
                new QFilter[]{new QFilter("employee", "in", employeeIds), statusFilter});
    }
}
