/*
 * Answers from the staffing sync tasks (haos_staffsynctask): synctype "1" syncs the orgs under a
 * management org, "2" syncs the occupancy data of a staff record; a task is unfinished until its
 * taskstatus is "1".
 */
package kd.hr.haos.business.domain.staff.service.impl;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.staff.service.ISyncPersonStaffService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员编制同步服务
 */
public class SyncPersonStaffServiceImpl implements ISyncPersonStaffService {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffsynctask");

    @Override
    public boolean isOrgSyncIng(Long orgId) {
        return isSyncIng("1", "org", orgId);
    }

    @Override
    public boolean isStaffSyncIng(Long staffId) {
        return isSyncIng("2", "staff", staffId);
    }

    private boolean isSyncIng(String syncType, String field, Long id) {
        return serviceHelper.queryOne("id", new QFilter[]{new QFilter("synctype", "=", syncType),
            new QFilter(field, "=", id), new QFilter("taskstatus", "!=", "1")}) != null;
    }
}
