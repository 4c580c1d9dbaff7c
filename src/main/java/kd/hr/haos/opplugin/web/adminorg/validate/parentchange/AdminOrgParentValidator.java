/*
 * validate has an empty body, so running this validator adds no error messages.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.parentchange;

import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgAbstractBizRuleValidator;

public class AdminOrgParentValidator extends AdminOrgAbstractBizRuleValidator {
    public void validate() {
    }
}
