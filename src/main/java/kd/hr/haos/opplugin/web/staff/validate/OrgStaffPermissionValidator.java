/*
 * Rejects a staff record whose management org (org) lies outside the orgs that the current user
 * may reach for staff records, unless the user may reach every org.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @description 编制信息权限校验
 **/
public class OrgStaffPermissionValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        HasPermOrgResult permOrgResult = OrgPermHelper.getHRPermOrg("haos_staff");
        if (permOrgResult.hasAllOrgPerm()) {
            return;
        }
        List<Long> permOrgIds = permOrgResult.getHasPermOrgs();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject staff = dataEntity.getDataEntity();
            if (permOrgIds == null || !permOrgIds.contains(staff.getLong("org.id"))) {
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString(
                        "无“%s”的编制信息权限，请联系管理员。", "OrgStaffPermissionValidator_0", "hrmp-haos-opplugin"),
                        staff.getString("org.name")));
            }
        }
    }
}
