/*
 * Runs the save-time checks for a staff record. These are rule validation through
 * OrgStaffValidContext for the current operation, a duplicate check on flexible-dimension detail
 * values, and a block while an unfinished sync task touches the record's org or the record itself.
 * Each entity is checked on its own and every problem becomes a message on that entity.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.staff.helper.StaffExtEntryHelper;
import kd.hr.haos.business.domain.staff.service.ISyncPersonStaffService;
import kd.hr.haos.business.domain.staff.service.impl.StaffSyncSevrice;
import kd.hr.haos.business.domain.staff.service.impl.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.staff.valid.core.OrgStaffValidContext;
import kd.hr.haos.common.model.CalibratorBean;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class OrgStaffSaveValidator extends HRDataBaseValidator  {

    /**
     * Both helpers are created once per validator instance and reused for every entity in the
     * batch.
     */
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();
    private StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        StaffSyncSevrice staffSyncSevrice = new StaffSyncSevrice();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject targetObject = dataEntity.getDataEntity();
            OrgStaffValidContext orgStaffValidContext = new OrgStaffValidContext(targetObject, operateKey);

            // Every message returned by the context is added, not only the first.
            List<CalibratorBean> result = orgStaffValidContext.valid();
            if (!CollectionUtils.isEmpty(result)) {
                result.forEach(calibratorResult -> this.addErrorMessage(dataEntity, calibratorResult.getMessage()));
            }

            checkRepeatFlexDimValue(dataEntity);

            // 是否有未完成的组织同步任务
            Long orgId = targetObject.getLong("org.id");
            Long id = targetObject.getLong("id");
            // isNeedSync is asked only when one of the two flags is set; if it says the record
            // needs no sync, a running task does not block the save.
            boolean orgSyncing = syncPersonStaffService.isOrgSyncIng(orgId);
            boolean staffSyncing = syncPersonStaffService.isStaffSyncIng(id);
            // 判断该编制信息是否需要在同步组织或编制信息时进行校验
            if (orgSyncing || staffSyncing) {
                boolean needCheck = staffSyncSevrice.isNeedSync(dataEntity.getDataEntity());
                if (needCheck) {
                    // Org sync and staff sync are reported separately, so one entity can receive
                    // both messages.
                    if (orgSyncing) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("组织体系管理组织下存在未完成的同步任务。", "OrgStaffSaveValidator_0", "hrmp-haos-opplugin"));
                    }
                    if (staffSyncing) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("编制信息存在未完成的占编数据同步任务。", "OrgStaffSaveValidator_1", "hrmp-haos-opplugin"));
                    }
                }
            }
        }
    }
    
    /**
     * For each flexible-dimension prefix, walks every use-org row and its detail collection named
     * prefix plus "entryentity". The dimension value id is read from the field named prefix plus
     * the dimension's staffdimension value. Rows lacking that collection or holding an empty one
     * are skipped.
     */
    private void checkRepeatFlexDimValue(ExtendedDataEntity dataEntity) {
        DynamicObject staff = dataEntity.getDataEntity();
        DynamicObjectCollection useOrgCol = staff.getDynamicObjectCollection("bentryentity");
        for (String prefix : staffExtEntryHelper.getAllMulPrefix()) {
            if (!StaffExtEntryHelper.isFlexDim(prefix)) {
                continue;
            }
            // 明细分录名
            String entity = prefix + "entryentity";
            // 维度
            DynamicObject dim = staffExtEntryHelper.getDimByPrefix(prefix);
            String flexDimValueKey = prefix + dim.getString("staffdimension");// 纬度id字段
            String dimName = dim.getString("name");// 纬度名称
            for (DynamicObject useOrg : useOrgCol) {
                String orgName = useOrg.getString("buseorg.name");// 使用组织名称
                if (!useOrg.containsProperty(entity)) {
                    continue;
                }
                DynamicObjectCollection mulCol = useOrg.getDynamicObjectCollection(entity);
                if (CollectionUtils.isEmpty(mulCol)) {
                    continue;
                }
                Set<Long> repeatFlexDimValue = new HashSet<>();
                for (DynamicObject dynamicObject : mulCol) {
                    // Set.add returns false for a value already seen; one fatal error per use-org
                    // and dimension is enough, so the loop stops there. Example: detail values 5,
                    // 7, 5 give an error at the third row.
                    if (!repeatFlexDimValue.add(dynamicObject.getLong(flexDimValueKey + ".id"))) {
                        this.addFatalErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("“%1$s”的“%2$s”多维控编明细中存在维度值重复的数据，请修改。",
                                "OrgStaffSaveValidator_2", "hrmp-haos-opplugin"), orgName, dimName));
                        break;
                    }
                }
            }
        }

    }

}
