/*
 * Runs the parent's name-uniqueness check when enabling an organization, after swapping in its own
 * message.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgNameValidator;

/**
 * 启用校验名称唯一
 */
public class OtherOrgEnableNameValidator extends AdminOrgNameValidator implements OthStructConstants {

    private static final Log LOG = LogFactory.getLog(OtherOrgEnableNameValidator.class);

    /**
     * parentothorg, parentorg and otclassify are added to the parent's requested fields, so they
     * are loaded with each row.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> strings = super.preparePropertys();
        strings.add("parentothorg");
        strings.add("parentorg");
        strings.add("otclassify");
        return strings;
    }

    @Override
    public void validate() {
        LOG.info("OtherOrgEnableNameValidator begin validate");
        // Assigned before super.validate() so the parent's errors use this text, which has three
        // placeholders.
        msg = ResManager.loadKDString("“%s”下已存在%s名称为“%s”的组织，无法启用。",
                "OtherOrgEnableValidator_1", "hrmp-haos-opplugin");
        super.validate();
    }
}
