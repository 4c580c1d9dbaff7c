/*
 * Runs the parent effective-date check unchanged, with its own message text assigned to msg before
 * super.validate() so the parent's run uses it.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgBsedValidator;

/**
 * 修改单的上级组织 生效日期
 */
public class OtherOrgChangeParentDateValidator extends AdminOrgBsedValidator implements OthStructConstants {

    @Override
    public void validate() {
        msg = ResManager.loadKDString("生效日期应晚于等于上级组织的最早生效日期“%s”。",
                "OtherOrgChangeDateValidator_1", "hrmp-haos-opplugin");
        super.validate();
    }
}
