/*
 * Rejects admin-org records whose parent admin org is disabled now, is disabled in the current
 * bill, is disabled by another in-flight bill, or is disabled in a future-effective version.
 * validate first collects every record's parent boid and indexes the batch by boid. It then loads
 * parent data, future versions and in-flight change DTOs once through the shared org validate
 * context, and checks each record against all four sources. Every hit adds its own error, so one
 * record can collect several. getMsgByChangeType picks the wording from the operate key: creating
 * under the parent, enabling the org, or moving it under the parent.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织上级行政组织停用校验器
 */
public class AdminOrgParentDisableValidator extends AdminOrgAbstractBizRuleValidator {

    protected String default_msg = ResManager.loadKDString("上级行政组织已停用或不存在，请修改。",
        "AdminOrgParentDisableValidator_0", "hrmp-haos-opplugin", new Object[] {});
    protected String this_bill_msg =
        ResManager.loadKDString("上级行政组织在模板中/本单中已停用，请修改。", "AdminOrgParentDisableValidator_1",
            "hrmp-haos-opplugin", new Object[] {});
    /**
     * The %s templates take either an in-flight bill number or a formatted effective date, always
     * filled through String.format with Locale.ROOT.
     */
    protected String process_add_msg = ResManager.loadKDString(
        "上级行政组织在在途单据[单据编号：%s]中做了停用操作，不能在该组织下新设组织，请修改。", "AdminOrgParentDisableValidator_2",
        "hrmp-haos-opplugin", new Object[] {});
    protected String future_add_msg = ResManager.loadKDString("上级行政组织将在%s停用，不能在该组织下新设组织，请修改。",
        "AdminOrgParentDisableValidator_3", "hrmp-haos-opplugin", new Object[] {});
    protected String process_parent_msg = ResManager.loadKDString(
        "上级行政组织在在途单据[单据编号：%s]中做了停用操作，不能上级调整到该组织下，请修改。", "AdminOrgParentDisableValidator_4",
        "hrmp-haos-opplugin", new Object[] {});
    protected String future_parent_msg = ResManager.loadKDString("上级行政组织将在%s停用，不能调整到该组织下，请修改。",
        "AdminOrgParentDisableValidator_5", "hrmp-haos-opplugin", new Object[] {});
    protected String process_enable_msg = ResManager.loadKDString(
        "上级行政组织在在途单据[单据编号：%s]中做了停用操作，不允许启用该组织。", "AdminOrgParentDisableValidator_6",
        "hrmp-haos-opplugin", new Object[] {});
    protected String future_enable_msg = ResManager.loadKDString("上级行政组织将在%s停用，不允许启用该组织。",
        "AdminOrgParentDisableValidator_7", "hrmp-haos-opplugin", new Object[] {});

    @Override
    public void validate() {

        // Parent ids are gathered for every record, including those without a parent, so each
        // lookup runs once for the whole batch instead of once per record.
        List<Long> parentIds =
            Lists.newArrayListWithExpectedSize(getDataEntities().length);
        // Keyed by boid so the loop can tell whether a disabled parent is itself one of the
        // records in this batch.
        Map<Long, DynamicObject> thisBatchOrgMap = Maps.newHashMapWithExpectedSize(getDataEntities().length);
        // 获取上级组织id
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            parentIds.add(orgDy.getLong("parentorg.boid"));
            thisBatchOrgMap.put(orgDy.getLong("boid"),orgDy);
        }

        Map<Long, DynamicObject> parentBoMap = getParentIdToDynMap(parentIds);
        Map<Long, DynamicObject> futureDisableVersionBoMap = getFutureMap(parentIds);

        // The option holds a JSON array of org ids that the current bill disables. For example,
        // "[101,102]" gives {101,102}; an empty or absent value gives an empty set.
        String thisBillDisableOrgIdStr =
            getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_DISABLE_KEY", "");
        Set<Long> thisBillToBeDisableOrgIdSet = HRStringUtils.isEmpty(thisBillDisableOrgIdStr)
            ? Sets.newHashSet()
            : Sets.newHashSet(JSON.parseArray(thisBillDisableOrgIdStr, Long.class));

