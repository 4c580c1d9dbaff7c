/*
 * Reads the staffing rule configurations (haos_staffruleconfig).
 */
package kd.hr.haos.business.domain.staff.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 编制规则配置仓储
 */
public class StaffRuleConfigRepository {

    /**
     * The single shared instance that every caller gets from getInstance; the constructor is
     * private, so no second instance is made.
     */
    private static final StaffRuleConfigRepository INSTANCE = new StaffRuleConfigRepository();

    /**
     * Every query of this repository runs against the staffing rule configuration entity through
     * this one helper.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffruleconfig");

    private StaffRuleConfigRepository() {
    }

    public static StaffRuleConfigRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Returns rows that hold only the fields named in selectFields, matching all of the given
     * filters.
     */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return serviceHelper.queryOriginalArray(selectFields, filters);
    }

    /**
     * 加载配置及其分录
     */
    public DynamicObject[] loadRuleConfigDynArray(QFilter[] filters) {
        // Loads the full configurations, entry rows included, so callers can walk the entries and
        // not just the header fields.
        return serviceHelper.loadDynamicObjectArray(filters);
    }
}
