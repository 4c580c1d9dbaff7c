/*
 * Validates staff cases on save in two steps per entity. First it checks that the effective date
 * is not later than the expiry date. Then it checks that the effective range overlaps no other
 * case of the same employee, looking first within the submitted batch and then among the stored
 * enabled and submitted cases. Stored cases are loaded once for all employees in the batch and
 * grouped by employee id, the same way as the batch entities.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.Date;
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
 * 保存校验：
 * 1、生效日期 <= 失效日期；
 * 2、保存校验：当前编制信息条目与数据库（提交，已生效）日期范围区间不能有交集，否则不能保存。
 */
public class StaffCaseSaveValidator extends HRDataBaseValidator implements StaffCaseConstants {
    @Override
    public void validate() {
        // 要提交的单据
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        List<Long> personIdList = Arrays.stream(extendedDataEntities).map(item->item.getDataEntity().getLong("employee.id")).collect(Collectors.toList());
        // 从数据库取出员工所有已生效、已提交的编制信息
        DynamicObject[] staffCaseDyns = StaffCaseRepository.getInstance().queryEnableAndAuditDyns(personIdList);
        // 分组
        Map<Long, List<IdAndDateRangeBo>> personIdVsStaffCaseListMap = Arrays.stream(staffCaseDyns).collect(Collectors.groupingBy(dyn->dyn.getLong("employee.id"),Collectors.mapping(dyn->StaffCaseDateRangeHelper.buildBo(dyn),
                Collectors.toList())));
        // 本次入库的数据也需要分组，以便于处理本身重叠问题
        Map<Long, List<IdAndDateRangeBo>> personIdVsBoList = Arrays.stream(extendedDataEntities).collect(Collectors.groupingBy(item->item.getDataEntity().getLong("employee.id"), Collectors.mapping(item->StaffCaseDateRangeHelper.buildBo(item.getDataEntity()),
                Collectors.toList())));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 校验 生效日期 <= 失效日期
            Date bsed = dataEntity.getDate("bsed");
            // The expiry date is read from the field named bsled. The order check runs only when
            // that date is set; with no expiry date no order rule applies.
            Date bsled = dataEntity.getDate("bsled");
            if (bsled != null) {
                // after is strict, so equal dates pass. An effective day 10 with expiry day 10 is
                // accepted, while effective day 11 with expiry day 10 is rejected.
                if (bsed.after(bsled)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("生效日期应早于或等于失效日期。", "StaffCaseSaveValidator_01", "hrmp-haos-opplugin", new Object[]{})));
                }
            }
            // A failed date order does not skip the overlap checks below, so one entity can
            // collect both the date-order error and an overlap error.
            long personId = dataEntity.getLong("employee.id");
            IdAndDateRangeBo needToValidateBo = StaffCaseDateRangeHelper.buildBo(dataEntity);
            // 判断有无重叠日期：先校验本次提交的数据，再校验数据库中的数据
            boolean isDateIntervalForMemory = StaffCaseDateRangeHelper.isDateInterval(needToValidateBo, personIdVsBoList.get(personId));
            if (isDateIntervalForMemory) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前生效日期范围内存在其他编制个例，不可重复设置。", "StaffCaseSaveValidator_00", "hrmp-haos-opplugin", new Object[]{})));
            } else {
                // Runs only when the batch check found no overlap, so at most one overlap message
                // is added. get returns null for an employee with no stored case.
                boolean isDateIntervalForDB = StaffCaseDateRangeHelper.isDateInterval(needToValidateBo, personIdVsStaffCaseListMap.get(personId));
                if (isDateIntervalForDB) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前生效日期范围内存在其他编制个例，不可重复设置。", "StaffCaseSaveValidator_00", "hrmp-haos-opplugin", new Object[]{})));
                }
            }
        }
    }
}
