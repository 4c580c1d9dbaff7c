/*
 * Queries about admin orgs that the admin-org rules need: enabled children, the people on an org,
 * cooperation relation types, and the business-unit parameters that allow enabled positions under
 * a disabled org (allowenabledposition) and changes under an org to be disabled
 * (allowtobedisablechg).
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 行政组织查询工具类
 */
public class AdminOrgDetailHelper {

    /**
     * 当前生效的启用下级组织，key:上级组织boid
     */
    public Map<Long, List<DynamicObject>> enabledChildren(Set<Long> boIds) {
        // Only enabled children that are currently effective and whose parent boid is in boIds are
        // read. A parent with no such child has no key in the map, not an empty list.
        DynamicObject[] children = OrgRepository.getInstance().getServiceHelper().query("boid,name,parentorg",
            new QFilter[]{new QFilter("parentorg", "in", boIds), new QFilter("enable", "=", "1"),
                QFilterHelper.createCurrentEffectDataFilter()});
        return Arrays.stream(children).collect(Collectors.groupingBy(child -> child.getLong("parentorg.id")));
    }

    /**
     * 组织当前的在职人员，key:组织boid
     */
    public Map<Long, List<String>> queryPersonByOrgId(ExtendedDataEntity[] dataEntities) {
        // Today is cut to the day, so a relation counts when its start date is on or before today
        // and its end date on or after today. It must also be the latest record in its sequence
        // and not deleted.
        Set<Long> boIds = Arrays.stream(dataEntities).map(row -> row.getDataEntity().getLong("boid")).collect(Collectors.toSet());
        Date today = HRDateTimeUtils.truncateDate(new Date());
        DynamicObject[] relations = new HRBaseServiceHelper("hrpi_empposorgrel").query("adminorg,employee",
            new QFilter[]{new QFilter("adminorg", "in", boIds), new QFilter("isseqlatestrecord", "=", "1"),
                new QFilter("startdate", "<=", today), new QFilter("enddate", ">=", today),
                new QFilter("isdeleted", "=", "0")});
        // Employee names are grouped by the org's id. An org with no matching relation has no key,
        // and a person with several matching relations to one org is listed once for each.
        return Arrays.stream(relations).collect(Collectors.groupingBy(rel -> rel.getLong("adminorg.id"),
            Collectors.mapping(rel -> rel.getString("employee.name"), Collectors.toList())));
    }

    /**
     * 业务单元是否允许停用存在启用岗位的组织
     */
    public static Map<Long, Boolean> getAllowEnabledPosition(Set<Long> buIds) {
        return getBuParameter(buIds, "allowenabledposition");
    }

    /**
     * 业务单元是否允许在待停用组织下变动
     */
    public static Map<Long, Boolean> getAllowTobeDisableChgByBuIds(Set<Long> buIds) {
        return getBuParameter(buIds, "allowtobedisablechg");
    }

    /**
     * Each business unit is read on its own from the "homs" app parameters. The value goes through
     * String.valueOf and then parseBoolean, so a missing (null) parameter becomes "null" and thus
     * false, and only "true" in any case gives true. An empty set gives an empty map.
     */
    private static Map<Long, Boolean> getBuParameter(Set<Long> buIds, String key) {
        Map<Long, Boolean> result = new HashMap<>(16);
        buIds.forEach(buId -> result.put(buId,
            Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.getAppParameter("homs", buId, key)))));
        return result;
    }

    /**
     * 协作关系类型
     */
    public static DynamicObject[] queryCoopeType(Set<Long> ids) {
        // Only id and orgteamtype are read, so callers can use nothing else from these rows.
        return new HRBaseServiceHelper("haos_coopreltype").query("id,orgteamtype", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
