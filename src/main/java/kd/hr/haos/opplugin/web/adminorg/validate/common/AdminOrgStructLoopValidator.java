/*
 * Rejects an admin-org save when a parent chosen in an architecture scheme would close a loop.
 * validate gathers the batch's orgs, schemes, parents and bill ids, and takes the earlier of today
 * and every effective date as the query start. It then loads the saved orgs, the parent links held
 * by batch bills and by in-process bills, and the structure rows with their struct-number/boid
 * pairs. For every scheme entry with a parent it runs checkLongNumber, a depth-first walk up the
 * parent's ancestors. The walk adds an error wherever an ancestor's long number holds the org's
 * own struct number.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchStructDto;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgBatchBillHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;

/**
 * @Description 在架构方案中分配上级行政组织时，校验上级组织不能成环
 */
public class AdminOrgStructLoopValidator extends AdminOrgAbstractBizRuleValidator {
    private final static Log LOG = LogFactory.getLog(AdminOrgStructLoopValidator.class);
    /**
     * 在架构方案“%1$s”中，不能选择自己或者自己的下级行政组织为上级行政组织，请修改。
     */
    private final String loop_self = ResManager.loadKDString("在架构方案“%1$s”中，不能选择自己或者自己的"
        + "下级行政组织为上级行政组织，请修改。", "AdminOrgStructLoopValidator_1", "hrmp-haos-opplugin", new Object[0]);
    /**
     * 在架构方案“%1$s”中，不能选择未来调整为自己下级的行政组织“%2$s”为上级行政组织，请修改。
     */
    private final String loop_future = ResManager.loadKDString("在架构方案“%1$s”中，不能选择未来调整"
        + "为自己下级的行政组织“%2$s”为上级行政组织，请修改。", "AdminOrgStructLoopValidator_2", "hrmp-haos-opplugin", new Object[0]);
    /**
     * 在架构方案“%1$s”中，不能选择在在途单据[单据编号：%2$s]中为自己的下级组织为上级行政组织，请修改。
     */
    private final String loop_process = ResManager.loadKDString("在架构方案“%1$s”中，不能选择在在途单据"
        + "[单据编号：%2$s]中为自己的下级组织为上级行政组织，请修改。", "AdminOrgStructLoopValidator_3", "hrmp-haos-opplugin", new Object[0]);
    private final Map<Long, Set<String>> errorDataMap = new NullableConcurrentHashMap<>(16, true);

    @Override
    public void validate() {
        // Scheme ids and lookup boids come only from entries that have a parent, while boIds and
        // billIds hold at most one value per data entity.
        Set<Long> structProjectIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> queryBoIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> boIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(dataEntities.length);

        // 取当前日期与各单据生效日期中的最小值作为查询开始日期
        Date startDate = HRDateTimeUtils.getNowDate();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            long boId = orgDy.getLong("boid");
            boIds.add(boId);
            Date effectDate = orgDy.getDate("bsed");
            DynamicObjectCollection structEntry = orgDy.getDynamicObjectCollection("struct_project_entry");
            for (DynamicObject entry : structEntry) {
                DynamicObject structParentOrgDy = entry.getDynamicObject("struct_parent_org");
                if (structParentOrgDy != null) {
                    DynamicObject structProjectDy = entry.getDynamicObject("struct_project");
                    // Only entries with a parent add a scheme, so schemes with no parent assigned
                    // are never queried.
                    structProjectIds.add(structProjectDy.getLong("id"));
                    queryBoIds.add(structParentOrgDy.getLong("id"));
                }
            }
            long billId = orgDy.getLong("billid");
            // A bill id of zero or less means the org has no batch bill, and it is left out of the
            // bill query.
            if (billId > 0) {
                billIds.add(billId);
            }
            // An effective date before today replaces the start, and one after today does not, so
            // the loaded structure rows cover every effective date in the batch.
            if (effectDate != null && effectDate.before(startDate)) {
                startDate = effectDate;
            }
        }
        LOG.info("AdminOrgStructLoopValidator_query_boIds={}", boIds);
        LOG.info("AdminOrgStructLoopValidator_query_structParentOrgIds={}", queryBoIds);
        LOG.info("AdminOrgStructLoopValidator_query_structProjectIds={}", structProjectIds);

        if (queryBoIds.isEmpty() && structProjectIds.isEmpty()) {
            // 没有分配上级组织的架构方案
            return;
        }

