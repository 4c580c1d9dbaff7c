/*
 * Copies the effective date passed in the operation option OP_ORG_EFFECT_DATE onto every
 * organization being processed, and adds no errors itself. A missing, empty or unparsable value
 * leaves each entity's bsed unchanged; a parse failure is only logged.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description：将操作参数中的生效日期写入行政组织
 */
public class AdminOrgFromListValidator extends AdminOrgAbstractBizRuleValidator {

    private static final Log LOG = LogFactory.getLog(AdminOrgFromListValidator.class);

    /**
     * Exposed through isFromListCanSkip; true as set here unless a subclass changes it.
     */
    protected boolean fromListCanSkip = true;

    @Override
    public void validate() {

        String effDateStr = this.getOption().getVariableValue("OP_ORG_EFFECT_DATE", "");
        Date effDate = null;
        if (HRStringUtils.isNotEmpty(effDateStr)) {
            try {
                effDate = HRDateTimeUtils.parseDate(effDateStr);
            } catch (ParseException parseException) {
                LOG.error("validate_parseDate_error ", parseException);
            }
        }
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            if (effDate != null) {
                orgDy.set("bsed", effDate);
            }
        }
    }

    public boolean isFromListCanSkip() {
        return fromListCanSkip;
    }

}
