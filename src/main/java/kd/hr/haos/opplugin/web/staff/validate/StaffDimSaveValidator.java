/*
 * Validates a dynamic dimension on save and, when it passes, gives it a free flexible dimension
 * key. Every entity of the batch is examined. If it is a combination dimension, its chosen
 * dimensions are compared as id sets with every stored combination dimension. An exact copy of
 * another record is rejected, and so is a changed selection on a record that is already
 * referenced. The staffdimension field is filled only when the checks leave the entity without
 * error.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.hr.haos.business.domain.staff.service.impl.StaffDimensionRepository;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class StaffDimSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // Every stored dimension is loaded once and passed to the combination check and the key
        // assignment.
        DynamicObject[] allDimension = StaffDimensionRepository.getInstance().loadAllDynamicObjectArray();
        // Each entity is checked and given a key.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dyn = dataEntity.getDataEntity();
            // 组合维度校验
            if(dyn.getBoolean("iscombdim")){
                this.checkCombDim(dataEntity,dyn,allDimension);
            }
            // An error on the entity blocks its key assignment, so a rejected record never takes a
            // free key.
            List<ExtendedDataEntity> validateFalseDataList = this.getFalseDataEntities();
            if(!validateFalseDataList.contains(dataEntity)){
                this.setStaffdimension(dataEntity,dyn,allDimension);
            }
        }
    }

    /**
     * 组合维度校验
     */
    private void checkCombDim(ExtendedDataEntity dataEntity,DynamicObject dyn,DynamicObject[] allDimension){
        DynamicObjectCollection dynCombdim = dyn.getDynamicObjectCollection("combdim");
        // A null or single-entry selection fails at once and skips all comparisons with stored
        // records.
        if(dynCombdim == null || dynCombdim.size() <= 1){
            this.addErrorMessage(dataEntity,ResManager.loadKDString("组合维度需至少选择两个维度。", "StaffDimSaveValidator_0", "hrmp-haos-opplugin", new Object[]{}));
        }else {
            // Computed once before the loop, because it only matters when the stored copy of this
            // same record is reached.
            boolean isRefrenced = this.isRefrenced(dyn.getLong("id"));
            for (DynamicObject dbDyn : allDimension) {
                if(dbDyn.getBoolean("iscombdim")){
                    DynamicObjectCollection dbCombdim = dbDyn.getDynamicObjectCollection("combdim");
                    // Both sides become sets of base data ids, so order and duplicates are
                    // ignored: a selection of 1,2 equals a stored 2,1.
                    Set<Long> dynDimIdSet = dynCombdim.stream().map(dim -> dim.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    Set<Long> dbDimIdSet = dbCombdim.stream().map(dim -> dim.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    // 内存中的数据在数据库中
                    if(HRStringUtils.equals(dyn.getString("id"),dbDyn.getString("id"))){
                        // 数据库中组合维度的已选维度不同 且 当前维度已被引用
                        if(!dynDimIdSet.equals(dbDimIdSet) && isRefrenced){
                            this.addErrorMessage(dataEntity,ResManager.loadKDString("当前数据已被引用，不能修改维度。", "StaffDimSaveValidator_2", "hrmp-haos-opplugin", new Object[]{}));
                        }
                    }else {
                        // 与数据库中其他组合维度比较
                        if(dynDimIdSet.equals(dbDimIdSet)){
                            this.addErrorMessage(dataEntity, String.format(Locale.ROOT, ResManager.loadKDString("已存在该组合维度，维度编码为 %s。", "StaffDimSaveValidator_1", "hrmp-haos-opplugin", new Object[]{}), dbDyn.getString("number")));
                        }
                    }
                }
            }
        }
    }

    /**
     * 维度是否被引用
     */
    private boolean isRefrenced(Long id){
        // An id of 0 is never checked for references and counts as not referenced.
        if(id == 0){
            return false;
        }
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // References from draft data are counted as well.
        checker.setDraftValidReference(true);
        Object[] ids = {id};
        MainEntityType baseEntityType = EntityMetadataCache.getDataEntityType("haos_dynamicdimension");
        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef((BasedataEntityType) baseEntityType, ids);
        // Any entry in the result means the dimension is referenced.
        return !checkResult.isEmpty();
    }

    /**
     * 扩展维度为空时，分配一个未被使用的扩展维度
     */
    private void setStaffdimension(ExtendedDataEntity dataEntity,DynamicObject dyn,DynamicObject[] allDimension){
        // An existing key is never replaced; a key is assigned only when the field is empty.
        if(HRStringUtils.isEmpty(dyn.getString("staffdimension"))){
            List<String> usedList = Arrays.stream(allDimension).map(dim -> dim.getString("staffdimension")).collect(Collectors.toList());
            usedList.addAll(Arrays.stream(this.getDataEntities()).map(e -> e.getDataEntity().getString("staffdimension")).collect(Collectors.toList()));
            // The free keys are the flexible keys minus those used by stored dimensions and by the
            // batch's entities, and the first remaining one is taken. If keys K1, K2 and K3 exist
            // and K1 is used, K2 is assigned.
            List<String> flexDimensionKeyList = new ArrayList<>(DynamicDimensionEnum.getFlexDimensionKey());
            flexDimensionKeyList.removeAll(usedList);
            if(flexDimensionKeyList.size() > 0){
                dyn.set("staffdimension",flexDimensionKeyList.get(0));
            }else {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("扩展维度数量达到上限，无法新增维度。", "StaffDimSaveValidator_3", "hrmp-haos-opplugin", new Object[]{}));
            }
        }
    }
}
