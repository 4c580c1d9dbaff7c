/*
 * Checks that an administrative org with no parent org has an org type standard in the
 * company-and-group set, but only when the operation runs under the default admin-org structure
 * project; each failing entity gets an error.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;

/**
 * @description：仅用于根组织规则
 */
public class AdminOrgRootTypeValidator  extends AdminOrgAbstractBizRuleValidator {

    private final String msg = ResManager.loadKDString("根组织行政组织类型归属只能为集团、公司。", "AdminOrgRootTypeValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        // When the option variable is absent it defaults to the admin-org structure id, so the
        // root check applies unless a different structure project id is passed in.
        String structProjectId = getOption().getVariableValue("OP_STRUCT_PROJECT_ID_KEY", String.valueOf(AdminOrgConstants.ADMINORG_STRUCT));
        ExtendedDataEntity[] entities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : entities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject parentOrg = dataEntity.getDynamicObject("parentorg");
            if(parentOrg == null && String.valueOf(AdminOrgConstants.ADMINORG_STRUCT).equals(structProjectId)) {
                long typeStdId = dataEntity.getLong("adminorgtype.adminorgtypestd.id");
                if(!AdminOrgConstants.ADMIN_ORG_TYPE_COMPANY_AND_GROUP.contains(typeStdId)) {
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }
}
