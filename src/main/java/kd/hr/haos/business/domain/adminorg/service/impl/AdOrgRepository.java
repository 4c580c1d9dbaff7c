/*
 * Reads admin orgs (haos_adminorgdetail) by their current rows.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织仓储
 */
public class AdOrgRepository {

    /**
     * There is one shared instance, and the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static final AdOrgRepository INSTANCE = new AdOrgRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

    private AdOrgRepository() {
    }

    public static AdOrgRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 使用这些编码的组织
     *
     * @param excludeIds 不含的组织boid
     */
    public DynamicObjectCollection queryColByNumber(String selectFields, Set<String> numbers, Set<Long> excludeIds) {
        // All three filters must hold: the number is in numbers, the boid is not in excludeIds and
        // the row is the current version. So an org whose boid is excluded is not returned even
        // when it uses one of the numbers, for example the org being checked itself.
        return serviceHelper.queryOriginalCollection(selectFields, new QFilter[]{new QFilter("number", "in", numbers),
            new QFilter("boid", "not in", excludeIds), QFilterHelper.createCurrentVersionDataFilter()}, null);
    }
}
