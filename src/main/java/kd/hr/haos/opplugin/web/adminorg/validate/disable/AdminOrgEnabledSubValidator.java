/*
 * Rejects disabling an organization that has, or will have, enabled children. It checks four
 * independent sources, and each adds its own error. The sources are: currently enabled children
 * from AdminOrgDetailHelper; in-flight records from other bills that will place an organization
 * under it; child ids stored for the same bill in the operation variable
 * OP_VALIDATOR_BILL_ORG_CHILD_ENABLE_KEY; and future versions whose parent is this organization.
 * All lookups are batched before the loop over entities, and protected query methods let
 * subclasses replace each source.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.disable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.business.domain.future.AdminOrgFutureHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 停用组织时，校验组织是否有启用的下级组织
 */
public class AdminOrgEnabledSubValidator extends AdminOrgFromListValidator {

    /** 不允许停用，请先停组织的直接下属 */
    protected String default_msg = ResManager.loadKDString("存在启用中的下级行政组织“%s”,不允许停用，请修改。", "AdminOrgEnabledSubValidator_0", "hrmp-haos-opplugin", new Object[0]);

    /** 已有在途单据，不允许该操作 */
    protected String process_msg =
        ResManager.loadKDString("在途单据[%1$s]存在启用的下级组织“%2$s”，不允许停用。", "AdminOrgEnabledSubValidator_1", "hrmp-haos-opplugin", new Object[0]);

    /** 本单中存在启用的下级组织，不允许停用 */
    protected String this_bill_msg =
        ResManager.loadKDString("本单中存在启用的下级组织，不允许停用。", "AdminOrgEnabledSubValidator_2", "hrmp-haos-opplugin", new Object[0]);

    /** 当前组织有未来会调整到其下的组织，不允许停用 */
    protected String future_msg =
        ResManager.loadKDString("行政组织“%1$s在未来[%2$s]会调整到该组织下，不允许停用。", "AdminOrgEnabledSubValidator_3", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        super.validate();
        // These boids feed only the future-version query; enabledChildren builds its own id set.
        Set<Long> boIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            boIds.add(orgDy.getLong("boid"));
        }
        // 组织boid与启用中的下级组织map
        Map<Long, List<DynamicObject>> adminOrgEnabledChildMap = enabledChildren();
        // 获取所有在途中的单据
        List<OrgBatchCheckDto> orgBatchCheckDtoList = getProcessOrgBatchCheckDtos();
        // 调整后上级组织id与在途下级组织的map
        Map<Long, List<OrgBatchCheckDto>> parentBoIdToEnableChildrenMap = orgBatchCheckDtoList.stream()
            .filter(org -> !org.isTobeDisableFlag()).filter(org -> !AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(org.getChangeTypeId()))
            .collect(Collectors.groupingBy(OrgBatchCheckDto::getAfterParentBoId, Collectors.toList()));

        // 本单中的下级组织
        String thisBillChildrenStr = this.getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_CHILD_ENABLE_KEY", "");
        JSONObject thisBillChildrenJsonObj = null;
        if (HRStringUtils.isNotEmpty(thisBillChildrenStr)) {
            thisBillChildrenJsonObj = JSONObject.parseObject(thisBillChildrenStr);
        }

        // 判断单据实体是否有billid字段
        boolean existBillId = false;
        if (validateContext != null) {
            MainEntityType entityType = validateContext.getBillEntityType();
            if (entityType != null) {
                existBillId = null != entityType.getProperty("billid");
            }
        }

