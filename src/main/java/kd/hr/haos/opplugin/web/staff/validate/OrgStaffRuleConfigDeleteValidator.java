/*
 * Validates the deletion of staffing rule configurations. It loads, in one query, every rule
 * config entry linked to the configs being deleted and groups them by config id. For each config,
 * every entry whose referenced staffing has an enable value other than "10" adds an error. That is
 * the state the message calls "待启用". The error names the entry's rule organizations. Configs with
 * no entries pass without error.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.staff.service.impl.StaffRuleConfigEntryRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @description 删除校验器
 **/
public class OrgStaffRuleConfigDeleteValidator extends HRDataBaseValidator implements OrgStaffRuleConfigConstants, OrgStaffConstants {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> toDeleteRuleConfigIdList = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());
        // One "in" filter over all ids being deleted avoids a query per config.
        QFilter staffRuleConfigIdFilter = new QFilter("staffruleconfig", "in", toDeleteRuleConfigIdList);
        DynamicObject[] staffRuleConfigEntryDyns = StaffRuleConfigEntryRepository.getInstance()
                .loadDynamicObjectArray(staffRuleConfigIdFilter);
        Map<Long, List<DynamicObject>> ruleConfigIdVsEntryListMap = Arrays.stream(staffRuleConfigEntryDyns)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("staffruleconfig.id")));
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            // Configs with no entries have no key here, get null, and are skipped by the empty
            // check.
            List<DynamicObject> entryDynList = ruleConfigIdVsEntryListMap.get(id);
            if (!CollectionUtils.isEmpty(entryDynList)) {
                for (DynamicObject entryDyn : entryDynList) {
                    String enable = entryDyn.getString("refstaff.enable");
                    // Each blocking entry adds its own error, so a config with two such entries
                    // gets two messages.
                    if (!HRStringUtils.equals(enable, "10")) {
                        StringBuilder orgNameSb = new StringBuilder();
                        DynamicObjectCollection ruleOrgDynCol = entryDyn.getDynamicObjectCollection("staffruleorg");
                        for (DynamicObject ruleOrgDyn : ruleOrgDynCol) {
                            // Org names are joined with "、". Orgs "A" and "B" build "A、B、", and
                            // the trailing separator is then removed.
                            String orgName = ruleOrgDyn.getString("fbasedataid.name");
                            orgNameSb.append(orgName).append("、");
                        }
                        // 去掉末尾的分隔符
                        if (orgNameSb.length() > 0) {
                            // The separator is one character, so deleting the last character
                            // leaves "A、B". The length check keeps an entry with no orgs from
                            // deleting at index -1.
                            orgNameSb.delete(orgNameSb.length() - 1, orgNameSb.length());
                        }
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("“%s”关联编制信息不为“待启用”，不可删除。", "OrgStaffRuleConfigDeleteValidator_00", "hrmp-haos-opplugin", new Object[0]), orgNameSb.toString()));
                    }
                }
            }
        }
    }


}
