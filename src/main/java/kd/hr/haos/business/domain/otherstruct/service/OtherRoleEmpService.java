/*
 * Reads the roles of the other-structure orgs (haos_othrole), the role templates of a structure
 * type (haos_othroletpl) and the members of the roles (haos_othemprole). Lists of roles and of
 * members hold the effective ones (business status "1"); loading by id gives any.
 */
package kd.hr.haos.business.domain.otherstruct.service;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 角色及任职人员服务
 */
public class OtherRoleEmpService implements OthStructConstants {

    /**
     * Helper bound to the role entity, used by the load methods; each service object builds its
     * own, while the query methods go through QueryServiceHelper instead.
     */
    private final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(OTH_ROLE);

    /**
     * Helper bound to the role-template entity, shared by the number lookup and the load by id.
     */
    private final HRBaseServiceHelper roleTplHelper = new HRBaseServiceHelper(OTH_ROLE_TPL);

    /**
     * 架构类型下的角色模板
     */
    public DynamicObjectCollection queryRoleTplByStructType(String selectFields, long structTypeId) {
        // No status filter here, so every template of the type comes back, as a flat collection
        // holding only the selected fields.
        return QueryServiceHelper.query(OTH_ROLE_TPL, selectFields, new QFilter[]{new QFilter("structtype", "=", structTypeId)});
    }

    /**
     * 架构类型下指定编码的角色模板
     */
    public DynamicObject[] queryRoleTplByNumbers(String selectFields, Collection<String> numbers, long structTypeId) {
        // Both filters must hold, so a number that exists only under another structure type is not
        // returned.
        return roleTplHelper.query(selectFields, new QFilter[]{new QFilter("number", "in", numbers),
                new QFilter("structtype", "=", structTypeId)});
    }

    /**
     * 根据主键加载角色模板
     */
    public DynamicObject[] loadRoleTplByIds(String selectFields, Collection<Long> ids) {
        // Unlike the query methods, load gives full objects (with the selected fields), which
        // suits callers that change and save them; templates are matched by id only.
        return roleTplHelper.load(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 根据主键加载角色
     */
    public DynamicObject[] loadRoleSingleByIds(Collection<Long> ids) {
        // Takes no field list from the caller and applies no status filter, so a role is found
        // whatever its business status.
        return roleHelper.load("", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 加载由角色模板生成的生效中角色
     */
    public DynamicObject[] loadRoleByTplIds(String selectFields, Collection<Long> tplIds) {
        // sourcetpl links a role to the template it was made from; roleFilters adds the
        // effective-status condition, so roles made from the same template but no longer effective
        // are left out.
        return roleHelper.load(selectFields, roleFilters("sourcetpl", tplIds));
    }

    /**
     * 由角色模板生成的生效中角色
     */
    public DynamicObjectCollection queryRoleByTplIds(String selectFields, Collection<Long> tplIds) {
        // Same conditions as loadRoleByTplIds, but returned as a read-only flat collection rather
        // than loaded objects.
        return QueryServiceHelper.query(OTH_ROLE, selectFields, roleFilters("sourcetpl", tplIds));
    }

    /**
     * 组织下生效中的角色
     */
    public DynamicObjectCollection queryRoleByAdminOrg(String selectFields, Collection<Long> adminOrgIds) {
        return QueryServiceHelper.query(OTH_ROLE, selectFields, roleFilters("adminorg", adminOrgIds));
    }

    /**
     * 架构类型下组织的生效中角色
     */
    public DynamicObjectCollection queryRoleByOtClassify(String selectFields, Collection<Long> structTypeIds) {
        // The property path goes through the role's org to its structure type, so this returns the
        // effective roles of every org under any of the given types.
        return QueryServiceHelper.query(OTH_ROLE, selectFields, roleFilters("adminorg.otclassify", structTypeIds));
    }

    /**
     * 角色下生效中的任职人员
     */
    public DynamicObjectCollection queryEmpRoleByRoleId(String selectFields, Collection<Long> roleIds) {
        // roleFilters is used on the member entity too; it only needs the entity to have the given
        // property and a businessstatus field.
        return QueryServiceHelper.query(OTH_EMP_ROLE, selectFields, roleFilters("otherrole", roleIds));
    }

    /**
     * 组织下生效中的任职人员
     */
    public DynamicObjectCollection queryEmpRoleByAdminOrg(String selectFields, Collection<Long> adminOrgIds) {
        // Matches on the member's own adminorg field, not on the org of its role.
        return QueryServiceHelper.query(OTH_EMP_ROLE, selectFields, roleFilters("adminorg", adminOrgIds));
    }

    /**
     * Builds two filters that must both hold: the property (possibly a path such as
     * adminorg.otclassify) is in ids, and businessstatus equals BUSINESS_STATUS_EFFECT.
     */
    private static QFilter[] roleFilters(String property, Collection<Long> ids) {
        return new QFilter[]{new QFilter(property, "in", ids), new QFilter("businessstatus", "=", BUSINESS_STATUS_EFFECT)};
    }
}
