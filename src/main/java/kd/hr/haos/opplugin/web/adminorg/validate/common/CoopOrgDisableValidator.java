/*
 * Rejects an admin org whose cooperation entries point at a cooperating org that is already
 * disabled or that an in-process bill disables. In-process bill orgs are queried once for the
 * whole batch and grouped by org boid. Each entry of each data entity is then checked against the
 * cooperating org's own state and against that grouping.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 协作组织停用校验
 */
public class CoopOrgDisableValidator extends AbstractValidator {
    /**
     * “%1$s”对应的协作组织“%2$s”已停用，请修改。
     */
    private final String coop_org_disable_msg = ResManager.loadKDString("“%1$s”对应的协作组织“%2$s”已停用，请修改。",
        "CoopOrgDisableValidator_0", "hrmp-haos-opplugin", new Object[0]);
    /**
     * “%1$s”对应的协作组织“%2$s”在在途单据[单据编号：%3$s]中已被停用，请修改。
     */
    private final String coop_org_process_disable_msg = ResManager.loadKDString("“%1$s”对应的协作组织“%2$s”"
        + "在在途单据[单据编号：%3$s]中已被停用，请修改。", "CoopOrgDisableValidator_1", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        // One query serves all entries, and the grouping keeps every record of an org, not just
        // the first.
        Map<Long, List<OrgBatchCheckDto>> orgBillListMap = AdminOrgProcessBillHelper.queryBillOrgList()
            .stream()
            .collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgBoId));
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject adminOrgDyn = dataEntity.getDataEntity();
            DynamicObjectCollection coopRelCollection = adminOrgDyn.getDynamicObjectCollection(
                "cooprelentryentity");
            coopRelCollection.forEach(cooprel -> {
                DynamicObject coopOrgDy = cooprel.getDynamicObject("cooporgteam");
                DynamicObject coopRelTypeDy = cooprel.getDynamicObject("coopreltype");
                // Entries missing either the cooperating org or the relation type are skipped,
                // because both names go into the messages.
                if (coopOrgDy == null || coopRelTypeDy == null) {
                    return;
                }
                String coopOrgStatus = coopOrgDy.getString("enable");
                // An enable value of "0" counts as disabled, and any other value passes.
                if (HRStringUtils.equals("0", coopOrgStatus)) {
                    String format = String.format(coop_org_disable_msg, coopRelTypeDy.getString("name"),
                        coopOrgDy.getString("name"));
                    this.addErrorMessage(dataEntity, format);
                }
                // 校验在途单据
                long coopOrgId = coopOrgDy.getLong("id");
                // The already-disabled error and any in-process errors can all be added for the
                // same entry.
                List<OrgBatchCheckDto> orgBatchCheckDtoList = orgBillListMap.get(coopOrgId);
                if (CollectionUtils.isEmpty(orgBatchCheckDtoList)) {
                    return;
                }
                for (OrgBatchCheckDto orgBatchCheckDto : orgBatchCheckDtoList) {
                    // Only records whose change type is the disable type count, and each such bill
                    // adds its own error with its bill number.
                    if (AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(orgBatchCheckDto.getChangeTypeId())) {
                        String format = String.format(Locale.ROOT, coop_org_process_disable_msg,
                            coopRelTypeDy.getString("name"), coopOrgDy.getString("name"), orgBatchCheckDto.getBillNo());
                        addErrorMessage(dataEntity, format);
                    }
                }
            });
        });
    }

}
