/*
 * Rejects administrative organizations whose org field points outside the user's HR permission
 * scope for a configurable entity. The scope is fetched once per call through OrgPermHelper. The
 * rootreset operation and full-scope permission both skip the check entirely.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 组织体系管理组织权限校验
 */
public class AdminOrgOrgValidator extends AdminOrgAbstractBizRuleValidator {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgOrgValidator.class);

    protected String msg = ResManager.loadKDString("组织体系管理组织不在权限范围内。", "AdminOrgOrgValidator_0",
            "hrmp-haos-opplugin",
            new Object[0]);

    @Override
    public void validate() {
        String operation = this.getOption().getVariableValue("adminorg_operation", null);
        if (HRStringUtils.equals(operation, "rootreset")) {
            //根组织恢复不需要校验
            return;
        } else {
            // The entity for the permission lookup comes from the option and defaults to
            // haos_adminorgdetail.
            String entity = getOption().getVariableValue("orgPermEntity", "haos_adminorgdetail");

            HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg(entity);
            if (permOrg.hasAllOrgPerm()) {
                return;
            }
            LOGGER.info("HasPermOrgResult orgs:{}", permOrg.getHasPermOrgs());
            // A null list of permitted orgs leaves every entity unreported.
            if (null != permOrg.getHasPermOrgs()) {
                Set<Long> permOrgIds = Sets.newHashSet(permOrg.getHasPermOrgs());
                // Each entity is checked on its own, and a return inside the lambda skips only
                // that entity. For example, org id 9 checked against permitted ids {3,5} adds the
                // error.
                Arrays.stream(this.dataEntities).forEach((dataEntity) -> {
                    DynamicObject adminOrg = dataEntity.getDataEntity();
                    DynamicObject org = adminOrg.getDynamicObject("org");
                    if (org == null) {
                        // 组织体系管理组织为空时不校验
                        return;
                    }
                    long orgId = org.getLong("id");
                    if (!permOrgIds.contains(orgId)) {
                        this.addErrorMessage(dataEntity, this.msg);
                    }

                });
            }
        }
    }
}
