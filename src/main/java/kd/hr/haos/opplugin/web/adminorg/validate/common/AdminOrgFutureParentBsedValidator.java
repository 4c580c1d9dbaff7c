/*
 * Rejects an administrative organization whose effective date falls before that of its parent
 * organization while the parent is still pending. validate collects every entity's parent boid,
 * fetches the parent rows from the validation context in one call, and checks only entities whose
 * parent is in that map. The message wording depends on the operation and is chosen by
 * getMsgByChangeType.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 若上级行政组织是未来生效的数据，则生效日期需要晚于等于上级行政组织的生效日期
 */
public class AdminOrgFutureParentBsedValidator extends AdminOrgAbstractBizRuleValidator {

    protected String default_msg = ResManager.loadKDString("上级行政组织为未来生效数据, 生效日期需晚于等于上级行政组织的生效日期“%s”。", "AdminOrgFutureParentBsedValidator_0", "hrmp-haos-opplugin");
    protected String add_msg = ResManager.loadKDString("上级行政组织为未来生效数据，新增行政组织的生效日期需晚于等于上级行政组织的生效日期“%s”。", "AdminOrgFutureParentBsedValidator_1", "hrmp-haos-opplugin");

    @Override
    public void validate() {

        List<Long> parentIdList = Arrays.stream(getDataEntities())
                .map(entity -> entity.getDataEntity().getLong("parentorg.boid"))
                .collect(Collectors.toList());

        // Parents missing from this map are not checked at all.
        Map<Long, DynamicObject> parentIdToDynMap = getOrgValidateContext().getParentIdToDynMap(parentIdList);

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject adminOrg = extendedDataEntity.getDataEntity();
            Date bsed = adminOrg.getDate("bsed");
            long parentId = adminOrg.getLong("parentorg.boid");
            if (parentIdToDynMap.containsKey(parentId)) {
                DynamicObject parent = parentIdToDynMap.get(parentId);
                Date parentBsed = parent.getDate("bsed");
                // Both conditions must hold: a parent not in the to-be-effective status never
                // blocks, and a pending parent blocks only when dayBefore reports the child's bsed
                // as earlier than the parent's, such as a child starting on the 1st of a month
                // against a parent starting on the 3rd.
                if (HRStringUtils.equals(parent.getString("datastatus"), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())
                        && HRDateTimeUtils.dayBefore(bsed, parentBsed)) {
                    String errorMsg = getMsgByChangeType(HRDateTimeUtils.formatDate(parentBsed));
                    this.addErrorMessage(extendedDataEntity, errorMsg);
                }
            }
        });
    }

    /**
     * The save operation gets the wording for newly added organizations; every other operation key
     * gets the general wording, and both take the parent's formatted effective date.
     */
    public String getMsgByChangeType(String parentBsed) {

        String defaultMsg = String.format(Locale.ROOT, default_msg, parentBsed);

        String operateKey = getOperateKey();
        if (HRObjectUtils.equals(operateKey, "save")) {
            return String.format(Locale.ROOT, add_msg, parentBsed);
        }
        return defaultMsg;
    }
}
