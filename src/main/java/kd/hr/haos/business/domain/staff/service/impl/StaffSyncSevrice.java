/*
 * Decides whether a staff record takes part in the staffing sync: the sync works on enabled
 * records, so only a save of a record stored as enabled can clash with a running sync task.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 编制信息同步服务
 */
public class StaffSyncSevrice {

    /**
     * 编制信息是否受同步任务影响
     */
    public boolean isNeedSync(DynamicObject staff) {
        DynamicObject[] dbStaffs = StaffRepository.getInstance()
                .queryStaffByIdList(Collections.singletonList(staff.getLong("id")));
        return dbStaffs.length > 0 && "1".equals(dbStaffs[0].getString("enable"));
    }
}
