/*
 * Rebuilds the staffing report data (haos_staffreport) of staff records: one row per use org in
 * force, with the record's management org, year and enable state. A record no longer stored keeps
 * no report rows.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.staff.service.IStaffReportService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制报表数据服务
 */
public class StaffReportService implements IStaffReportService {

    @Override
    public void saveReportData(List<Long> staffIds) {
        HRBaseServiceHelper reportHelper = new HRBaseServiceHelper("haos_staffreport");
        // Every existing report row of the given records is deleted first, so each call rebuilds
        // them from nothing and a record with no use-org rows ends with none.
        reportHelper.deleteByFilter(new QFilter[]{new QFilter("staff", "in", staffIds)});
        // Lets each use-org row find its record by id; Collectors.toMap throws
        // IllegalStateException if two returned rows share an id.
        Map<Long, DynamicObject> staffMap = Arrays.stream(StaffRepository.getInstance().queryStaffByIdList(staffIds))
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        List<DynamicObject> reportDyns = new ArrayList<>();
        // Each use-org row returned for these records yields at most one report row.
        for (DynamicObject useOrgDyn : UseOrgDetailRepository.getInstance().queryUseOrgDynArrByIdList(staffIds)) {
            DynamicObject staff = staffMap.get(useOrgDyn.getLong("staff.id"));
            if (staff == null) {
                continue;
            }
            DynamicObject reportDyn = reportHelper.generateEmptyDynamicObject();
            // org, year and enable are read from the fields queryStaffByIdList selects
            // ("id,enable,org,year"); a report field taken from another staff field needs that
            // field added to the query.
            reportDyn.set("staff", staff.getLong("id"));
            reportDyn.set("org", staff.getLong("org.id"));
            reportDyn.set("year", staff.getDate("year"));
            reportDyn.set("useorg", useOrgDyn.getLong("useorg.id"));
            reportDyn.set("enable", staff.getString("enable"));
            reportDyns.add(reportDyn);
        }
        // One save for all the new rows, after the loop; an empty list saves nothing.
        reportHelper.save(reportDyns.toArray(new DynamicObject[0]));
    }
}