        // 未来会调整到当前组织下的下级组织
        Map<Long, List<DynamicObject>> parentIdToFutureChildrenMap = getParentIdToFutureChildrenMap(boIds);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long adminOrgId = adminOrg.getLong("boid");
            long billId = 0;
            if (existBillId) {
                billId = adminOrg.getLong("billid");
            }
            // Child names pass through a set, so a repeated name appears once in the single
            // comma-joined error.
            if (!CollectionUtils.isEmpty(adminOrgEnabledChildMap.get(adminOrgId))) {
                // 存在启用的下级组织，不允许停用
                Set<String> childNameSet =
                    adminOrgEnabledChildMap.get(adminOrgId).stream().map(child -> child.getString("name"))
                        .collect(Collectors.toSet());
                String childNames = String.join(",", childNameSet);
                String format = String.format(Locale.ROOT, default_msg, childNames);
                addErrorMessage(dataEntity, format);
            }
            // 在途单据中存在下级组织，不允许停用
            List<OrgBatchCheckDto> processChildOrgList = parentBoIdToEnableChildrenMap.get(adminOrgId);
            if (existBillId && !CollectionUtils.isEmpty(processChildOrgList)) {
                // Records with no bill id are skipped. Each remaining record from a different bill
                // adds its own error with that bill's number and the child's name.
                for (OrgBatchCheckDto orgBatchCheckDto : processChildOrgList) {
                    Long checkDtoBillId = orgBatchCheckDto.getBillId();
                    if (checkDtoBillId == null) {
                        continue;
                    }
                    if (checkDtoBillId != billId) {
                        // 存在在途组织
                        String name = orgBatchCheckDto.getName();
                        String billNo = orgBatchCheckDto.getBillNo();
                        String format = String.format(Locale.ROOT, process_msg, billNo, name);
                        this.addErrorMessage(dataEntity, format);
                    }
                }
            }
            // 本单中存在启用的下级组织，不允许停用
            if (thisBillChildrenJsonObj != null) {
                JSONArray childrenIds = thisBillChildrenJsonObj.getJSONArray(String.valueOf(adminOrgId));
                if (childrenIds != null && !childrenIds.isEmpty()) {
                    this.addErrorMessage(dataEntity, this_bill_msg);
                }
            }
            // 有组织在未来会调整到当前组织下，不允许停用
            List<DynamicObject> futureOrgDys = parentIdToFutureChildrenMap.get(adminOrgId);
            if (!CollectionUtils.isEmpty(futureOrgDys)) {
                for (DynamicObject futureOrgDy : futureOrgDys) {
                    String name = futureOrgDy.getString("name");
                    Date effDate = futureOrgDy.getDate("bsed");
                    String format = String.format(Locale.ROOT, future_msg, name, HRDateTimeUtils.formatDate(effDate));
                    this.addErrorMessage(dataEntity, format);
                }
            }
        }
    }

    /**
     * Collects the entities' boids and asks AdminOrgDetailHelper for enabled children, keyed by
     * parent boid as validate expects.
     */
    protected Map<Long, List<DynamicObject>> enabledChildren() {
        Set<Long> adminOrgIdSet = Arrays.stream(dataEntities)
            .map(dataEntity -> dataEntity.getDataEntity().getLong("boid"))
            .collect(Collectors.toSet());
        return new AdminOrgDetailHelper().enabledChildren(adminOrgIdSet);
    }

    /**
     * Delegates the future-version lookup for the given organization ids to the shared org
     * validate context.
     */
    protected Map<Long, DynamicObject> getFutureMap(List<Long> orgIds) {
        return getOrgValidateContext().getFutureMap(orgIds);
    }

    /**
     * Delegates the lookup of rows by parent id to the shared org validate context.
     */
    protected Map<Long, DynamicObject> getParentIdToDynMap(List<Long> parentIds) {
        return getOrgValidateContext().getParentIdToDynMap(parentIds);
    }

    /**
     * Returns the context's full in-flight list, which validate filters and groups by after-parent
     * id.
     */
    protected List<OrgBatchCheckDto> getProcessOrgBatchCheckDtos() {
        return getOrgValidateContext().getOrgBatchCheckDtoList();
    }

    /**
     * Queries future versions by parent id; the result is keyed by the parent boid that validate
     * looks up for each entity.
     */
    protected Map<Long, List<DynamicObject>> getParentIdToFutureChildrenMap(Set<Long> boIds) {
        return AdminOrgFutureHelper.queryFutureVersionByParentId(boIds);
    }

}
