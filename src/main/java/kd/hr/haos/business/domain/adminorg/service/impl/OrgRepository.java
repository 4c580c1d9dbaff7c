/*
 * Reads admin orgs (haos_adminorgdetail). A record's current row has the boid as its id, so
 * loading by ids that are boids gives the current rows.
 */
package kd.hr.haos.business.domain.adminorg.service.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 行政组织仓储
 */
public class OrgRepository {

    /**
     * There is one shared instance, reached through getInstance.
     */
    private static final OrgRepository INSTANCE = new OrgRepository();

    /**
     * Other code, such as AdminOrgDetailHelper, runs its queries through this helper via
     * getServiceHelper, so they read the same admin-org entity.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());

    public static OrgRepository getInstance() {
        return INSTANCE;
    }

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /**
     * 根据主键加载
     */
    public DynamicObject[] loadByPks(Set<Long> ids) {
        // Full objects are loaded, matched by id and not by boid.
        return serviceHelper.load("", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 根据boid加载当前版本
     */
    public DynamicObject[] loadCurrentVersionOrgDys(Collection<Long> boIds) {
        // Matching by boid together with the current-version filter gives the current rows of
        // those orgs.
        return serviceHelper.load("", new QFilter[]{new QFilter("boid", "in", boIds),
            QFilterHelper.createCurrentVersionDataFilter()});
    }

    /**
     * 根据boid加载当前版本，无则为空
     */
    public DynamicObject loadCurrentVersionOrgDy(long boId) {
        // Only the first loaded object is returned, or null when the org has no current row.
        DynamicObject[] orgs = loadCurrentVersionOrgDys(Collections.singleton(boId));
        return orgs.length == 0 ? null : orgs[0];
    }

    /**
     * 根据主键加载
     */
    public DynamicObject[] loadByIds(List<Long> ids) {
        // The list goes into a HashSet first, so duplicate ids are loaded once and the list's
        // order is not kept in the result.
        return loadByPks(new HashSet<>(ids));
    }

    /**
     * 某日之前开始的最近一个版本，无则为空
     */
    public DynamicObject queryVersionBefore(long boId, Date bsed) {
        // Only non-current versions that start strictly before bsed are read, newest first, with
        // just parentorg and bsed. Versions starting on days 1, 5 and 9 with bsed on day 9 give
        // the day 5 version.
        DynamicObject[] versions = serviceHelper.query("parentorg,bsed", new QFilter[]{new QFilter("boid", "=", boId),
            new QFilter("iscurrentversion", "=", "0"), new QFilter("bsed", "<", bsed)}, "bsed desc");
        return versions.length == 0 ? null : versions[0];
    }

    public DynamicObject genEmptyDy() {
        // Gives a new, unsaved admin-org object for callers to fill in.
        return serviceHelper.generateEmptyDynamicObject();
    }
}
