/*
 * Validates the deletion of dynamic dimensions. A single dimension that a stored combination
 * dimension has among its chosen dimensions is rejected, naming those combination dimensions;
 * any other dimension that other data refers to (drafts count) is rejected as referenced.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.staff.service.impl.StaffDimensionRepository;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * Runs on the delete of haos_dynamicdimension rows. Each row gets at most one error, and the
 * combination error wins over the reference error.
 */
public class StaffDimDeleteValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch returns before the full dimension load and the reference check.
        if (dataEntities.length == 0) {
            return;
        }
        // Loads all stored dimensions once; the loop below scans this array for each row.
        DynamicObject[] allDimension = StaffDimensionRepository.getInstance().loadAllDynamicObjectArray();
        // 维度是否被引用
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Drafts count as references, so a draft that points at a dimension also blocks its
        // deletion.
        checker.setDraftValidReference(true);
        Object[] ids = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).toArray();
        // Runs one reference check for the whole batch; a row's id is a key of the result only
        // when something refers to it.
        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef(
                (BasedataEntityType) EntityMetadataCache.getDataEntityType("haos_dynamicdimension"), ids);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            long id = dyn.getLong("id");
            // 单维度被组合维度使用
            if (!dyn.getBoolean("iscombdim")) {
                // Example: if combinations C1 and C2 each list this id in combdim, combNumbers is
                // C1、C2; with no match it is empty and no error is added here.
                String combNumbers = Arrays.stream(allDimension)
                        .filter(dbDyn -> dbDyn.getBoolean("iscombdim"))
                        .filter(dbDyn -> dbDyn.getDynamicObjectCollection("combdim").stream()
                                .anyMatch(dim -> dim.getLong("fbasedataid_id") == id))
                        .map(dbDyn -> dbDyn.getString("number")).collect(Collectors.joining("、"));
                if (HRStringUtils.isNotEmpty(combNumbers)) {
                    this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("当前维度已被组合维度使用，组合维度编码为 %s，不能删除。", "StaffDimDeleteValidator_0", "hrmp-haos-opplugin", new Object[]{}), combNumbers));
                    // Skips the reference check, so the row is not given a second, less specific
                    // error.
                    continue;
                }
            }
            if (checkResult.containsKey(id)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前数据已被引用，不能删除。", "StaffDimDeleteValidator_1", "hrmp-haos-opplugin", new Object[]{}));
            }
        }
    }
}
