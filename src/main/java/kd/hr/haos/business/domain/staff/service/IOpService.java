/*
 * Enables and disables the detail rows of staff records.
 */
package kd.hr.haos.business.domain.staff.service;

import java.util.List;

import kd.hr.haos.business.domain.staff.models.StaffHisParamBO;

/**
 * 编制明细启用、禁用服务
 */
public interface IOpService {

    void enable(List<StaffHisParamBO> staffHisParamBOs);

    void disable(List<StaffHisParamBO> staffHisParamBOs);
}
