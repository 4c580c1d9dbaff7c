/*
 * Rejects disabling the top-level administrative organization: a row is flagged only when its boid
 * equals the root id from OrgServiceUtil and it has no parent organization.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.disable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.business.util.OrgServiceUtil;

/**
 * 根组织不能停用【来源列表】
 */
public class AdminOrgRootDisableValidator extends AdminOrgFromListValidator {

    protected String msg = ResManager.loadKDString("根组织不能停用。",
            "AdminOrgRootDisableValidator_0", "hrmp-haos-opplugin", new Object[0]);

    public AdminOrgRootDisableValidator() {
        super.fromListCanSkip = false;
    }

    @Override
    public void validate() {
        // Unlike its sibling validators, this one never calls super.validate(), so the parent's
        // checks do not run here.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        long adminRootOrgId = OrgServiceUtil.getAdminRootOrgId();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            // Both conditions must hold, so a row carrying the root boid but a set parentorg
            // passes.
            if (adminRootOrgId == adminOrg.getLong("boid") && adminOrg.get("parentorg") == null) {
                this.addErrorMessage(dataEntity, this.msg);
            }
        }
    }
}
