/*
 * Checks that each admin org's effective date (bsed) is not earlier than three dates: its current
 * stored effective date, the earliest effective date of its parent org, and that of each
 * cooperating org. It works in two passes. The first pass gathers every entity's boid plus the
 * parent and cooperating org ids, so each date map is fetched through the shared context in a
 * single call. The second pass compares each entity's truncated date against those maps. Each
 * failed rule adds its own message.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ValidateContext;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织基本属性业务规则校验器 行政组织生效日期不能早于当前生效日期、上级组织及协作组织的最早生效日期
 */
public class AdminOrgBsedValidator extends AdminOrgAbstractBizRuleValidator {

    /**
     * The message templates are loaded once per instance with placeholders. They are filled at
     * validate time through String.format with Locale.ROOT.
     */
    protected String msg =
            ResManager.loadKDString("生效日期需晚于等于上级行政组织的最早生效日期“%s”。", "AdminOrgBsedValidator_0", "hrmp-haos-opplugin", new Object[0]);
    protected String current_msg =
            ResManager.loadKDString("生效日期需晚于等于当前生效日期“%s”。", "AdminOrgBsedValidator_2", "hrmp-haos-opplugin", new Object[0]);

    protected String coop_msg =
    		ResManager.loadKDString("生效日期应晚于或等于协作类型为“%1$s”的协作组织“%2$s”的最早生效日期“%3$s”，请修改。", "AdminOrgBsedValidator_1", "hrmp-haos-opplugin",
                    new Object[0]);


    @Override
    public void validate() {
        Set<Long> parentOrgIdSet = new HashSet<>(16);
        Set<Long> orgIdSet = new HashSet<>(16);

        // Cooperation entries are read only when the bill entity type declares cooprelentryentity.
        // Bills of other types never ask for that collection in either pass.
        boolean existCoop = false;
        ValidateContext validateContext = this.getValidateContext();
        if (validateContext != null) {
            MainEntityType entityType = validateContext.getBillEntityType();
            if (entityType != null) {
                existCoop = null != entityType.getProperty("cooprelentryentity");
            }
        }

        // Parent and cooperating org ids share one set because both are looked up in the same
        // earliest-date map.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dyn = dataEntity.getDataEntity();
            orgIdSet.add(dyn.getLong("boid"));
            // 填充上级行政组织IDs
            DynamicObject parent = dyn.getDynamicObject("parentorg");
            if (parent != null) {
                parentOrgIdSet.add(parent.getLong("id"));
            }
            if(existCoop) {
                DynamicObjectCollection coopEntry = dyn.getDynamicObjectCollection("cooprelentryentity");
                for(DynamicObject coopDy : coopEntry){
                    DynamicObject coopOrgDy = coopDy.getDynamicObject("cooporgteam");
                    if(coopOrgDy != null) {
                        parentOrgIdSet.add(coopOrgDy.getLong("id"));
                    }
                }
            }
        }
        // 查上级组织及协作组织的最早生效日期
        Map<Long, Date> adminOrgIdFirstDateMap = getOrgValidateContext().getAdminOrgIdFirstDateMap(parentOrgIdSet);
        // 查实体当前的生效日期
        Map<Long, Date> adminOrgIdBsedDateMap = getOrgValidateContext().getAdminOrgIdBsedDateMap(orgIdSet);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();

            // A null dbBsed, meaning no stored date for this boid, skips only the current-date
            // rule.
            Date dbBsed = adminOrgIdBsedDateMap.get(dyn.getLong("boid"));

            // 生效日期不能早于当前生效日期
            Date bsed = dyn.getDate("bsed");
            // An entity without an effective date is skipped by all three rules.
            if (bsed != null) {
                bsed = HRDateTimeUtils.truncateDate(bsed);
                // Only a strictly earlier date fails, which matches the "later than or equal"
                // wording of the message. A bsed on the same day as dbBsed raises no error.
                if (dbBsed != null && HRDateTimeUtils.dayBefore(bsed, dbBsed)) {
                    String formatBsed = HRDateTimeUtils.format(dbBsed, "yyyy-MM-dd");
                    String format = String.format(Locale.ROOT, current_msg, formatBsed);
                    addErrorMessage(extendedDataEntity, format);
                }

                // 生效日期不能早于上级组织的最早生效日期
                DynamicObject parent = dyn.getDynamicObject("parentorg");
                // The rules are independent, so one entity can collect a current-date error, a
                // parent error and one error per cooperating org.
                if (parent != null) {
                    Date firstBsed = adminOrgIdFirstDateMap.get(parent.getLong("id"));
                    if (firstBsed != null && HRDateTimeUtils.dayBefore(bsed, firstBsed)) {
                        String formatBsed = HRDateTimeUtils.format(firstBsed, "yyyy-MM-dd");
                        String format = String.format(Locale.ROOT, msg, formatBsed);
                        addErrorMessage(extendedDataEntity, format);
                    }
                }
                if(existCoop) {
                    DynamicObjectCollection coopEntry = dyn.getDynamicObjectCollection("cooprelentryentity");
                    for(DynamicObject coopDy : coopEntry){
                        DynamicObject coopOrgDy = coopDy.getDynamicObject("cooporgteam");
                        if(coopOrgDy != null) {
                            Date firstDate = adminOrgIdFirstDateMap.get(coopOrgDy.getLong("id"));
                            if (firstDate != null && HRDateTimeUtils.dayBefore(bsed, firstDate)) {
                                DynamicObject coopRelTypeDy = coopDy.getDynamicObject("coopreltype");
                                String formatStr = HRDateTimeUtils.format(firstDate, "yyyy-MM-dd");
                                // The cooperation type name fills %1$s, the org name fills %2$s
                                // and the formatted date fills %3$s, in the positional order of
                                // coop_msg.
                                String format = String.format(Locale.ROOT, coop_msg, coopRelTypeDy.getString("name"), coopOrgDy.getString("name"), formatStr);
                                addErrorMessage(extendedDataEntity, format);
                            }
                        }
                    }
                }
            }
        }
    }
}
