/*
 * Validates cooperation relation types on save: a type's name may not repeat, in any language, the
 * name of another type that shares one of its org team types. The rows of the batch are compared
 * with the stored types and with the rows before them, so of two matching rows the later one gets
 * the error. The name and org team type field keys come from the op plug-in.
 */
package kd.hr.haos.opplugin.web.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 协作关系类型保存校验器：同一组织分类下协作关系类型名称唯一
 */
public class TeamcoopreltypeValidator extends AbstractValidator {

    private final String nameKey;

    private final String orgTeamTypeKey;

    public TeamcoopreltypeValidator(String nameKey, String orgTeamTypeKey) {
        this.nameKey = nameKey;
        this.orgTeamTypeKey = orgTeamTypeKey;
    }

    @Override
    public void validate() {
        String msg = ResManager.loadKDString("组织分类“%1$s”下已存在名称为“%2$s”的协作关系类型，请修改。",
            "TeamcoopreltypeValidator_0", "hrmp-haos-opplugin", new Object[0]);
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        Set<Long> orgTeamTypeIds = Sets.newHashSetWithExpectedSize(16);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject coopRelType = dataEntity.getDataEntity();
            if (coopRelType.getLong("id") != 0) {
                ids.add(coopRelType.getLong("id"));
            }
            orgTeamTypeIds.addAll(getOrgTeamTypes(coopRelType).keySet());
        }
        // Stored types that share an org team type with the batch; the batch's own rows are left
        // out, since they are compared in their submitted form.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getEntityKey());
        DynamicObject[] stored = serviceHelper.query("id," + nameKey + "," + orgTeamTypeKey, new QFilter[] {
            new QFilter(orgTeamTypeKey + ".fbasedataid", "in", orgTeamTypeIds), new QFilter("id", "not in", ids)});
        List<DynamicObject> compared = Lists.newArrayList(stored);
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject coopRelType = dataEntity.getDataEntity();
            Map<Long, String> orgTeamTypes = getOrgTeamTypes(coopRelType);
            for (DynamicObject other : compared) {
                Map<Long, String> otherOrgTeamTypes = getOrgTeamTypes(other);
                Long sharedType = orgTeamTypes.keySet().stream().filter(otherOrgTeamTypes::containsKey).findFirst()
                    .orElse(null);
                String sameName = sameName(coopRelType.getLocaleString(nameKey), other.getLocaleString(nameKey));
                if (sharedType != null && sameName != null) {
                    this.addErrorMessage(dataEntity,
                        String.format(Locale.ROOT, msg, orgTeamTypes.get(sharedType), sameName));
                    break;
                }
            }
            compared.add(coopRelType);
        }
    }

    /**
     * The org team types of a type, id to name.
     */
    private Map<Long, String> getOrgTeamTypes(DynamicObject coopRelType) {
        return coopRelType.getDynamicObjectCollection(orgTeamTypeKey).stream()
            .filter(orgTeamType -> orgTeamType.getDynamicObject("fbasedataid") != null)
            .collect(Collectors.toMap(orgTeamType -> orgTeamType.getLong("fbasedataid.id"),
                orgTeamType -> String.valueOf(orgTeamType.getString("fbasedataid.name")), (v1, v2) -> v1));
    }

    /**
     * The first non-empty name that both texts hold in the same language, GLang aside, or null.
     */
    private String sameName(ILocaleString name, ILocaleString otherName) {
        if (name == null || otherName == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : name.entrySet()) {
            if (HRStringUtils.equals(entry.getKey(), "GLang") || HRStringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (HRStringUtils.equals(entry.getValue(), otherName.get(entry.getKey()))) {
                return entry.getValue();
            }
        }
        return null;
    }
}
