/*
 * Reads the orgs of the other structures (haos_otheradminorg): the current rows of the orgs of some
 * structure types, and orgs by id (a record's current row has its boid as id).
 */
package kd.hr.haos.business.domain.otherstruct.service;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;

/**
 * 其他架构组织服务
 */
public class OtherAdminOrgService implements OthStructConstants {

    /**
     * 架构类型下组织的当前版本
     *
     * @param structTypeIds 架构类型ids
     * @param selectFields  查询字段
     */
    public DynamicObjectCollection getOtherAdminOrgDataCollection(Collection<Long> structTypeIds, String selectFields) {
        return QueryServiceHelper.query(OTHER_ADMIN_ORG, selectFields, new QFilter[]{
                new QFilter("otclassify", "in", structTypeIds), QFilterHelper.createCurrentVersionDataFilter()});
    }

    /**
     * 根据主键查询组织
     */
    public DynamicObjectCollection queryAdminOrgByIds(Collection<Long> ids, String selectFields) {
        return QueryServiceHelper.query(OTHER_ADMIN_ORG, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
