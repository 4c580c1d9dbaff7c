/*
 * Supplies the disable-specific settings to the shared scene validator. The change-type ids to
 * check contain only the disable type, and the error text asks the user to fill in a change scene
 * of the "disable organization" type.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.disable;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgSceneValidator;

/**
 * class: AdminOrgDisableSceneValidator description: 是否勾选停用组织的校验
 */
public class AdminOrgDisableSceneValidator extends AdminOrgSceneValidator {

    private final String disable_scene_error =
        ResManager.loadKDString("需填写变动类型为“停用组织”的变动场景，请修改。", "AdminOrgDisableSceneValidator_0", "hrmp-haos-opplugin", new Object[0]);

    @Override
    protected Set<Long> getCheckTypeIds() {
        // A new mutable set is built on every call.
        return Sets.newHashSet(AdminOrgDetailConstants.ID_CHANGETYPE_DISABLE);
    }

    @Override
    protected String getTypeSceneError() {
        return disable_scene_error;
    }

}
