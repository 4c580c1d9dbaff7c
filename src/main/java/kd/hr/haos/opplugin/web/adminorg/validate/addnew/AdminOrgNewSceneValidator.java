/*
 * Supplies the inherited scene check with its accepted change types, adding a new org and
 * initialisation, and with the error text to use when a scene's change type is outside that set.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.addnew;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgSceneValidator;

/**
 * 行政组织 变动场景的变动类型需为[组织新设]或初始化的校验规则
 */
public class AdminOrgNewSceneValidator extends AdminOrgSceneValidator {

    private final String add_scene_error =
            ResManager.loadKDString("需填写变动类型为“组织新设”的变动场景，请修改。", "AdminOrgNewSceneValidator_0", "hrmp-haos-opplugin", new Object[0]);

    @Override
    protected Set<Long> getCheckTypeIds() {
        // A new set is built on each call, holding the two accepted change type ids.
        return Sets.newHashSet(AdminOrgDetailConstants.ID_CHANGETYPE_ADD, AdminOrgDetailConstants.ID_CHANGETYPE_INIT);
    }

    @Override
    protected String getTypeSceneError() {
        return add_scene_error;
    }
}
