/*
 * Part of the platform stand-in: the HR base layer's base of the business-rule validators, which
 * the platform attaches to operations from the metadata.
 */
package kd.hr.hbp.business.bizrule.validate.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractHRBizRuleBaseValidator extends AbstractValidator {
}
