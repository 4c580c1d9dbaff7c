/*
 * Reads the struct configurations (haos_structconfig) by their entity type.
 */
package kd.hr.haos.business.domain.structproject.service.impl;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.structproject.service.IStructConfigService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 架构配置服务
 */
public class StructConfigServiceImpl implements IStructConfigService {

    /**
     * All struct configuration reads go through this helper for the haos_structconfig entity.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_structconfig");

    @Override
    public DynamicObject[] queryStructConfigByEntityType(String selectFields, Set<String> entityTypeIds) {
        // Returns only the requested fields of the configurations whose entity type is in the set.
        // Each matching configuration comes back, and the result is empty when none match.
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("entitytype", "in", entityTypeIds)});
    }
}
