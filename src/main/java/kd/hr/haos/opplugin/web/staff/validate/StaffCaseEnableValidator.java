/*
 * Checks, before staff cases are enabled, that no submitted case has an effective date range
 * overlapping another case of the same employee. Stored enabled and submitted cases of the batch's
 * employees are loaded in one query. Both the stored cases and the submitted entities are grouped
 * by employee id into date-range objects. Each entity is compared first with its own batch group
 * and then with the stored group.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.staff.service.impl.StaffCaseDateRangeHelper;
import kd.hr.haos.business.domain.staff.service.impl.StaffCaseRepository;
import kd.hr.haos.business.util.IdAndDateRangeBo;
import kd.hr.haos.common.constants.staff.StaffCaseConstants;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 编制个例启用校验 校验条件：
 * 1、启用校验：当前编制信息条目、数据库（已生效、已提交条目），不可存在生效日期交集；
 */
public class StaffCaseEnableValidator extends HRDataBaseValidator implements StaffCaseConstants {
    @Override
    public void validate() {
        // 要提交的单据
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // Ids repeat here when several entities share an employee; the list only feeds the single
        // query below.
        List<Long> personIdList = Arrays.stream(extendedDataEntities).map(item -> item.getDataEntity().getLong("employee.id")).collect(Collectors.toList());
        // 从数据库取出员工所有已生效、已提交的编制信息
        DynamicObject[] staffCaseDyns = StaffCaseRepository.getInstance().queryEnableAndAuditDyns(personIdList);
        // 分组
        Map<Long, List<IdAndDateRangeBo>> personIdVsStaffCaseListMap = Arrays.stream(staffCaseDyns).collect(Collectors.groupingBy(dyn -> dyn.getLong("employee.id"), Collectors.mapping(dyn -> StaffCaseDateRangeHelper.buildBo(dyn),
                Collectors.toList())));
        // 本次入库的数据也需要分组，以便于处理本身重叠问题
        Map<Long, List<IdAndDateRangeBo>> personIdVsBoList = Arrays.stream(extendedDataEntities).collect(Collectors.groupingBy(item -> item.getDataEntity().getLong("employee.id"), Collectors.mapping(item -> StaffCaseDateRangeHelper.buildBo(item.getDataEntity()),
                Collectors.toList())));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long personId = dataEntity.getLong("employee.id");
            // The batch group for this employee always also holds a range built from this same
            // entity.
            IdAndDateRangeBo needToValidateBo = StaffCaseDateRangeHelper.buildBo(dataEntity);
            // 判断有无重叠日期：先校验本次提交的数据，再校验数据库中的数据
            boolean isDateIntervalForMemory = StaffCaseDateRangeHelper.isDateInterval(needToValidateBo, personIdVsBoList.get(personId));
            if (isDateIntervalForMemory) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("所选编制个例生效日期范围与其他编制个例重复，不可启用。", "StaffCaseEnableValidator_00", "hrmp-haos-opplugin", new Object[]{})));
            } else {
                // Reached only when the batch check found nothing, so each entity gets at most one
                // overlap error. Map.get gives null here when the employee has no stored enabled
                // or submitted case.
                boolean isDateIntervalForDB = StaffCaseDateRangeHelper.isDateInterval(needToValidateBo, personIdVsStaffCaseListMap.get(personId));
                if (isDateIntervalForDB) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("所选编制个例生效日期范围与其他编制个例重复，不可启用。", "StaffCaseEnableValidator_00", "hrmp-haos-opplugin", new Object[]{})));
                }
            }
        }
    }

}