        // 在途单据中的行政组织变更
        List<OrgBatchCheckDto> orgBatchCheckDtoList = getProcessOrgBatchCheckDtos();
        // Groups in-flight DTOs by org boid so a parent's pending changes take one map lookup; a
        // parent with no DTOs maps to null.
        Map<Long, List<OrgBatchCheckDto>> orgIdMap =
            orgBatchCheckDtoList.stream().collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgBoId));

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            /**
             * 1、在模板中已经停用 2、在本单中已经停用 3、在当前在途但未生效单据已停用 4、未来生效版本为停用状态
             */
            DynamicObject orgDy = dataEntity.getDataEntity();
            DynamicObject parentOrg = orgDy.getDynamicObject("parentorg");
            // Records without a parent are skipped entirely, so top-level orgs always pass this
            // validator.
            if (parentOrg == null) {
                continue;
            }
            long parentOrgId = parentOrg.getLong("boid");
            // All four checks below run only when the parent was returned by getParentIdToDynMap;
            // a parent not found there produces no error from this validator.
            DynamicObject parentBoDy = parentBoMap.get(parentOrgId);

            // 模板中的数据
            if (parentBoDy != null) {
                // 上级行政组织已停用，本批同时启用该上级时除外
                if ("0".equals(parentBoDy.getString("enable"))) {
                    // An enable value of "0" marks the parent as disabled. The error is suppressed
                    // only when the parent is also in this batch and the operation is enableorg,
                    // taken either from the operate key or from the adminorg_operation option, so
                    // parent and child can be enabled together.
                    DynamicObject thisBatchParentDy = thisBatchOrgMap.get(parentOrgId);
                    if (!(thisBatchParentDy != null
                            && ("enableorg".equals(getOperateKey()) || "enableorg".equals(getOption().getVariableValue("adminorg_operation", ""))))) {
                        addErrorMessage(dataEntity, getMsgByChangeType(default_msg, default_msg, default_msg));
                    }
                }
                // 在本单做了停用操作
                if (thisBillToBeDisableOrgIdSet.contains(parentOrgId)) {
                    addErrorMessage(dataEntity, getMsgByChangeType(this_bill_msg, this_bill_msg, this_bill_msg));
                }
                // 在途单据做了停用操作
                List<OrgBatchCheckDto> batchCheckDtoList = orgIdMap.get(parentOrgId);
                if (batchCheckDtoList != null) {
                    // The record's billid is compared with each DTO's bill so a bill is not
                    // blocked by its own pending changes; DTOs without a bill id are ignored too.
                    long billId = orgDy.getLong("billid");
                    for (OrgBatchCheckDto orgBatchCheckDto : batchCheckDtoList) {
                        Long checkDtoBillId = orgBatchCheckDto.getBillId();
                        if (checkDtoBillId == null || billId == checkDtoBillId) {
                            continue;
                        }
                        // Only DTOs with the disable change type count, and each one adds its own
                        // error. For example, two other bills disabling the parent give two errors
                        // carrying two bill numbers.
                        if (AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(orgBatchCheckDto.getChangeTypeId())) {
                            String processAddEffMsg =
                                String.format(Locale.ROOT, process_add_msg, orgBatchCheckDto.getBillNo());
                            String processChangeEffMsg =
                                String.format(Locale.ROOT, process_parent_msg, orgBatchCheckDto.getBillNo());
                            String processEnableEffMsg =
                                String.format(Locale.ROOT, process_enable_msg, orgBatchCheckDto.getBillNo());
                            addErrorMessage(dataEntity,
                                getMsgByChangeType(processAddEffMsg, processChangeEffMsg, processEnableEffMsg));
                        }
                    }
                }

                // 上级行政组织未来生效版本为停用状态
                DynamicObject parentFutureDy = futureDisableVersionBoMap.get(parentOrgId);
                // A future version counts only when its enable value is "0"; its bsed date is
                // formatted into the message as the date the disable takes effect.
                if (parentFutureDy != null && "0".equals(parentFutureDy.getString("enable"))) {
                    String effDate = HRDateTimeUtils.formatDate(parentFutureDy.getDate("bsed"));
                    String futureAddEffMsg = String.format(Locale.ROOT, future_add_msg, effDate);
                    String futureChangeEffMsg = String.format(Locale.ROOT, future_parent_msg, effDate);
                    String futureEnableEffMsg = String.format(Locale.ROOT, future_enable_msg, effDate);
                    addErrorMessage(dataEntity, getMsgByChangeType(futureAddEffMsg, futureChangeEffMsg, futureEnableEffMsg));
                }
            }
        }
    }

    /**
     * Chooses among three texts by operate key: "save" returns addMsg, "enableorg" returns
     * enableMsg, and any other key returns changeParentMsg.
     */
    private String getMsgByChangeType(String addMsg, String changeParentMsg, String enableMsg){
        String operateKey = getOperateKey();
        if(HRObjectUtils.equals(operateKey, "save")){
            return addMsg;
        }else if("enableorg".equals(operateKey)){
            return enableMsg;
        }
        return changeParentMsg;
    }

    /**
     * 获取未来生效数据
     */
    protected Map<Long, DynamicObject> getFutureMap(List<Long> orgIds) {
        // Delegates to the shared org validate context; protected so a subclass can supply future
        // versions from another source.
        return getOrgValidateContext().getFutureMap(orgIds);
    }

    /**
     * Returns parent data keyed by parent boid; its keys decide which records are checked at all.
     */
    protected Map<Long, DynamicObject> getParentIdToDynMap(List<Long> parentIds) {
        return getOrgValidateContext().getParentIdToDynMap(parentIds);
    }

    /**
     * In-flight change DTOs from the shared context, grouped by org boid in validate.
     */
    protected List<OrgBatchCheckDto> getProcessOrgBatchCheckDtos() {
        return getOrgValidateContext().getOrgBatchCheckDtoList();
    }
}
