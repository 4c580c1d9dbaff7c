/*
 * Rejects records whose parent admin org is flagged to-be-disabled (tobedisableflag) on the parent
 * itself, in the current bill, in another in-flight bill, or in a future-effective version. It
 * also reports a parent that is missing or absent, unless the record is the structure root. The
 * method gathers parent ids, business unit ids and batch org ids up front. It then loads lookups
 * once from the org validate context, the struct project service and AdminOrgDetailHelper, and
 * walks the records. Records whose business unit allows to-be-disable changes skip the flag
 * checks. Messages use creation or move-under wording depending on the operate key.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.application.service.IStructProjectApplication;
import kd.hr.haos.business.application.service.impl.StructProjectApplicationImpl;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织上级行政组织为待停用组织校验器
 */
public class AdminOrgParentToBeDisableValidator extends AdminOrgAbstractBizRuleValidator {

    /**
     * One service instance per validator; protected so a subclass can replace it.
     */
    protected IStructProjectApplication structProjectApplication = new StructProjectApplicationImpl();

    protected String add_default_msg = ResManager.loadKDString("上级行政组织为待停用组织，不能在该组织下新设组织。",
        "AdminOrgParentToBeDisableValidator_0", "hrmp-haos-opplugin", new Object[] {});
    protected String add_this_bill_msg = ResManager.loadKDString("上级行政组织在本单为待停用组织，不能在该组织下新设组织。",
        "AdminOrgParentToBeDisableValidator_1", "hrmp-haos-opplugin", new Object[] {});
    protected String add_process_bill_msg = ResManager.loadKDString(
        "上级行政组织在在途单据[%1$s]为待停用组织，不能在该组织下新设组织，请修改。", "AdminOrgParentToBeDisableValidator_2",
        "hrmp-haos-opplugin", new Object[] {});
    protected String add_future_eff_msg = ResManager.loadKDString(
        "上级行政组织将在%1$s为待停用组织，不能在该组织下新设组织，请修改。", "AdminOrgParentToBeDisableValidator_3",
        "hrmp-haos-opplugin", new Object[] {});
    protected String parent_default_msg = ResManager.loadKDString(
        "上级行政组织为待停用组织，不能调整到该组织下。", "AdminOrgParentToBeDisableValidator_4",
        "hrmp-haos-opplugin", new Object[] {});
    protected String parent_this_bill_msg = ResManager.loadKDString(
        "上级行政组织在本单为待停用组织，不能调整到该组织下。", "AdminOrgParentToBeDisableValidator_5",
        "hrmp-haos-opplugin", new Object[] {});
    protected String parent_process_bill_msg = ResManager.loadKDString(
        "上级行政组织在在途单据[%1$s]为待停用组织，不能调整到该组织下。", "AdminOrgParentToBeDisableValidator_6",
        "hrmp-haos-opplugin", new Object[] {});
    protected String parent_future_eff_msg = ResManager.loadKDString("上级行政组织将在%1$s为待停用组织，不能调整到该组织下。",
        "AdminOrgParentToBeDisableValidator_7", "hrmp-haos-opplugin", new Object[] {});
    protected String parent_is_null = ResManager.loadKDString("上级行政组织不存在或不能为空。",
        "AdminOrgParentToBeDisableValidator_8", "hrmp-haos-opplugin", new Object[] {});

    @Override
    public void validate() {

        // Business unit ids are kept as a set because the allow-to-be-disable setting is looked up
        // once per business unit.
        Set<Long> BUIds = Sets.newHashSetWithExpectedSize(getDataEntities().length);
        List<Long> parentIds =
            Lists.newArrayListWithExpectedSize(getDataEntities().length);
        // Holds both the boid and the id of each record. A parent that is itself in this batch
        // then counts as existing, whether the reference matches its boid or its id.
        Set<Long> batchOrgIds = Sets.newHashSetWithExpectedSize(getDataEntities().length);
        // 收集上级组织id、业务单元id及本批组织id
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            parentIds.add(orgDy.getLong("parentorg.boid"));
            BUIds.add(orgDy.getLong("org.id"));
            batchOrgIds.add(orgDy.getLong("boid"));
            batchOrgIds.add(orgDy.getLong("id"));
        }

