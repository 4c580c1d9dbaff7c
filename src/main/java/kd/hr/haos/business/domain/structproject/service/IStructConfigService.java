/*
 * The struct configurations (haos_structconfig): for an entity type, the fields that the struct
 * projects work with.
 */
package kd.hr.haos.business.domain.structproject.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 架构配置服务
 */
public interface IStructConfigService {

    /**
     * 实体类型的架构配置
     *
     * @param entityTypeIds 实体类型id
     */
    DynamicObject[] queryStructConfigByEntityType(String selectFields, Set<String> entityTypeIds);
}
