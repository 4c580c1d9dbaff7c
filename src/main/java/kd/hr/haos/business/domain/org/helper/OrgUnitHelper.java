/*
 * Reads the platform's org units (bos_org).
 */
package kd.hr.haos.business.domain.org.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 平台组织工具类
 */
public class OrgUnitHelper {

    /**
     * 平台组织的下级组织，key:上级组织id
     */
    public static Map<Long, List<DynamicObject>> queryOrgByParentId(List<Long> parentIds) {
        // Reads id, name, number and parent of the platform orgs whose parent is among parentIds.
        DynamicObject[] orgs = new HRBaseServiceHelper("bos_org").query("id,name,number,parent",
            new QFilter[]{new QFilter("parent", "in", parentIds)});
        // Grouped by parent id; a parent without children has no key in the map.
        return Arrays.stream(orgs).collect(Collectors.groupingBy(org -> org.getLong("parent.id")));
    }
}
