/*
 * Holds the lookup data that administrative organization validations share during one submit. This
 * covers change scenes, change reasons, change types, administrative divisions, stored
 * organization records with their start dates, future versions, orgs used by adjustment bills with
 * their temporary entry orgs and cooperation records, and which base data each business org may
 * reference. The array constructor loads everything once from the submitted rows and then clears
 * notInit. After that, the id-taking getters ignore their arguments and return the preloaded maps.
 * With the no-argument constructor notInit stays true, so those getters query again on every call,
 * while the four base data getters load lazily when their map is null or empty.
 */
package kd.hr.haos.opplugin.web.adminorg.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.haos.business.domain.adminorg.models.CycleOrgBean;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgBatchBillHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.haos.business.domain.future.AdminOrgFutureHelper;
import kd.hr.haos.business.util.BaseDataUtils;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.model.adminorg.AdminOrgRefBaseDataModel;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;

/**
 * 组织校验提交上下文
 */
public class OrgValidateContext {

    /**
     * 组织DB操作工具
     */
    private final HRBaseServiceHelper orgHelper = OrgRepository.getInstance().getServiceHelper();
    /**
     * 场景基础资料集合缓存
     */
    private Map<Long, DynamicObject> sceneMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 事由基础资料集合缓存
     */
    private Map<Long, DynamicObject> reasonMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 调整类型基础资料缓存
     */
    private Map<Long, DynamicObject> changeTypeMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 国家城市基础资料集合缓存
     */
    private Map<Long, DynamicObject> cityMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 操作上下文--行政组织首次启用日期
     */
    private Map<Long, Date> adminOrgIdFirstDateMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 操作上下文--行政组织当前记录开始日期
     */
    private Map<Long, Date> adminOrgIdBsedDateMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 操作上下文--从数据库加载的原始数据
     */
    private Map<Long, DynamicObject> orgDbMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 操作上下文--其他更改（其他单据）的组织信息缓存
     */
    private List<OrgBatchCheckDto> orgBatchCheckDtoList = Lists.newArrayListWithExpectedSize(0);
    /**
     * 已存在的组织未来版本数据缓存
     */
    private Map<Long, DynamicObject> futureMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 组织调整单--全部单据的临时组织
     */
    private Map<Long, List<DynamicObject>> batchBillEntryOrgDys = new NullableConcurrentHashMap<>(0, true);
    /**
     * 组织调整单协作关系缓存
     */
    private List<CycleOrgBean> billOrgCoopList = Lists.newArrayListWithExpectedSize(0);
    /**
     * 基础资料信息表模型
     */
    private Map<BasedataProp, AdminOrgRefBaseDataModel> fieldModelMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 父组织缓存
     */
    private Map<Long, DynamicObject> parentIdToDynMap = new NullableConcurrentHashMap<>(0, true);
    /**
     * 初始化标记
     */
    private boolean notInit = true;

    /**
     * Leaves notInit true, so each id-taking getter queries with its own argument on every call
     * instead of caching.
     */
    public OrgValidateContext() {
    }

