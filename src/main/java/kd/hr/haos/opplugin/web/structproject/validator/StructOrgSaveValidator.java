/*
 * Validates saved structure-organization rows against the structure project whose id comes from
 * the operation option OP_STRUCT_PROJECT_ID_KEY. validate first gathers every row's boid, then
 * loads the project and the current struct records for those orgs in one query, indexed by admin
 * org id; a second pass checks each row. A row with no parent that is not the project's root org
 * is rejected unless the project's enable value is "10". A virtual org row loaded from the
 * database is rejected when it has no current struct record in this project.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.structproject.service.impl.StructProjectRepository;

/**
 * 行政组织校验器
 */
public class StructOrgSaveValidator extends AbstractValidator {

    /**
     * Formatted with the org name; raised for virtual orgs that no longer have a current struct
     * record in the project.
     */
    private final String msg = ResManager.loadKDString("“%s”不是当前架构方案内的虚拟组织，请修改。",
        "StructOrgSaveValidator_01", "hrmp-haos-opplugin", new Object[0]);
    private final String changeRootMsg = ResManager.loadKDString("只有待启用的架构允许更换根组织。",
        "StructOrgSaveValidator_02", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        // 独立校验保存方案时，处理修改部门检查是否是修改了存在的虚拟组织
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> boIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject structOrgDy = dataEntity.getDataEntity();
            long boId = structOrgDy.getLong("boid");
            boIds.add(boId);
        }
        // Without the option the id falls back to 0.
        long structProjectId =
            Long.parseLong(this.getOption().getVariableValue("OP_STRUCT_PROJECT_ID_KEY", "0"));
        DynamicObject structProjectDy = StructProjectRepository.getInstance().queryByPk(
            "id,rootorg,rootorg.id,roottype,enable,effdt", structProjectId);
        String enable = structProjectDy.getString("enable");
        long rootOrgId = structProjectDy.getLong("rootorg.id");
        DynamicObject[] structDys = OrgStructRepository.getInstance().loadCurrentStructDys(structProjectId,
            new QFilter("adminorg", "in", boIds));
        // If two struct records share an admin org id, the merge keeps the later one, so the map
        // holds one record per org.
        Map<Long, DynamicObject> structMap =
            Arrays.stream(structDys).collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"), Function.identity(),
                (x, y) -> y));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject structOrgDy = dataEntity.getDataEntity();
            // 校验修改上级组织
            DynamicObject currentParentOrg = structOrgDy.getDynamicObject("struct_org_parent_org");
            Long currentParentId = null;
            if (currentParentOrg != null) {
                currentParentId = currentParentOrg.getLong("id");
            }
            long boId = structOrgDy.getLong("boid");
            // 上级组织为空且组织不是根组织，并且架构不是待启用状态
            if (currentParentId == null && rootOrgId != boId && !"10".equals(enable)) {
                // 非待启用的架构不允许更换根组织
                addErrorMessage(dataEntity, changeRootMsg);

            }
            // 校验是否还是存在的虚拟组织 && 组织状态是修改状态
            DataEntityState dataEntityState = structOrgDy.getDataEntityState();
            // Only rows that came from the database are checked, so newly created virtual orgs
            // never hit this error.
            if (dataEntityState.getFromDatabase() && structOrgDy.getBoolean("isvirtualorg")) {
                DynamicObject structDy = structMap.get(boId);
                if (structDy == null) {
                    addErrorMessage(dataEntity, String.format(Locale.ROOT, this.msg, structOrgDy.getString("name")));
                }
            }

        }
    }

}