        //获取层次结构
        String opStructProjectId = this.getOption().getVariableValue("OP_STRUCT_PROJECT_ID_KEY", "");
        // Defaults to ADMINORG_STRUCT. The OP_STRUCT_PROJECT_ID_KEY option overrides it, and a
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        long structProjectId = AdminOrgConstants.ADMINORG_STRUCT;
        if(HRStringUtils.isNotEmpty(opStructProjectId)){
            structProjectId = Long.parseLong(opStructProjectId);
        }

        Map<Long, DynamicObject> parentIdToDynMap = getParentIdToDynMap(parentIds);
        // A keySet view of the parents that were found; it is used only for membership in the
        // missing-parent check.
        Set<Long> dbParentOrgIds = parentIdToDynMap.keySet();
        // Looks up the structure root as of today with the time truncated; its "id" marks the one
        // org allowed to have no parent. If the map has no id, rootId is null and no
        // missing-parent error is ever raised.
        Map<String, Object> structRootIdMap =
            structProjectApplication.queryRootByStructId(structProjectId, HRDateTimeUtils.truncateDate(new Date()));
        Long rootId = (Long) structRootIdMap.get("id");
        // 上级组织未来生效的数据
        Map<Long, DynamicObject> futureDisableVersionBoMap = getFutureMap(parentIds);
        // BU是否允许修改待停用状态
        Map<Long, Boolean> buToAllowTobeDisableChgMap = AdminOrgDetailHelper.getAllowTobeDisableChgByBuIds(BUIds);

        //在当前操作单中被设置为待停用的行政组织
        String thisBillToBeDisableOrgIdStr =
            getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_PARENT_TOBE_DISABLE_KEY", "");
        // A JSON array of org ids the current bill sets to-be-disabled; an empty string gives an
        // empty set.
        Set<Long> thisBillToBeDisableOrgIdSet = thisBillToBeDisableOrgIdStr.isEmpty() ?
            Sets.newHashSet() :
            Sets.newHashSet(JSON.parseArray(thisBillToBeDisableOrgIdStr, Long.class));

