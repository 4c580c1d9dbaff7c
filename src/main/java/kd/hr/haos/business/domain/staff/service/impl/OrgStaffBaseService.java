/*
 * Stores the detail rows of staff records that an enable or disable changed. Enabling also makes
 * rows that waited for their record (datastatus "-3") effective ("1").
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.staff.models.StaffHisParamBO;
import kd.hr.haos.business.domain.staff.service.IOpService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制明细启用、禁用服务
 */
public class OrgStaffBaseService implements IOpService {

    @Override
    public void enable(List<StaffHisParamBO> staffHisParamBOs) {
        staffHisParamBOs.forEach(bo -> bo.getDyns().forEach(dyn -> dyn.set("datastatus", "1")));
        save(staffHisParamBOs);
    }

    @Override
    public void disable(List<StaffHisParamBO> staffHisParamBOs) {
        save(staffHisParamBOs);
    }

    private void save(List<StaffHisParamBO> staffHisParamBOs) {
        for (StaffHisParamBO bo : staffHisParamBOs) {
            new HRBaseServiceHelper(bo.getEntityNumber()).save(bo.getDyns().toArray(new DynamicObject[0]));
        }
    }
}
