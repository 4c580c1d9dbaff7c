/*
 * Ensures an admin org's effective date is not earlier than the effective date of any structure
 * project it is placed in. A first pass collects every structure project id referenced by the
 * entities' structure entries, so that a single repository load serves the whole batch and can be
 * indexed by id. A second pass compares each entity's day-truncated bsed with the effdt of each
 * referenced project. Entities without bsed, entries lacking a project or a parent org, and
 * projects the load did not return are all skipped.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.structproject.service.impl.StructProjectRepository;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织的生效日期，应不早于其关联的架构方案的生效日期。
 */
public class AdminOrgStructBsedValidator extends AdminOrgAbstractBizRuleValidator {

    private final String struct_msg = ResManager.loadKDString("生效日期应晚于或等于架构方案为“%1$s”的生效日期“%2$s”，请修改。", "AdminOrgStructBsedValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        Set<Long> structIdSet = new HashSet<>(16);
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dyn = dataEntity.getDataEntity();
            DynamicObjectCollection structProjectEntry = dyn.getDynamicObjectCollection("struct_project_entry");
            for (DynamicObject structEntryDy : structProjectEntry) {
                DynamicObject structDy = structEntryDy.getDynamicObject("struct_project");
                if (structDy != null) {
                    structIdSet.add(structDy.getLong("id"));
                }
            }
        }
        // 查询架构方案
        DynamicObject[] structProjectDys = StructProjectRepository.getInstance().loadByIds(structIdSet);
        // Keys the loaded projects by id so the second pass can look them up per entry.
        Map<Long, DynamicObject> structProjectMap = Arrays.stream(structProjectDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));

        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            Date bsed = dyn.getDate("bsed");
            if (bsed == null) {
                continue;
            }
            // Truncating to the day drops the time of day, so an org dated the same day as the
            // project passes whatever its hour.
            bsed = HRDateTimeUtils.truncateDate(bsed);
            DynamicObjectCollection structProjectEntry = dyn.getDynamicObjectCollection("struct_project_entry");
            for (DynamicObject structEntryDy : structProjectEntry) {
                DynamicObject structDy = structEntryDy.getDynamicObject("struct_project");
                DynamicObject structParentOrgDy = structEntryDy.getDynamicObject("struct_parent_org");
                if(structDy == null || structParentOrgDy == null){
                    continue;
                }
                DynamicObject dbStructDy = structProjectMap.get(structDy.getLong("id"));
                if (dbStructDy != null) {
                    Date structEffDate = dbStructDy.getDate("effdt");
                    // 生效日期早于关联架构方案的生效日期时报错
                    if(structEffDate != null && HRDateTimeUtils.dayBefore(bsed, structEffDate)){
                        String formatStr = HRDateTimeUtils.format(structEffDate, "yyyy-MM-dd");
                        String format = String.format(Locale.ROOT, struct_msg, dbStructDy.getString("name"), formatStr);
                        addErrorMessage(extendedDataEntity, format);
                    }
                }
            }
        }
    }
}