        //在途单据中被设置为待停用的行政组织
        List<OrgBatchCheckDto> orgBatchCheckDtoList = getProcessOrgBatchCheckDtos();
        Map<Long, List<OrgBatchCheckDto>> orgIdMap =
            orgBatchCheckDtoList.stream().collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgBoId));

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            /**
             * 1、在模板中待停用
             * 2、在本单中待停用
             * 3、在当前在途但未生效单据待停用
             * 4、未来生效版本为待停用状态
             */
            DynamicObject orgDy = dataEntity.getDataEntity();
            DynamicObject parentOrg = orgDy.getDynamicObject("parentorg");
            // With no parent, the record's own id is its boid, falling back to id when boid is 0.
            // It is an error unless that id equals the root. Either way the remaining checks are
            // skipped.
            if (parentOrg == null){
                long id = orgDy.getLong("boid");
                if (id == 0){
                    id = orgDy.getLong("id");
                }
                if (rootId != null && id != rootId){
                    addErrorMessage(dataEntity,parent_is_null);
                }
                continue;
            }
            long parentOrgId = parentOrg.getLong("boid");
            // A parent neither loaded from the context nor in this batch gets the missing-parent
            // error. Unlike the null case there is no continue, so the flag checks below still run
            // against the referenced parent object.
            if (!(dbParentOrgIds.contains(parentOrgId) || batchOrgIds.contains(parentOrgId))){
                long id = orgDy.getLong("boid");
                if (id == 0){
                    id = orgDy.getLong("id");
                }
                if (rootId != null && id != rootId){
                    addErrorMessage(dataEntity,parent_is_null);
                }
            }
            long BUId = orgDy.getLong("org.id");
            Boolean allowDisableParent = buToAllowTobeDisableChgMap.get(BUId);
            // Only an explicit true skips the four to-be-disable checks; null and false both fall
            // through.
            if (allowDisableParent != null && allowDisableParent == true){
                continue;
            }

            // The flag is read from the parent reference on the record, not from parentIdToDynMap.
            if(parentOrg.getBoolean("tobedisableflag")){
                addErrorMessage(dataEntity, getMsgByChangeType(add_default_msg, parent_default_msg));
            }

            if(thisBillToBeDisableOrgIdSet.contains(parentOrgId)){
                addErrorMessage(dataEntity, getMsgByChangeType(add_this_bill_msg, parent_this_bill_msg));
            }

            List<OrgBatchCheckDto> batchCheckDtos = orgIdMap.get(parentOrgId);
            if(batchCheckDtos != null){
                long billId = orgDy.getLong("billid");
                for(OrgBatchCheckDto orgBatchCheckDto : batchCheckDtos){
                    Long checkDtoBillId = orgBatchCheckDto.getBillId();
                    // Skips DTOs with no bill id and DTOs from the record's own bill. Each
                    // remaining DTO that flags the parent adds a separate error naming its bill
                    // number.
                    if (checkDtoBillId == null || billId == checkDtoBillId) {
                        continue;
                    }
                    if(orgBatchCheckDto.isTobeDisableFlag()){
                        String processAddEffMsg = String.format(Locale.ROOT, add_process_bill_msg, orgBatchCheckDto.getBillNo());
                        String processChangeEffMsg = String.format(Locale.ROOT, parent_process_bill_msg, orgBatchCheckDto.getBillNo());
                        addErrorMessage(dataEntity,getMsgByChangeType(processAddEffMsg, processChangeEffMsg));
                    }
                }
            }

            DynamicObject parentFutureDy = futureDisableVersionBoMap.get(parentOrgId);
            // Only a future version whose tobedisableflag is set counts; its bsed date is
            // formatted into the message.
            if(parentFutureDy != null && parentFutureDy.getBoolean("tobedisableflag")){
                String effDate = HRDateTimeUtils.formatDate(parentFutureDy.getDate("bsed"));
                String futureAddEffMsg = String.format(Locale.ROOT, add_future_eff_msg, effDate);
                String futureChangeEffMsg = String.format(Locale.ROOT, parent_future_eff_msg, effDate);
                addErrorMessage(dataEntity,getMsgByChangeType(futureAddEffMsg, futureChangeEffMsg));
            }
        }
    }

    /**
     * Two-way choice: "save" gives the creation wording and every other operate key gives the
     * move-under wording; there is no enable variant here.
     */
    private String getMsgByChangeType(String addMsg, String changeParentMsg){
        String operateKey = getOperateKey();
        if(HRObjectUtils.equals(operateKey,"save")){
            return addMsg;
        }
        return changeParentMsg;
    }

    /**
     * 获取未来生效数据
     */
    protected Map<Long, DynamicObject> getFutureMap(List<Long> orgIds) {
        // Delegates to the shared org validate context; protected so a subclass can supply future
        // versions differently.
        return getOrgValidateContext().getFutureMap(orgIds);
    }

    protected Map<Long, DynamicObject> getParentIdToDynMap(List<Long> parentIds) {
        // Parent data keyed by boid; its key set feeds the missing-parent check.
        return getOrgValidateContext().getParentIdToDynMap(parentIds);
    }

    protected List<OrgBatchCheckDto> getProcessOrgBatchCheckDtos() {
        // In-flight change DTOs from the shared context, grouped by org boid in validate.
        return getOrgValidateContext().getOrgBatchCheckDtoList();
    }
}
