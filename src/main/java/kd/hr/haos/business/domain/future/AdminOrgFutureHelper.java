/*
 * Reads the pending versions of admin orgs: version rows (iscurrentversion "0") to be effective.
 */
package kd.hr.haos.business.domain.future;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;

/**
 * 行政组织未来版本工具类
 */
public class AdminOrgFutureHelper {

    private static DynamicObject[] queryFutureVersions(QFilter filter) {
        // Only rows to be effective that are not the current version, ordered by bsed; the filter
        // passed in picks which orgs.
        return OrgRepository.getInstance().getServiceHelper().query("id,boid,name,bsed,enable,tobedisableflag,parentorg",
            new QFilter[]{filter, new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()),
                new QFilter("iscurrentversion", "=", "0")}, "bsed");
    }

    /**
     * 组织已有的待生效版本，key:组织boid；多个时取最早生效的
     */
    public static Map<Long, DynamicObject> queryExistFutureVersionBoByBoIdList(Collection<Long> boIds) {
        // The merge keeps the first row per boid, which with the bsed order is the earliest
        // pending version; orgs without any pending version have no key.
        return Arrays.stream(queryFutureVersions(new QFilter("boid", "in", boIds)))
            .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(), (v1, v2) -> v1));
    }

    /**
     * 上级组织为指定组织的待生效版本，key:上级组织boid
     */
    public static Map<Long, List<DynamicObject>> queryFutureVersionByParentId(Collection<Long> parentIds) {
        // Filters on parentorg but groups by parentorg.id; each group keeps the bsed order, and a
        // parent with no pending child has no key.
        return Arrays.stream(queryFutureVersions(new QFilter("parentorg", "in", parentIds)))
            .collect(Collectors.groupingBy(dy -> dy.getLong("parentorg.id")));
    }
}
