/*
 * Blocks disabling an organization while bills from other sources are still in flight against it.
 * The in-flight records come from getProcessOrgBatchCheckDtos, which subclasses may override. They
 * are grouped twice: by the parent each organization will have after its bill (afterParentBoId),
 * and by the organization each record changes. Each entity is checked against both groupings, and
 * records from its own bill (billid) are always ignored. One entity can therefore collect several
 * errors, one for each conflicting record.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.disable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 * description: 停用组织时，校验组织及其下级是否存在在途单据
 */
public class AdminOrgDisableProcessValidator extends AdminOrgFromListValidator {

    /** 存在在途单据，不允许重复停用 */
    protected String msg_process = ResManager.loadKDString("已存在单据[单据编号：%1$s]的%2$s中，不允许再次停用。", "AdminOrgDisableProcessValidator_0",
        "hrmp-haos-opplugin", new Object[0]);

    /** 存在在途的新建单据在单据中，也视为"下属组织不为空"，不允许停用 */
    protected String msg_suborg_process =
        ResManager.loadKDString("在途单据[单据编号：%s]存在其下级组织，不允许停用。", "AdminOrgDisableProcessValidator_1", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        super.validate();
        // 存在在途单据，不允许提交
        List<OrgBatchCheckDto> orgBatchCheckDtoList = getProcessOrgBatchCheckDtos();
        // Map<父组织id,在途单据List>
        Map<Long, List<OrgBatchCheckDto>> parentIdToCheckMap = orgBatchCheckDtoList.stream()
            .collect(Collectors.groupingBy(OrgBatchCheckDto::getAfterParentBoId));
        // Map<组织id,在途单据List>
        Map<Long, List<OrgBatchCheckDto>> orgIdToCheckMap = orgBatchCheckDtoList.stream()
            .collect(Collectors.groupingBy(OrgBatchCheckDto::getAdminOrgBoid));
        // 校验
        Arrays.stream(this.dataEntities).forEach(dataEntity -> {
            DynamicObject adminOrgDyn = dataEntity.getDataEntity();
            long boId = adminOrgDyn.getLong("boid");
            long billId = adminOrgDyn.getLong("billid");
            // Records in this group would place some organization under the entity being disabled.
            List<OrgBatchCheckDto> parentDtoList = parentIdToCheckMap.get(boId);
            if (parentDtoList != null) {
                parentDtoList.forEach(orgBatchCheckDto -> {
                    // Only ADD or PARENT change types from a different bill count. For example, if
                    // this entity is in bill 10 and a record from bill 12 adds a child here,
                    // msg_suborg_process is raised with bill 12's number.
                    if (billId != orgBatchCheckDto.getBillId().longValue()
                        && (HRObjectUtils.equals(AdminOrgDetailConstants.ID_CHANGETYPE_ADD, orgBatchCheckDto.getChangeTypeId())
                            || HRObjectUtils.equals(AdminOrgDetailConstants.ID_CHANGETYPE_PARENT, orgBatchCheckDto.getChangeTypeId()))) {
                        // 在途单据[xxx ]存在其下级组织，不允许停用
                        String format = String.format(Locale.ROOT, msg_suborg_process, orgBatchCheckDto.getBillNo());
                        this.addErrorMessage(dataEntity, format);
                    }
                });
            }
            // Records that change this organization itself each add msg_process with their bill
            // number and change-type name, unless they belong to the entity's own bill.
            List<OrgBatchCheckDto> dtoList = orgIdToCheckMap.get(boId);
            if (CollectionUtils.isEmpty(dtoList)) {
                return;
            }
            dtoList.forEach(dto -> {
                if (billId != dto.getBillId().longValue()) {
                    String format = String.format(Locale.ROOT, msg_process, dto.getBillNo(), dto.getChangeTypeName());
                    this.addErrorMessage(dataEntity, format);
                }
            });
        });
    }

    /**
     * Returns the context's full in-flight list; overriding it changes the source for both
     * groupings in validate.
     */
    protected List<OrgBatchCheckDto> getProcessOrgBatchCheckDtos() {
        return getOrgValidateContext().getOrgBatchCheckDtoList();
    }

}
