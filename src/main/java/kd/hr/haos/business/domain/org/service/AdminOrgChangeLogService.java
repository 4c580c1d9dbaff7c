/*
 * The change log of admin orgs (haos_orgchangelog): one row per new version (vid), with the org,
 * the change scene and reason, the effective date and the parent before and after. Its
 * entrydatastatus is "0" while the version waits for its date, "1" once it is in effect and "2"
 * when taking it into effect failed. A pending version that is modified or taken into effect
 * updates its log; a revoked one takes its log with it.
 */
package kd.hr.haos.business.domain.org.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;

/**
 * 行政组织变动日志服务
 */
public class AdminOrgChangeLogService {

    private final HRBaseServiceHelper logHelper = new HRBaseServiceHelper("haos_orgchangelog");

    /**
     * 版本的变动日志，key:版本id
     */
    public Map<Long, DynamicObject> getChangeLogMapByVids(List<Long> vids) {
        DynamicObject[] logs = logHelper.query("vid,changescene,entrydatastatus", new QFilter[]{new QFilter("vid", "in", vids)});
        return Arrays.stream(logs).collect(Collectors.toMap(log -> log.getLong("vid"), Function.identity(), (v1, v2) -> v2));
    }

    /**
     * 记录新版本的变动日志
     *
     * @param versions        新版本
     * @param beforeParentIds 变动前的上级组织，key:组织boid
     */
    public void saveChangeLogs(List<DynamicObject> versions, Map<Long, Long> beforeParentIds) {
        DynamicObject[] logs = versions.stream().map(version -> {
            DynamicObject log = logHelper.generateEmptyDynamicObject();
            long boId = version.getLong("boid");
            log.set("vid", version.getLong("id"));
            log.set("adminorg", boId);
            log.set("changescene", version.getLong("changescene.id"));
            log.set("changereason", version.getLong("changereason.id"));
            log.set("bsed", version.getDate("bsed"));
            log.set("beforeparentorg", beforeParentIds.getOrDefault(boId, 0L));
            log.set("afterparentorg", version.getLong("parentorg.id"));
            boolean pending = HisModelDataStatusEnum.TO_BE_EFFECT.getStatus().equals(version.getString("datastatus"));
            log.set("entrydatastatus", pending ? "0" : "1");
            return log;
        }).toArray(DynamicObject[]::new);
        logHelper.save(logs);
    }

    /**
     * 更新版本的变动日志：待生效版本仍为待生效；生效操作时未能生效的记为生效失败
     *
     * @param versions 修改或生效后的版本
     * @param effect   是否生效操作
     */
    public void updateChangeLogs(List<DynamicObject> versions, boolean effect) {
        Map<Long, DynamicObject> logMap = getChangeLogMapByVids(versions.stream().map(version -> version.getLong("id"))
            .collect(Collectors.toList()));
        DynamicObject[] logs = versions.stream().filter(version -> logMap.containsKey(version.getLong("id"))).map(version -> {
            DynamicObject log = logMap.get(version.getLong("id"));
            log.set("changescene", version.getLong("changescene.id"));
            log.set("changereason", version.getLong("changereason.id"));
            log.set("bsed", version.getDate("bsed"));
            log.set("afterparentorg", version.getLong("parentorg.id"));
            boolean effecting = HisModelDataStatusEnum.EFFECTING.getStatus().equals(version.getString("datastatus"));
            log.set("entrydatastatus", effecting ? "1" : effect ? "2" : "0");
            return log;
        }).toArray(DynamicObject[]::new);
        logHelper.save(logs);
    }

    /**
     * 删除版本的变动日志
     *
     * @param vids 版本ids
     */
    public void deleteChangeLogs(List<Long> vids) {
        logHelper.deleteByFilter(new QFilter[]{new QFilter("vid", "in", vids)});
    }
}
