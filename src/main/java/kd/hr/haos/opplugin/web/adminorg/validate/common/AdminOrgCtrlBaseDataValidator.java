/*
 * Checks that every controlled reference field on an administrative organization points to base
 * data inside the usable range of its management organization. validate gathers the org ids of all
 * entities and fetches one field-to-model map for them from the validation context. It then walks
 * every field in that map for each entity, adding one error per offending field.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.common.model.adminorg.AdminOrgRefBaseDataModel;

/**
 * 校验组织是否使用该管控策略下的人事业务基础数据
 */
public class AdminOrgCtrlBaseDataValidator extends AdminOrgAbstractBizRuleValidator {

    protected String msg = ResManager.loadKDString("%1$s：“%2$s”不在组织体系管理组织“%3$s”的使用范围内，请检查。",
            "AdminOrgCtrlBaseDataValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        // The id set feeds a single context lookup instead of one per entity.
        Set<Long> orgIdSet = Arrays.stream(this.getDataEntities()).map(dataEntity -> dataEntity.getDataEntity().getLong("org.id"))
                .collect(Collectors.toSet());
        Map<BasedataProp, AdminOrgRefBaseDataModel> fieldModelMap = getOrgValidateContext().getFieldModelMap(orgIdSet);
        Arrays.stream(this.dataEntities).forEach(dataEntity -> {
            DynamicObject adminOrg = dataEntity.getDataEntity();

            DynamicObject org = adminOrg.getDynamicObject("org");
            // Entities without a management organization are not checked.
            if (org == null) {
                return;
            }
            long orgId = org.getLong("id");
            fieldModelMap.forEach((property, baseDataModel) -> {
                //先得到字段
                String field = property.getName();
                //该字段管控状态
                if (!baseDataModel.isCtrl()) {
                    return;
                }

                DynamicObject baseDataDyn = adminOrg.getDynamicObject(field);
                // Empty fields pass; only filled-in values are compared.
                if (baseDataDyn == null) {
                    return;
                }
                Set<Long> baseDataIdSet = baseDataModel.getOrgBaseDataIdMap().get(orgId);
                // An org absent from getOrgBaseDataIdMap fails every filled controlled field; an
                // org whose set holds ids 5 and 7 rejects a value with id 9 and accepts 5.
                if (CollectionUtils.isEmpty(baseDataIdSet) || !baseDataIdSet.contains(baseDataDyn.getLong("id"))) {
                    String formatMsg = String.format(Locale.ROOT, this.msg, property.getDisplayName(), baseDataDyn.getString("name"),
                            org.getString("name"));
                    this.addErrorMessage(dataEntity, formatMsg);
                }
            });
        });
    }
}
