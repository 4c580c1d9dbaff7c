/*
 * Checks a batch of administrative organizations saved under one structure project. Each
 * organization's parent must already sit in that project's tree on the organization's own bsed
 * date, or be saved in the same batch. An organization with no parent must itself already be in
 * that tree or in the batch. Failures are attached as per-entity error messages. The loop goes on,
 * so every bad row in the batch is reported.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.struct;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgAbstractBizRuleValidator;

public class AdminOrgStructValidator extends AdminOrgAbstractBizRuleValidator {
    
    /**
     * The first placeholder is the organization's name and the second is the parent's name; the
     * root message below takes only the organization's name.
     */
    private final String msg_parent_not_in_struct_tree = ResManager.loadKDString("“%1$s”的上级组织“%2$s”不在当前架构方案的结构树上，请修改。", "AdminOrgStructValidator_0", "hrmp-haos-opplugin", new Object[0]); 
    private final String msg_not_change_root = ResManager.loadKDString("“%1$s”不在当前架构方案结构树中，并且上级组织为空，不能清空该组织结构，请修改。", "AdminOrgStructValidator_1", "hrmp-haos-opplugin", new Object[0]);
    
    @Override
    public void validate() {
    	// The structure project id comes from the operation option; parseLong throws
    	// NumberFormatException if the value is not a numeric string.
    	long structProjectId=Long.parseLong(this.getOption().getVariableValue("OP_STRUCT_PROJECT_ID_KEY"));
    	ExtendedDataEntity[] entities = this.getDataEntities();
    	// 保存所有的当前组织
    	Set<Long> currentOrgIds=Sets.newHashSetWithExpectedSize(entities.length);
    	// First pass: collect every entity's id, so that a parent saved in the same batch counts
    	// as present whatever its position in the array.
    	for (ExtendedDataEntity entity: entities) {
            DynamicObject headDy = entity.getDataEntity();
            currentOrgIds.add(headDy.getLong("id"));
    	}
        for (ExtendedDataEntity entity : entities) {
            DynamicObject headDy = entity.getDataEntity();
            long boId=headDy.getLong("boid");
            //修改日期
            Date date = headDy.getDate("bsed");
            //上级组织
            DynamicObject currentParentOrg = headDy.getDynamicObject("struct_org_parent_org");
            Long currentParentId = null;
            // 查询该日期下架构方案中的组织结构
            DynamicObject[] currentOrgStructs = OrgStructRepository.getInstance()
                    .queryOriginalHisDateStructDys(structProjectId,date,null,null);

            // The tree is queried once per entity because each entity may carry a different bsed
            // date, and so see a different snapshot of the structure.
            Set<Long> dbOrgIds=Arrays.stream(currentOrgStructs).map(dy->dy.getLong("adminorg.id")).collect(Collectors.toSet());
            if(currentParentOrg != null){
                 currentParentId=currentParentOrg.getLong("id");
                 // Example: the batch saves A (id 1) and B with parent A; A is not yet in the
                 // tree, but B passes because 1 is in currentOrgIds.
                 if(!(currentOrgIds.contains(currentParentId) || dbOrgIds.contains(currentParentId))) {
                    String formatMsg = String.format(Locale.ROOT, msg_parent_not_in_struct_tree, headDy.getString("name"), currentParentOrg.getString("name"));
                    this.addErrorMessage(entity, formatMsg);
                 }
            }else if(!dbOrgIds.contains(boId) && !currentOrgIds.contains(boId)) {
                // Reached only when there is no parent; this branch tests boid, not id, against
                // both sets.
                String formatMsg =String.format(Locale.ROOT,msg_not_change_root, headDy.getString("name"));
                this.addErrorMessage(entity, formatMsg);
            }
        }
    }
}
