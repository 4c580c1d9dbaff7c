/*
 * Keeps the staffing report data of staff records.
 */
package kd.hr.haos.business.domain.staff.service;

import java.util.List;

/**
 * 编制报表数据服务
 */
public interface IStaffReportService {

    void saveReportData(List<Long> staffIds);
}
