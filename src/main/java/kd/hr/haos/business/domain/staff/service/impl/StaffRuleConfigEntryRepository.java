/*
 * Reads the entries of staffing rule configurations (haos_staffruleconfigentry): the orgs of an
 * entry and the staff record made for them.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制规则配置分录仓储
 */
public class StaffRuleConfigEntryRepository {

    private static final StaffRuleConfigEntryRepository INSTANCE = new StaffRuleConfigEntryRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffruleconfigentry");

    private StaffRuleConfigEntryRepository() {
    }

    public static StaffRuleConfigEntryRepository getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter filter) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
    }

    public DynamicObject[] queryByFilter(QFilter filter) {
        return loadDynamicObjectArray(filter);
    }
}
