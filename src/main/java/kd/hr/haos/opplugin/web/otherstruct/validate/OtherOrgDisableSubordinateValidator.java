/*
 * Runs the parent's enabled-subordinate check when disabling an organization, but with this
 * module's message text.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.disable.AdminOrgEnabledSubValidator;

/**
 * 停用校验：存在已启用的下级组织时不可停用
 */
public class OtherOrgDisableSubordinateValidator extends AdminOrgEnabledSubValidator implements OthStructConstants {

    private static final Log LOG = LogFactory.getLog(OtherOrgDisableSubordinateValidator.class);

    /**
     * structlongnumber is added on top of the parent's requested fields, so each row carries it
     * when the parent check runs.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> strings = super.preparePropertys();
        strings.add("structlongnumber");
        return strings;
    }

    @Override
    public void validate() {
        LOG.info("OtherOrgDisableSubordinateValidator begin validate");
        // The bill message and the parent's default message get the same text before
        // super.validate(), so either message the parent uses reads the same.
        this_bill_msg = ResManager.loadKDString("该组织有已启用的下级组织，不可停用。",
                "OtherOrgDisableSubordinateValidator_1", "hrmp-haos-opplugin");
        super.default_msg = ResManager.loadKDString("该组织有已启用的下级组织，不可停用。",
                "OtherOrgDisableSubordinateValidator_1", "hrmp-haos-opplugin");
        super.validate();
    }
}