    /**
     * 由提交单据的时候直接初始化全局使用的各种基础数据信息
     */
    public OrgValidateContext(DynamicObject[] orgDys) {
        // Loaded eagerly here; the matching getters reload only if a map is later set to null or
        // found empty.
        this.sceneMap = BaseDataUtils.getBaseDataMap("haos_changescene");
        this.reasonMap = BaseDataUtils.getBaseDataMap("haos_orgchangereason");
        this.changeTypeMap = BaseDataUtils.getBaseDataMap("haos_orgchangetype");
        this.cityMap = BaseDataUtils.getBaseDataMap("bd_admindivision");
        // The capacity of four per row covers the boid, parent id, parent boid and a cooperation
        // org that a row may add; it is only a sizing hint.
        Set<Long> queryBoIds = new HashSet<>(orgDys.length * 4);
        Set<Long> billIds = new HashSet<>(orgDys.length);
        Set<Long> buOrgIds = new HashSet<>(orgDys.length);
        boolean existCoop = false, existBillId = false;
        // Only the first row's type is inspected, so all rows are taken to share one entity type;
        // with an empty array neither flag is set and every collected set stays empty.
        if (orgDys.length > 0) {
            DynamicObject orgDy = orgDys[0];
            DynamicObjectType objectType = orgDy.getDynamicObjectType();
            DynamicProperty coopProperty = objectType.getProperty("cooprelentryentity");
            if (coopProperty != null) {
                // 标记--此时的表单有协作组织属性
                existCoop = true;
            }
            // 判断是否具备单据ID字段
            DynamicProperty billProperty = objectType.getProperty("billid");
            if (billProperty != null) {
                existBillId = true;
            }
        }
        // 获【boId,parentId,协作组织id】
        for (DynamicObject dyn : orgDys) {
            queryBoIds.add(dyn.getLong("boid"));
            DynamicObject parent = dyn.getDynamicObject("parentorg");
            // A parent contributes both its id and its boid to the query set; rows without a
            // parent add only their own boid.
            if (parent != null) {
                queryBoIds.add(parent.getLong("id"));
                queryBoIds.add(parent.getLong("boid"));
            }
            if (existCoop) {
                DynamicObjectCollection coopEntry = dyn.getDynamicObjectCollection("cooprelentryentity");
                for (DynamicObject coopDy : coopEntry) {
                    DynamicObject coopOrgDy = coopDy.getDynamicObject("cooporgteam");
                    // Cooperation orgs are added by id only, and entries with an empty cooporgteam
                    // are skipped.
                    if (coopOrgDy != null) {
                        queryBoIds.add(coopOrgDy.getLong("id"));
                    }
                }
            }
            if (existBillId) {
                long billId = dyn.getLong("billid");
                // Only positive bill ids are kept, so a row with billid 0 adds nothing to the
                // temporary-org lookup.
                if (billId > 0) {
                    billIds.add(billId);
                }
            }
            // 收集所属业务组织id
            long buOrgId = dyn.getLong("org.id");
            // Every row's business org id is added, with duplicates collapsing in the set; these
            // ids drive the per-org base data queries in initBaseDataRefModel.
            buOrgIds.add(buOrgId);
        }

        // 将查询到的组织数据直接作为相关参数数据源
        DynamicObject[] orgDbDys = OrgRepository.getInstance().loadByPks(queryBoIds);
        // These plain hash maps replace the field defaults and are sized to the loaded count.
        this.adminOrgIdBsedDateMap = Maps.newHashMapWithExpectedSize(orgDbDys.length);
        this.orgDbMap = Maps.newHashMapWithExpectedSize(orgDbDys.length);
        this.adminOrgIdFirstDateMap = Maps.newHashMapWithExpectedSize(orgDbDys.length);
        // If two loaded records share a boid, the later one in the array overwrites the earlier
        // one in all three maps.
        for (DynamicObject orgDbDy : orgDbDys) {
            long boId = orgDbDy.getLong("boid");
            this.orgDbMap.put(boId, orgDbDy);
            // An org with no version in effect (its row is still to be effective) has no current
            // effective date.
            if (!HisModelDataStatusEnum.TO_BE_EFFECT.getStatus().equals(orgDbDy.getString("datastatus"))) {
                this.adminOrgIdBsedDateMap.put(boId, orgDbDy.getDate("bsed"));
            }
            this.adminOrgIdFirstDateMap.put(boId, orgDbDy.getDate("firstbsed"));
        }
        // 初始化父组织对应的记录缓存
        this.parentIdToDynMap = this.orgDbMap;
        // 获取各个选中组织的未来版本
        this.futureMap = AdminOrgFutureHelper.queryExistFutureVersionBoByBoIdList(queryBoIds);
        // 获取组织调整单中使用的组织
        this.orgBatchCheckDtoList = AdminOrgProcessBillHelper.queryBillOrgList();
        // 获取单据临时组织相关数据
        batchBillEntryOrgDys = OrgBatchBillHelper.getBatchBillEntryOrgByBillIds(billIds);
        // 获取组织调整单协作记录
        this.billOrgCoopList = AdminOrgProcessBillHelper.queryBillOrgCoopList(null, false);
        // 初始化当前行政组织数据应该关联的基础资料
        this.fieldModelMap = initBaseDataRefModel(buOrgIds);
        // Cleared last, after every map is filled, so from here on the id-taking getters return
        // the preloaded maps.
        notInit = false;
    }

