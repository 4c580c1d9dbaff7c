/*
 * Part of the platform stand-in: coding rules, rows of bos_coderule (bizobject, org, prefix,
 * serial, modifiable, enable), in force while enabled. A rule without an org serves every org. A number is the prefix and the
 * next serial, four digits wide; the rule keeps the serial that it gave last.
 */
package kd.bos.servicehelper.coderule;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CodeRuleServiceHelper {

    private static final HRBaseServiceHelper RULES = new HRBaseServiceHelper("bos_coderule");

    /** The entity's enabled coding rule for the org, or null when it has none. */
    public static DynamicObject getCodeRule(String entity, long orgId) {
        return RULES.queryOne("id", new QFilter[]{new QFilter("bizobject", "=", entity),
            new QFilter("org", "in", Arrays.asList(orgId, 0L)), new QFilter("enable", "=", "1")});
    }

    /** The next number of the entity's coding rule for the org. */
    public static String getNumber(String entity, DynamicObject data, long orgId) {
        DynamicObject rule = getCodeRule(entity, orgId);
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        RULES.save(rule);
        return rule.getString("prefix") + String.format("%04d", serial);
    }
}
