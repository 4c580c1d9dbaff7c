/*
 * Tells whether a staffing sync task is still unfinished.
 */
package kd.hr.haos.business.domain.staff.service;

/**
 * 人员编制同步服务
 */
public interface ISyncPersonStaffService {

    /**
     * 管理组织下是否有未完成的组织同步任务
     */
    boolean isOrgSyncIng(Long orgId);

    /**
     * 编制信息是否有未完成的占编数据同步任务
     */
    boolean isStaffSyncIng(Long staffId);
}