        // Loads the org entries of every batch bill touched by this save, grouped by bill id, so
        // that a loop spread over several orgs of one bill can be found.
        Map<Long, List<DynamicObject>> batchBillEntryOrgMap = OrgBatchBillHelper.getBatchBillEntryOrgByBillIds(billIds);
        // 同一个单据的行政组织之间的上下级关系，Map<单据id, Map<方案id_组织boid, 上级组织boid>>
        Map<Long, Map<String, Long>> thisBillChildToParentMap = Maps.newHashMapWithExpectedSize(billIds.size());
        for (List<DynamicObject> orgList : batchBillEntryOrgMap.values()) {
            if (orgList == null || orgList.isEmpty()) {
                continue;
            }
            for (DynamicObject orgEntry : orgList) {
                // Every org in the bill and its parent go into queryBoIds, so their struct numbers
                // land in the BiMap filled later.
                long orgBoId = orgEntry.getLong("adminorg.boid");
                queryBoIds.add(orgBoId);
                long billId = orgEntry.getLong("billid");
                DynamicObjectCollection structOrgEntry = orgEntry.getDynamicObjectCollection("struct_project_entry");
                if (!structOrgEntry.isEmpty()) {
                    for (DynamicObject structOrgEntryDy : structOrgEntry) {
                        DynamicObject structProjectDy = structOrgEntryDy.getDynamicObject("struct_project");
                        DynamicObject structParentOrgDy = structOrgEntryDy.getDynamicObject("struct_parent_org");
                        if (structParentOrgDy != null && structProjectDy != null) {
                            long parentBoId = structParentOrgDy.getLong("boid");

                            // One child-to-parent map per bill, created on the first entry that
                            // has both a scheme and a parent.
                            Map<String, Long> childToParentMap = thisBillChildToParentMap.computeIfAbsent(billId,
                                key -> Maps.newHashMapWithExpectedSize(queryBoIds.size()));

                            queryBoIds.add(parentBoId);
                            // The key joins the scheme id and the child boid with an underscore,
                            // for example 10_200, matching boIdKey in checkLongNumber.
                            childToParentMap.put(structProjectDy.getLong("id") + "_" + orgBoId, parentBoId);
                        }
                    }
                }
            }
        }
        // 数据库中的行政组织，Map<boid,行政组织动态对象>
        Map<Long, DynamicObject> dbOrgMap = this.getOrgValidateContext().getOrgDbMap(boIds);
        LOG.info("AdminOrgStructLoopValidator_db_boIds={}", dbOrgMap.keySet());
        // 在途单据中的行政组织分配信息
        List<OrgBatchStructDto> orgBatchStructDtoList = AdminOrgProcessBillHelper.queryBillOrgStructList(structProjectIds);
        // Keyed the same way as the per-bill map; if two in-process rows share a scheme and an
        // org, the later one overwrites the earlier.
        Map<String, OrgBatchStructDto> billStructMap = Maps.newHashMapWithExpectedSize(orgBatchStructDtoList.size());
        // Map<架构方案id_组织boid,组织结构分配信息>
        for (OrgBatchStructDto structDto : orgBatchStructDtoList) {
            // Both ends of each in-process link are looked up, so checkLongNumber can turn the
            // parent boid back into a struct number.
            queryBoIds.add(structDto.getOrgBoId());
            queryBoIds.add(structDto.getParentOrgBoId());
            billStructMap.put(structDto.getStructProjectId() + "_" + structDto.getOrgBoId(), structDto);
        }
        // BiMap<组织结构编号,boid>，由查询方法填充
        BiMap<String, Long> structNumberToBoIdMap = HashBiMap.create(queryBoIds.size() * 15);
        // <架构方案id_组织结构编号,组织结构详情列表>
        Map<String, List<DynamicObject>> allStructNumberMap = OrgStructHelper.getAllStructNumberMap(structProjectIds,
            queryBoIds, startDate, structNumberToBoIdMap);
        // 当前批次的组织结构关联关系
        Map<Long, Map<Long, Long>> thisBatchChildToParentMap = Maps.newHashMapWithExpectedSize(structProjectIds.size());
        // Second pass: the org's own struct number comes from its saved copy, so an org with no
        // database row is skipped and never checked.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            DynamicObjectCollection structOrgEntry = adminOrg.getDynamicObjectCollection("struct_project_entry");
            if (structOrgEntry.isEmpty()) {
                continue;
            }
            long boId = adminOrg.getLong("boid");
            DynamicObject dbOrgDy = dbOrgMap.get(boId);
            if (dbOrgDy == null) {
                LOG.info("AdminOrgLoopValidator_dbOrgDy_is_null_boId={}", boId);
                continue;
            }
            long billId = adminOrg.getLong("billid");
            String structNumber = dbOrgDy.getString("structnumber");
            LOG.info("AdminOrgStructLoopValidator_boId={}", boId);
            // 遍历当前选择的上级组织
            Date effDate = adminOrg.getDate("bsed");
            for (DynamicObject structOrgEntryDy : structOrgEntry) {
                DynamicObject structParentOrgDy = structOrgEntryDy.getDynamicObject("struct_parent_org");
                if (structParentOrgDy == null) {
                    // 跳过没有上级组织的分录
                    continue;
                }
                DynamicObject structProjectDy = structOrgEntryDy.getDynamicObject("struct_project");
                long structId = structProjectDy.getLong("id");
                // Maps are kept per scheme id, so entries of the same scheme across the batch
                // share one map.
                Map<Long, Long> thisBatchBoIdMap = thisBatchChildToParentMap.computeIfAbsent(structId,
                    key -> Maps.newHashMapWithExpectedSize(queryBoIds.size()));
                // Null when the bill id is not in the bill map, and checkLongNumber then stops
                // after the batch link.
                Map<String, Long> thisBillBoIdMap = thisBillChildToParentMap.get(billId);
                String parentStructNumber = structParentOrgDy.getString("structnumber");
                // A fresh check set per entry, so ancestors visited for one scheme entry do not
                // suppress the checks for another.
                checkLongNumber(dataEntity, structProjectDy, effDate, parentStructNumber, structNumber, null, structNumberToBoIdMap,
                    allStructNumberMap, billStructMap, thisBatchBoIdMap, thisBillBoIdMap,
                    Sets.newHashSetWithExpectedSize(queryBoIds.size()));
                thisBatchBoIdMap.put(boId, structParentOrgDy.getLong("boid"));
            }
        }
    }

    /**
     * 校验所属组织_长编码，确认是否成环
     *
     * @param extendedDataEntity    当前操作的单据数据
     * @param structProjectDy       当次选择所属组织的架构方案对象
     * @param effDate               当前单据的生效日期
     * @param parentStructNumber    待校验的上级组织的组织结构编号
     * @param structNumber          当前行政组织的组织结构编号
     * @param structNumberToBoIdMap 组织结构编号与组织boid的对应关系 BiMap<组织结构编号,boid>
     * @param billStructMap         单据组织结构分配信息Map <架构方案id_组织boid,组织结构分配信息>
     */
    private void checkLongNumber(ExtendedDataEntity extendedDataEntity, DynamicObject structProjectDy, Date effDate,
        String parentStructNumber, String structNumber, String errorMsg, BiMap<String, Long> structNumberToBoIdMap,
        Map<String, List<DynamicObject>> structToDyMap, Map<String, OrgBatchStructDto> billStructMap,
        Map<Long, Long> thisBatchChildToParentMap, Map<String, Long> thisBillChildToParentMap, Set<String> checkSet) {
        // The set is shared by the whole recursion for one entry; it stops repeated work and keeps
        // the walk from circling forever when stored data already holds a loop.
        if (checkSet.contains(parentStructNumber)) {
            // 已校验过的组织结构编号不重复校验
            return;
        }
        // 记录已校验的组织结构编号
        checkSet.add(parentStructNumber);
        // An ancestor with no struct number ends this branch.
        if (HRStringUtils.isEmpty(parentStructNumber)) {
            return;
        }
        long structProjectId = structProjectDy.getLong("id");
        // 校验数据库中存在的组织结构
        String key = structProjectId + "_" + parentStructNumber;
        // Each structure row found for this scheme and number is tested on its own.
        List<DynamicObject> structDys = structToDyMap.get(key);
        // 校验上级组织的长编码是否包含当前组织结构编号
        if (structDys != null && !structDys.isEmpty()) {
            for (DynamicObject structDy : structDys) {
                Date startDate = structDy.getDate("startdate");
                Date endDate = structDy.getDate("enddate");
                // A row with no end date is skipped too, while a row ending on the effective date
                // itself still counts.
                if (endDate == null || endDate.compareTo(effDate) < 0) {
                    // 结束日期早于当前生效日期的组织结构已失效
                    continue;
                }
                String structLongNumber = structDy.getString("structlongnumber");
                if (HRStringUtils.isNotEmpty(structLongNumber)) {
                    // Example: the org's struct number is B and the chosen parent C has long
                    // number A!B!C; one of its parts is B, so C already sits under B and making C
                    // the parent would close a loop. A part that only starts with B, as B1, is not B.
                    if (("!" + structLongNumber + "!").contains("!" + structNumber + "!")) {
                        // 有传入的错误提示时优先使用
                        String tempMsg = null;
                        if (HRStringUtils.isNotEmpty(errorMsg)) {
                            tempMsg = errorMsg;
                        }
                        // 长编码已包含当前组织结构编号，选择的上级组织会构成环
                        if (startDate != null && startDate.after(effDate)) {
                            // 上级组织在未来调整为当前组织的下级
                            DynamicObject orgDy = structDy.getDynamicObject("adminorg");
                            // A row starting after the effective date means the loop only appears
                            // once that change takes effect, so the future message names the org
                            // on that row; break stops checking further rows for this number.
                            String msg = String.format(loop_future, structProjectDy.getString("name"),
                                orgDy.getString("name"));
                            addErrorMessage(extendedDataEntity, HRStringUtils.isNotEmpty(tempMsg) ? tempMsg : msg);
                            break;
                        }
                        // 不是未来的，返回错误
                        String msg = String.format(loop_self, structProjectDy.getString("name"));
                        addErrorMessage(extendedDataEntity, HRStringUtils.isNotEmpty(tempMsg) ? tempMsg : msg);
                        break;
                    }
                    // 长编码不包含当前组织结构编号，继续校验长编码中的各级上级组织
                    // 从长编码的最后一个组织结构编号开始校验
                    String[] structNumbers = structLongNumber.split("!");
                    // Example: A!D!C splits into A, D, C and is walked from the end; C is already
                    // in the check set and returns at once, then D and A are each walked for their
                    // own rows and links.
                    for (int index = structNumbers.length - 1; index >= 0; index--) {
                        String nextCheckStructNumber = structNumbers[index];
                        checkLongNumber(extendedDataEntity, structProjectDy, effDate, nextCheckStructNumber,
                            structNumber, errorMsg, structNumberToBoIdMap, structToDyMap, billStructMap,
                            thisBatchChildToParentMap, thisBillChildToParentMap, checkSet);
                    }
                }
            }
        }
        // Next come links not yet in the structure rows: the BiMap turns the struct number into a
        // boid, and the boid leads to in-process, batch and same-bill parents.
        Long boId = structNumberToBoIdMap.get(parentStructNumber);
        if (boId != null) {
            String boIdKey = structProjectId + "_" + boId;
            // 校验在途单据中分配的上级组织是否成环
            OrgBatchStructDto billStructDto = billStructMap.get(boIdKey);
            if (billStructDto != null) {
                // inverse maps the parent boid back to its struct number; the result is empty when
                // that boid was not loaded, which ends this branch.
                String billParentStructNumber = structNumberToBoIdMap.inverse().get(billStructDto.getParentOrgBoId());
                if (HRStringUtils.isNotEmpty(billParentStructNumber)) {
                    // This bill-specific message replaces errorMsg for everything found above the
                    // link, so the error names the bill that made it.
                    String tempErrorMsg = String.format(loop_process, structProjectDy.getString("name"),
                        billStructDto.getBillNo());

                    checkLongNumber(extendedDataEntity, structProjectDy, effDate, billParentStructNumber, structNumber,
                        tempErrorMsg, structNumberToBoIdMap, structToDyMap, billStructMap, thisBatchChildToParentMap,
                        thisBillChildToParentMap, checkSet);
                }
            }
            // The batch map is keyed by boid alone because it already belongs to one scheme.
            Long thisBatchParentId = thisBatchChildToParentMap.get(boId);
            // 校验当前批次组织，上级组织的上级成环
            if (thisBatchParentId != null) {
                String thisBatchParentStructNumber = structNumberToBoIdMap.inverse().get(thisBatchParentId);
                if (HRStringUtils.isNotEmpty(thisBatchParentStructNumber)) {
                    // 循环校验上级组织的上级组织，保证该方案不出现组织环
                    if (HRStringUtils.isEmpty(errorMsg)) {
                    }
                    checkLongNumber(extendedDataEntity, structProjectDy, effDate, thisBatchParentStructNumber,
                        structNumber, errorMsg, structNumberToBoIdMap, structToDyMap, billStructMap,
                        thisBatchChildToParentMap, thisBillChildToParentMap, checkSet);
                }
            }
            // Null when the org's bill had no entry with both a scheme and a parent, so the
            // same-bill link is skipped.
            if (thisBillChildToParentMap == null) {
                return;
            }
            // Uses the same scheme_boid key as billStructMap, for example 10_200.
            Long thisBillParentBoId = thisBillChildToParentMap.get(boIdKey);
            // 校验当前单据组织，上级组织的上级成环
            if (thisBillParentBoId != null) {
                String thisBillParentStructNumber = structNumberToBoIdMap.inverse().get(thisBillParentBoId);
                if (HRStringUtils.isNotEmpty(thisBillParentStructNumber)) {
                    // 循环校验上级组织的上级组织，保证该方案不出现组织环
                    if (HRStringUtils.isEmpty(errorMsg)) {
                    }
                    checkLongNumber(extendedDataEntity, structProjectDy, effDate, thisBillParentStructNumber,
                        structNumber, errorMsg, structNumberToBoIdMap, structToDyMap, billStructMap,
                        thisBatchChildToParentMap, thisBillChildToParentMap, checkSet);
                }
            }
        }
    }

    @Override
    protected void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }
}
