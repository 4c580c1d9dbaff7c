/*
 * Base for the admin org rule validators. It applies shared operation options during
 * initialisation and gives subclasses one OrgValidateContext through getOrgValidateContext. That
 * context is created lazily, or can be injected through setOrgValidateContext so several
 * validators use the same instance.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.opplugin.web.adminorg.common.OrgValidateContext;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

/**
 * 行政组织基本属性业务规则校验器的抽象类
 */
public abstract class AdminOrgAbstractBizRuleValidator extends AbstractHRBizRuleBaseValidator {

    private static final Log LOG = LogFactory.getLog(AdminOrgAbstractBizRuleValidator.class);

    private OrgValidateContext orgValidateContext;

    @Override
    public void initialize() {
        super.initialize();

        // Only the exact string "true" turns off setAddBillNoForContent; a missing option falls
        // back to "false" and keeps the default.
        String ignoreBillNoForContent = getOption().getVariableValue("OP_VALIDATOR_PREFIX_IGNORE", "false");
        if ("true".equals(ignoreBillNoForContent)) {
            this.setAddBillNoForContent(false);
        }
        LOG.info("AdminOrgAbstractBizRuleValidator_initialize_option_{}", getOption());

        // 初始化校验上下文
        if (orgValidateContext == null) {
            orgValidateContext = new OrgValidateContext();
        }
    }

    /**
     * Creating the context on first use means validate still gets a context when initialize was
     * never called.
     */
    public OrgValidateContext getOrgValidateContext() {
        if (orgValidateContext == null) {
            orgValidateContext = new OrgValidateContext();
        }
        return orgValidateContext;
    }

    public void setOrgValidateContext(OrgValidateContext orgValidateContext) {
        this.orgValidateContext = orgValidateContext;
    }
}
