/*
 * Gives the orgs that the current user may reach on an entity's data, as the HR app's org
 * permission for the admin-org permission item.
 */
package kd.hr.haos.business.util;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;

/**
 * 组织权限工具类
 */
public class OrgPermHelper {

    /**
     * 获取当前用户在实体上有权限的组织
     *
     * @param entity 实体编码
     * @return 有权限的组织
     */
    public static HasPermOrgResult getHRPermOrg(String entity) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "21", "homs", entity,
            "47150e89000000ac", false);
    }

    /**
     * 获取当前用户在行政组织上有权限的组织
     */
    public static HasPermOrgResult getHRPermOrg() {
        return getHRPermOrg(false);
    }

    /**
     * 获取当前用户在行政组织上有权限的组织
     *
     * @param includeSub 是否包含下级组织
     */
    public static HasPermOrgResult getHRPermOrg(boolean includeSub) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "21", "homs",
            AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), "47150e89000000ac", includeSub);
    }
}
