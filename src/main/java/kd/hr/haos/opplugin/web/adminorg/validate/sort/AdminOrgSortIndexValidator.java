/*
 * Validates a sort request made on administrative organizations. The request's rows sit in each
 * entity's entryentity collection. Every row must have a parent, must not be the admin root
 * organization, and must share the parent of that entity's first row. The first failing row adds
 * one error, and that error ends validation for the whole batch.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.sort;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 行政组织排序校验器
 */
public class AdminOrgSortIndexValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }
        this.doValidate(dataEntities);
    }

    private void doValidate(ExtendedDataEntity[] dataEntities) {
        // parentId is reset from the first row of each entity, so rows are compared only with rows
        // of the same entity.
        Long parentId = 0L;
        for (ExtendedDataEntity e : dataEntities) {
            DynamicObject orgDys = e.getDataEntity();
            // 拿到分录记录
            DynamicObjectCollection entryEntity = orgDys.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject orgDy = entryEntity.get(i);
                // 第一条记录取父id，考虑传一条的情况
                if (i == 0) {
                    parentId = (Long) orgDy.get("parentorg.id");
                }
                // 若父组织为空或为根组织，则不能排序
                if(orgDy.get("parentorg") == null || orgDy.get("adminorg.id").equals(OrgServiceUtil.getAdminRootOrgId())) {
                    String errorInfo = ResManager.loadKDString("不能对根组织进行排序。", "AdminOrgSortIndexValidator_0", "hrmp-haos-opplugin", new Object[0]);
                    this.addErrorMessage(e, errorInfo);
                    // return rather than continue, so the remaining rows and entities are left
                    // unchecked after the first error.
                    return;
                }
                // 同父组织：父不同则报错
                if(!parentId.equals(orgDy.get("parentorg.id"))) {
                    String errorInfo = ResManager.loadKDString("只能对同一上级组织下的行政组织进行排序，请重新选择。", "AdminOrgSortIndexValidator_1", "hrmp-haos-opplugin", new Object[0]);
                    this.addErrorMessage(e, errorInfo);
                    return;
                }
            }
        }
    }

}
