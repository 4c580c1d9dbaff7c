/*
 * Checks each organization's effective date against its parent organization, once for every data
 * entity in the batch. It first gathers every parent's boid so the validate context can load the
 * future-effective parents in one call. Then each entity goes through two independent checks, so a
 * single entity can collect two errors. The first check compares with the effective date of a
 * future-effective parent. The second compares with the parent's earliest version date.
 * getMsgByChangeType picks the first check's message wording from the operation key.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.parentchange;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgAbstractBizRuleValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * @Description 行政组织生效日期校验器
 * 1.上级行政组织为未来生效数据时,生效日期不能早于上级行政组织的生效日期
 * 2.生效日期不能早于上级行政组织的始版本生效日期
 **/
public class AdminOrgParentBsedValidator extends AdminOrgAbstractBizRuleValidator {

    protected String default_future_msg = ResManager.loadKDString("上级行政组织为未来生效数据, 生效日期需晚于等于上级行政组织的生效日期“%1$s”。",
            "AdminOrgParentBsedValidator_0", "hrmp-haos-opplugin", new Object[0]);
    protected String add_future_msg = ResManager.loadKDString("上级行政组织为未来生效数据，新增行政组织的生效日期需晚于等于上级行政组织的生效日期“%1$s”。",
            "AdminOrgParentBsedValidator_1", "hrmp-haos-opplugin", new Object[0]);
    protected String parent_msg = ResManager.loadKDString("生效日期需晚于等于上级行政组织的最早生效日期“%1$s”。",
            "AdminOrgParentBsedValidator_2", "hrmp-haos-opplugin", new Object[0]);

    public void validate() {
        //未来生效行政组织
        List<Long> parentIdList = Arrays.stream(this.getDataEntities())
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("parentorg.boid")).collect(Collectors.toList());
        Map<Long, DynamicObject> futureMap = this.getOrgValidateContext().getFutureMap(parentIdList);
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            String errorMsg;
            DynamicObject dy = extendedDataEntity.getDataEntity();
            Date effDate = dy.getDate("bsed");
            long parentId = dy.getLong("parentorg.boid");
            //上级行政组织若是未来生效行政组织,新的生效日期不能早于上级组织
            if (futureMap.containsKey(parentId)) {
                DynamicObject parent = futureMap.get(parentId);
                Date parentEffDate = parent.getDate("bsed");
                // An error is raised only when dayBefore reports effDate as earlier than the
                // parent's date, so a date equal to the parent's passes, as the message's "later
                // than or equal" wording says.
                if (HRDateTimeUtils.dayBefore(effDate, parentEffDate)) {
                    //保存操作给新增相关提示
                    errorMsg = this.getMsgByChangeType(HRDateTimeUtils.formatDate(parentEffDate));
                    this.addErrorMessage(extendedDataEntity, errorMsg);
                }
            }
            //当前行政组织生效日期需晚于等于上级行政组织的始版本生效日期
            DynamicObject parentOrg = dy.getDynamicObject("parentorg");
            // Returning here skips only the earliest-version check; any future-parent error added
            // above for this entity stays recorded.
            if (parentOrg == null) {
                return;
            }
            // firstbsed is read from the parent reference carried on this entity, not from
            // futureMap, so this check also covers parents that are not future-effective.
            Date firstEffDate = parentOrg.getDate("firstbsed");
            if (HRDateTimeUtils.dayBefore(effDate, firstEffDate)) {
                errorMsg = String.format(Locale.ROOT, parent_msg, HRDateTimeUtils.formatDate(firstEffDate));
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        });
    }

    /**
     * Takes an already formatted date string and fills it into one of two templates. The default
     * template is formatted on every call even when it is not returned.
     */
    public String getMsgByChangeType(String parentBsed) {
        String defaultMsg = String.format(Locale.ROOT, default_future_msg, parentBsed);
        String operateKey = this.getOperateKey();
        // For example, operation key "save" gets the wording about a newly added organization,
        // while any other key, such as a change operation, gets the default text.
        if (HRObjectUtils.equals(operateKey, "save")) {
            return String.format(Locale.ROOT, add_future_msg, parentBsed);
        }
        return defaultMsg;
    }
}