    /**
     * Reloads the whole scene table when the map is null or empty, so an empty result is queried
     * again on each call.
     */
    public Map<Long, DynamicObject> getSceneMap() {
        if (sceneMap == null || sceneMap.isEmpty()) {
            sceneMap = BaseDataUtils.getBaseDataMap("haos_changescene");
        }
        return sceneMap;
    }

    /**
     * Setting null or an empty map makes the next getSceneMap call reload from the scene table.
     */
    public void setSceneMap(Map<Long, DynamicObject> sceneMap) {
        this.sceneMap = sceneMap;
    }

    public Map<Long, DynamicObject> getReasonMap() {
        // Follows the same null-or-empty reload rule as getSceneMap, for change reasons.
        if (reasonMap == null || reasonMap.isEmpty()) {
            reasonMap = BaseDataUtils.getBaseDataMap("haos_orgchangereason");
        }
        return reasonMap;
    }

    public void setReasonMap(Map<Long, DynamicObject> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public Map<Long, DynamicObject> getChangeTypeMap() {
        // Follows the same null-or-empty reload rule, for change types.
        if (changeTypeMap == null || changeTypeMap.isEmpty()) {
            changeTypeMap = BaseDataUtils.getBaseDataMap("haos_orgchangetype");
        }
        return changeTypeMap;
    }

    public void setChangeTypeMap(Map<Long, DynamicObject> changeTypeMap) {
        this.changeTypeMap = changeTypeMap;
    }

    public Map<Long, DynamicObject> getCityMap() {
        // Follows the same null-or-empty reload rule, for administrative divisions.
        if (cityMap == null || cityMap.isEmpty()) {
            cityMap = BaseDataUtils.getBaseDataMap("bd_admindivision");
        }
        return cityMap;
    }

    public void setCityMap(Map<Long, DynamicObject> cityMap) {
        this.cityMap = cityMap;
    }

    public Map<Long, Date> getAdminOrgIdFirstDateMap(Set<Long> adminOrgIdSet) {
        // While notInit holds, this queries on every call, keyed by id of currently effective
        // records, and overwrites any value given to the setter. After full construction the
        // argument is ignored and the boid-keyed preloaded map is returned.
        if (adminOrgIdFirstDateMap == null || this.notInit) {
            adminOrgIdFirstDateMap = queryFirstBsedById(adminOrgIdSet);
        }
        return adminOrgIdFirstDateMap;
    }

    public void setAdminOrgIdFirstDateMap(Map<Long, Date> adminOrgIdFirstDateMap) {
        this.adminOrgIdFirstDateMap = adminOrgIdFirstDateMap;
    }

    public Map<Long, Date> getAdminOrgIdBsedDateMap(Set<Long> adminOrgIdSet) {
        // While notInit holds, the result comes from queryBsedById keyed by id; otherwise the
        // constructor's boid-keyed map is returned regardless of adminOrgIdSet.
        if (adminOrgIdBsedDateMap == null || this.notInit) {
            adminOrgIdBsedDateMap = queryBsedById(adminOrgIdSet);
        }
        return adminOrgIdBsedDateMap;
    }

    public void setAdminOrgIdBsedDateMap(Map<Long, Date> adminOrgIdBsedDateMap) {
        this.adminOrgIdBsedDateMap = adminOrgIdBsedDateMap;
    }

    public Map<Long, DynamicObject> getOrgDbMap(Collection<Long> orgIds) {
        if (orgDbMap == null || this.notInit) {
            // Loads current versions and keys them by boid; when two records share a boid the
            // first one is kept.
            DynamicObject[] orgDbDys = OrgRepository.getInstance().loadCurrentVersionOrgDys(orgIds);
            orgDbMap = Arrays.stream(orgDbDys).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy, (dy1, dy2) -> dy1));
        }
        return orgDbMap;
    }

    public void setOrgDbMap(Map<Long, DynamicObject> orgDbMap) {
        this.orgDbMap = orgDbMap;
    }

    public List<OrgBatchCheckDto> getOrgBatchCheckDtoList() {
        // Reloads on null, or on every call while notInit holds, like the id-taking getters.
        if (orgBatchCheckDtoList == null || this.notInit) {
            orgBatchCheckDtoList = AdminOrgProcessBillHelper.queryBillOrgList();
        }
        return orgBatchCheckDtoList;
    }

    public void setOrgBatchCheckDtoList(List<OrgBatchCheckDto> orgBatchCheckDtoList) {
        this.orgBatchCheckDtoList = orgBatchCheckDtoList;
    }

    public Map<Long, DynamicObject> getFutureMap(Collection<Long> orgIds) {
        // Re-queried on every call while notInit is true, even if a map was set through
        // setFutureMap.
        if (futureMap == null || this.notInit) {
            futureMap = AdminOrgFutureHelper.queryExistFutureVersionBoByBoIdList(orgIds);
        }
        return futureMap;
    }

    public void setFutureMap(Map<Long, DynamicObject> futureMap) {
        this.futureMap = futureMap;
    }

    public Map<Long, List<DynamicObject>> getBatchBillEntryOrgDys(Collection<Long> billIds) {
        if (batchBillEntryOrgDys == null || this.notInit) {
            // With the full constructor, these entries came from the positive billid values of the
            // submitted rows.
            batchBillEntryOrgDys = OrgBatchBillHelper.getBatchBillEntryOrgByBillIds(billIds);
        }
        return batchBillEntryOrgDys;
    }

    public void setBatchBillEntryOrgDys(Map<Long, List<DynamicObject>> batchBillEntryOrgDys) {
        this.batchBillEntryOrgDys = batchBillEntryOrgDys;
    }

    public List<CycleOrgBean> getBillOrgCoopList() {
        // Loads cooperation records with the same null and false arguments as the constructor, and
        // only when the field is null.
        if (billOrgCoopList == null) {
            billOrgCoopList = AdminOrgProcessBillHelper.queryBillOrgCoopList(null, false);
        }
        return billOrgCoopList;
    }

    public void setBillOrgCoopList(List<CycleOrgBean> billOrgCoopList) {
        this.billOrgCoopList = billOrgCoopList;
    }

    public Map<BasedataProp, AdminOrgRefBaseDataModel> getFieldModelMap(Set<Long> buOrgIds) {
        // Rebuilding runs one query per org-controlled base data property and per business org, so
        // repeated calls before initialization repeat that cost.
        if (fieldModelMap == null || this.notInit) {
            fieldModelMap = initBaseDataRefModel(buOrgIds);
        }
        return fieldModelMap;
    }

    public void setFieldModelMap(Map<BasedataProp, AdminOrgRefBaseDataModel> fieldModelMap) {
        this.fieldModelMap = fieldModelMap;
    }

    public Map<Long, DynamicObject> getParentIdToDynMap(Collection<Long> parentIdList) {
        if (parentIdToDynMap == null || this.notInit) {
            // After full construction this is the same map object as orgDbMap, keyed by boid and
            // holding complete records.
            parentIdToDynMap = queryBoDataByBoIdList(parentIdList);
        }
        return parentIdToDynMap;
    }

    public void setParentIdToDynMap(Map<Long, DynamicObject> parentIdToDynMap) {
        this.parentIdToDynMap = parentIdToDynMap;
    }

    /**
     * 批量获取行政组织对应的首次启用日期
     *
     * @param adminOrgIdSet 行政组织boid的集合
     * @return 首次启用日期
     */
    private Map<Long, Date> queryFirstBsedById(Set<Long> adminOrgIdSet) {
        // Filters on boid, but the result below is keyed by id, and only currently effective
        // records are read.
        QFilter idFilter = new QFilter("boid", "in", adminOrgIdSet);
        DynamicObject[] adminOrgs = orgHelper.queryOriginalArray("id,firstbsed", new QFilter[]{idFilter, QFilterHelper.createCurrentEffectDataFilter()});
        Map<Long, Date> resultMap = new HashMap<>(16);
        // A null query result yields an empty map rather than null.
        if (adminOrgs == null) {
            return resultMap;
        }

        // Duplicate ids keep the later record.
        return Arrays.stream(adminOrgs).collect(Collectors.toMap(adminOrg -> adminOrg.getLong("id"),
                adminOrg -> adminOrg.getDate("firstbsed"), (k1, k2) -> k2));
    }

    /**
     * 批量获取行政组织对应的生效日期
     *
     * @param adminOrgIdSet 行政组织id的集合
     * @return 生效日期
     */
    private Map<Long, Date> queryBsedById(Set<Long> adminOrgIdSet) {
        // Unlike queryFirstBsedById, this filters on id and limits to rows whose iscurrentversion
        // flag is 1 and that are in effect.
        QFilter idFilter = new QFilter("id", "in", adminOrgIdSet);
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter effectFilter = new QFilter("datastatus", "!=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        DynamicObject[] adminOrgs = orgHelper.query("id,bsed", new QFilter[]{idFilter, currentFilter, effectFilter});
        Map<Long, Date> resultMap = new HashMap<>(16);
        if (adminOrgs == null) {
            return resultMap;
        }

        // Duplicate ids keep the later record here as well.
        return Arrays.stream(adminOrgs).collect(Collectors.toMap(adminOrg -> adminOrg.getLong("id"),
                adminOrg -> adminOrg.getDate("bsed"), (k1, k2) -> k2));
    }


    /**
     * 初始化行政组织基础资料属性与引用模型的映射关系
     */
    private Map<BasedataProp, AdminOrgRefBaseDataModel> initBaseDataRefModel(Set<Long> buOrgIds) {
        Map<BasedataProp, AdminOrgRefBaseDataModel> resultMap = new HashMap<>(16);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("haos_adminorgdetail");
        // Every base data property of haos_adminorgdetail gets a model, whether or not it is org
        // controlled.
        mainType.getProperties().forEach(property -> {
            if (property instanceof BasedataProp) {
                resultMap.put((BasedataProp) property, buildRefBaseDataModel((BasedataProp) property));
            }
        });

        resultMap.forEach((property, refBaseDataModel) -> {
            // Properties whose base data is not org controlled get no org-to-id entries here and
            // cost no queries.
            if (!refBaseDataModel.isCtrl()) {
                return;
            }
            // For example, three controlled properties and business orgs {A, B} lead to six
            // queries, each returning the enabled ids that org may use.
            buOrgIds.forEach(orgId -> {
                HRBaseServiceHelper helper = new HRBaseServiceHelper(refBaseDataModel.getEntity());
                // The platform filter limits rows to the base data the given org may use under
                // base data control.
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(refBaseDataModel.getEntity(), orgId);
                QFilter filter = new QFilter("enable", "=", "1");
                DynamicObject[] querys = helper.queryOriginalArray("id", new QFilter[]{filter, orgFilter});
                Map<Long, Set<Long>> orgBaseDataIdMap = refBaseDataModel.getOrgBaseDataIdMap();
                // An org whose query returns nothing gets no key at all, so a missing org key
                // means no enabled ids were found.
                Arrays.stream(querys).forEach(query -> {
                    // The set is fetched or created for each row and put back, so the first row
                    // creates the org's entry and later rows add to it.
                    Set<Long> baseDataIdSet = orgBaseDataIdMap.getOrDefault(orgId, new HashSet<>());
                    baseDataIdSet.add(query.getLong("id"));
                    orgBaseDataIdMap.put(orgId, baseDataIdSet);
                });
            });
        });
        return resultMap;
    }

    private AdminOrgRefBaseDataModel buildRefBaseDataModel(BasedataProp prop) {
        AdminOrgRefBaseDataModel model = new AdminOrgRefBaseDataModel();
        // The name uses the current locale's display name, the field is the property name, and the
        // entity is the referenced base data entity number.
        model.setName(prop.getDisplayName().getLocaleValue());
        model.setField(prop.getName());
        model.setEntity(prop.getBaseEntityId());
        // Control status is decided once per property here and read by initBaseDataRefModel to
        // decide whether to query.
        model.setCtrl(isBaseDataCtrl(prop.getBaseEntityId()));
        return model;
    }

    private boolean isBaseDataCtrl(String entityNumber) {
        return BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
    }

    /**
     * 根据boId的集合查询当前版本组织数据
     */
    private Map<Long, DynamicObject> queryBoDataByBoIdList(Collection<Long> parentIdList) {
        QFilter boFilter = new QFilter("boid", "in", parentIdList);
        // Requests only boid, bsed, datastatus and enable for current versions, fewer fields than
        // the constructor's records that otherwise fill parentIdToDynMap.
        DynamicObject[] adminOrgs = orgHelper.load("boid,bsed,datastatus,enable", new QFilter[]{boFilter, QFilterHelper.createCurrentVersionDataFilter()});
        // Duplicate boids keep the later record.
        return Arrays.stream(adminOrgs).collect(Collectors.toMap(adminOrg -> adminOrg.getLong("boid"), adminOrg -> adminOrg, (k1, k2) -> k2));
    }
}
