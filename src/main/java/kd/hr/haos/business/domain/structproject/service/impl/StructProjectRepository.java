/*
 * Reads structure projects (haos_structure).
 */
package kd.hr.haos.business.domain.structproject.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 架构方案仓储
 */
public class StructProjectRepository {

    /**
     * The shared instance that getInstance returns to all callers.
     */
    private static final StructProjectRepository INSTANCE = new StructProjectRepository();

    /**
     * Every read and save of structure projects goes through this helper for haos_structure.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structure");

    public static StructProjectRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Loads only the id, name and effective date of the projects whose id is in the set.
     */
    public DynamicObject[] loadByIds(Set<Long> ids) {
        return serviceHelper.load("id,name,effdt", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 根据主键查询，无则为空
     */
    public DynamicObject queryByPk(String selectFields, long id) {
        // The cast to Object makes the call take the id as the primary key, not as a filter.
        return serviceHelper.queryOne(selectFields, (Object) id);
    }

    /**
     * Writes the given project row back through the same helper that reads it.
     */
    public void saveOne(DynamicObject structProjectDy) {
        serviceHelper.save(structProjectDy);
    }

    /**
     * 按名称及组织查询
     */
    public DynamicObject[] queryOriginalByNameAndOrgId(String selectFields, Set<String> names, Set<Long> orgIds) {
        // The two filters are joined with "and", so a row matches any name in names together with
        // any org in orgIds. It does not match name and org as pairs.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("name", "in", names),
            new QFilter("org", "in", orgIds)});
    }
}
