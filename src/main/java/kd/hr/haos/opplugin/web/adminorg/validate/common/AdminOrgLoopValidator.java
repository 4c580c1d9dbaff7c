/*
 * Rejects admin-organisation saves whose chosen parent would make the organisation its own
 * ancestor. validate first gathers each entity's boid, its parent, the earliest effect date and
 * any bill id. It then loads the stored organisations, the parent changes pending in other bills
 * and the parent changes inside each entity's own bill, and fetches structure rows for every
 * organisation involved from OrgStructHelper. Each entity then goes to the recursive
 * checkLongNumber. That method walks up the parent's structure long numbers and follows pending,
 * same-batch and same-bill parent moves, and it adds an error when the entity's own struct number
 * turns up on that path.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgBatchBillHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgLoopValidator extends AdminOrgAbstractBizRuleValidator {

    private static final Log LOG = LogFactory.getLog(AdminOrgLoopValidator.class);

    /**
     * Each loop_* field is a localised message picked by the path on which the loop was found.
     * loop_future has one %1$s placeholder filled with an organisation name, and loop_process has
     * one filled with a bill number.
     */
    protected String loop_self = ResManager.loadKDString("不能选择自己或者自己的下级行政组织为上级行政组织，请修改。",
            "AdminOrgLoopValidator_1",
            "hrmp-haos-opplugin",
            new Object[0]);
    protected String loop_future = ResManager.loadKDString(
            "不能选择未来调整为自己下级的行政组织“%1$s”为上级行政组织，请修改。",
            "AdminOrgLoopValidator_2",
            "hrmp-haos-opplugin",
            new Object[0]);

    protected String loop_process = ResManager.loadKDString(
            "不能选择在在途单据[单据编号：%1$s]中为自己的下级组织为上级行政组织，请修改。",
            "AdminOrgLoopValidator_3",
            "hrmp-haos-opplugin",
            new Object[0]);

    protected String loop_this_bill = ResManager.loadKDString(
            "不能选择在本单中的自己或者自己的下级行政组织为上级行政组织，请修改。",
            "AdminOrgLoopValidator_4",
            "hrmp-haos-opplugin",
            new Object[0]);

    protected String loop_this_batch = ResManager.loadKDString(
            "不能选择在本批次中的自己或者自己的下级行政组织为上级行政组织，请修改。",
            "AdminOrgLoopValidator_5",
            "hrmp-haos-opplugin",
            new Object[0]);

    @Override
    public void validate() {

        //获取操作来源的调整方案id，如果获取不到，则用全局方案
        String opStructProjectId = this.getOption().getVariableValue("OP_STRUCT_PROJECT_ID_KEY", "");
        // The structure project id comes from the operation option when it is set and otherwise
        // defaults to AdminOrgConstants.ADMINORG_STRUCT. A non-numeric option value makes
        // Long.parseLong throw NumberFormatException.
        long structProjectId = AdminOrgConstants.ADMINORG_STRUCT;
        if (HRStringUtils.isNotEmpty(opStructProjectId)) {
            structProjectId = Long.parseLong(opStructProjectId);
        }

        // queryBoIds gathers every organisation whose structure rows may be needed: the entities,
        // their new parents, and organisations named in pending or same-bill parent changes. boIds
        // holds only the entities and drives the database load.
        Set<Long> queryBoIds = Sets.newHashSetWithExpectedSize(dataEntities.length);

        Set<Long> boIds = Sets.newHashSetWithExpectedSize(dataEntities.length);

        Set<Long> billIds = Sets.newHashSetWithExpectedSize(dataEntities.length);

        // startDate starts at today and is lowered to the earliest bsed among the entities, so the
        // structure query covers every effect date checked later. For example, effect dates two
        // and five days back give a query start five days back.
        Date startDate = HRDateTimeUtils.getNowDate();
        ValidateContext validateContext = this.getValidateContext();
        // Bill-related lookups run only when the validated entity type has a billid property.
        // Without it no pending or same-bill changes are loaded, and billId stays 0 for every
        // entity.
        boolean existBillId = false;
        if (validateContext != null) {
            MainEntityType entityType = validateContext.getBillEntityType();
            if (entityType != null) {
                existBillId = null != entityType.getProperty("billid");
            }
        }

        //提取数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long boId = adminOrg.getLong("boid");
            boIds.add(boId);
            queryBoIds.add(boId);
            long parentId = adminOrg.getLong("parentorg.id");
            // A parent id of 0 means no parent is set, so nothing is added for it.
            if (parentId != 0L) {
                queryBoIds.add(parentId);
            }
            Date orgEffectDate = adminOrg.getDate("bsed");
            if (orgEffectDate != null && orgEffectDate.before(startDate)) {
                startDate = orgEffectDate;
            }
            if (existBillId) {
                long billId = adminOrg.getLong("billid");
                if (billId > 0L) {
                    billIds.add(billId);
                }
            }
        }
        LOG.info("AdminOrgLoopValidator_query_boIds={}", boIds);

        DynamicObject[] dbOrgDys = OrgRepository.getInstance().loadByPks(boIds);
        // Rows are keyed by boid. If two rows share a boid, the merge function keeps the later
        // one, which also stops toMap from throwing on duplicate keys.
        Map<Long, DynamicObject> dbOrgMap = Arrays.stream(dbOrgDys)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), Function.identity(),
                        (k1, k2) -> k2));
        LOG.info("AdminOrgLoopValidator_db_boIds={}", dbOrgMap.keySet());

        //在途单据中的组织调整
        List<OrgBatchCheckDto> orgBatchCheckDtoList = Lists.newArrayListWithExpectedSize(0);
        // Pending bills are queried only in the bill context. Only parent-change rows matter
        // there, and both the moved organisation and its new parent need structure rows.
        if(existBillId) {
            orgBatchCheckDtoList = AdminOrgProcessBillHelper.queryBillOrgList();
            for (OrgBatchCheckDto orgBatchCheckDto : orgBatchCheckDtoList) {
                Long changeTypeId = orgBatchCheckDto.getChangeTypeId();
                if (AdminOrgDetailConstants.CHANGE_TYPE_PARENT.equals(changeTypeId)) {
                    queryBoIds.add(orgBatchCheckDto.getOrgBoId());
                    Long afterParentBoId = orgBatchCheckDto.getAfterParentBoId();
                    if (afterParentBoId != null) {
                        queryBoIds.add(afterParentBoId);
                    }
                }
            }
        }

        //key为单据id，value为本单的组织绑定
        Map<Long,Map<Long, Long>> thisBillChildToParentMap = Maps.newHashMapWithExpectedSize(billIds.size());
        // Each bill's parent-change rows become a child-to-parent map stored under that bill id,
        // so an entity is later checked only against moves in its own bill. Bills without such
        // rows get no map.
        if(!billIds.isEmpty()) {
            Map<Long,List<DynamicObject>> batchBillEntryOrgMap =
                    OrgBatchBillHelper.getBatchBillEntryOrgByBillIds(billIds);
            for(Map.Entry<Long,List<DynamicObject>> billEntry : batchBillEntryOrgMap.entrySet()){
                List<DynamicObject> orgEntryList = billEntry.getValue();
                if(orgEntryList == null || orgEntryList.isEmpty()){
                    continue;
                }
                for(DynamicObject orgEntry : orgEntryList){
                    long changeTypeId = orgEntry.getLong("changetype.id");
                    if (AdminOrgDetailConstants.CHANGE_TYPE_PARENT.equals(changeTypeId)) {
                        long orgBoId = orgEntry.getLong("adminorg.boid");
                        long parentBoId = orgEntry.getLong("parentorg.boid");
                        Map<Long, Long> childToParentMap =
                                thisBillChildToParentMap.computeIfAbsent(billEntry.getKey(),
                                        key -> Maps.newHashMapWithExpectedSize(orgEntryList.size()));
                        // If one bill has several rows for the same child boid, the last row's
                        // parent wins.
                        childToParentMap.put(orgBoId, parentBoId);
                        queryBoIds.add(orgBoId);
                        queryBoIds.add(parentBoId);
                    }
                }
            }
        }

        //key为structNumber，value为boId
        BiMap<String, Long> structNumberToBoIdMap = HashBiMap.create(queryBoIds.size() * 15);
        //key为方案id_structNumber，value为架构信息
        Map<String, List<DynamicObject>> allStructNumberMap
                = OrgStructHelper.getAllStructNumberMap(Lists.newArrayList(structProjectId), queryBoIds, startDate, structNumberToBoIdMap);


        //key为在途调整上级的boid，value为调整后上级boid
        Map<Long, Long> billChildToParentMap = Maps.newHashMapWithExpectedSize(orgBatchCheckDtoList.size());
        //key为在途调整的调整行政组织boid，value为实体
        Map<Long, OrgBatchCheckDto> billMap = Maps.newHashMapWithExpectedSize(orgBatchCheckDtoList.size());
        // structNumberToBoIdMap starts empty and is only read after getAllStructNumberMap, so its
        // structNumber-to-boId entries, and the inverse used for boId-to-structNumber lookups,
        // come from that call. This loop indexes pending parent changes by the moved organisation.
        // A later dto for the same boid replaces an earlier one in both maps, and a dto with no
        // new parent goes into billMap only.
        for(OrgBatchCheckDto orgBatchCheckDto : orgBatchCheckDtoList){
            Long changeTypeId = orgBatchCheckDto.getChangeTypeId();
            if (AdminOrgDetailConstants.CHANGE_TYPE_PARENT.equals(changeTypeId)) {
                Long afterParentBoId = orgBatchCheckDto.getAfterParentBoId();
                if (afterParentBoId != null) {
                    billChildToParentMap.put(orgBatchCheckDto.getOrgBoId(), afterParentBoId);
                }
                billMap.put(orgBatchCheckDto.getOrgBoId(),orgBatchCheckDto);
            }
        }

        // Entries are added as entities are checked, so each entity sees the new parents of
        // entities before it in dataEntities but not of those after it.
        Map<Long, Long> thisBatchChildToParentMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        //校验赋值
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long boId = adminOrg.getLong("boid");
            Date orgEffectDate = adminOrg.getDate("bsed");

            // Entities whose boid has no stored row are logged and skipped without any loop check.
            DynamicObject dbOrgDy = dbOrgMap.get(boId);
            if(dbOrgDy == null){
                LOG.info("AdminOrgLoopValidator_dbOrgDy_is_null_boId={}",boId);
                continue;
            }

            // The struct number is read from the stored row, while the parent's struct number
            // comes from the incoming parent reference.
            String structNumber = dbOrgDy.getString("structnumber");
            DynamicObject parentOrg = adminOrg.getDynamicObject("parentorg");

            long billId = 0L;
            if (existBillId) {
                billId = adminOrg.getLong("billid");
            }

            // The check needs a parent, a stored struct number and an effect date; otherwise the
            // entity is neither checked nor recorded for later entities. thisBillBoIdMap is null
            // when billId is 0 or the bill has no parent-change rows, and checkLongNumber allows
            // that.
            if (parentOrg != null && HRStringUtils.isNotEmpty(structNumber) && orgEffectDate != null) {
                String parentStructNumber = parentOrg.getString("structnumber");
                Map<Long, Long> thisBillBoIdMap = thisBillChildToParentMap.get(billId);
                LOG.info("AdminOrgLoopValidator_structNumber={}", structNumber);
                LOG.info("AdminOrgLoopValidator_parent_structNumber={}", parentStructNumber);
                // A fresh checkSet for each entity keeps the struct numbers visited for one entity
                // from cutting short the walk for another.
                checkLongNumber(dataEntity, structProjectId, orgEffectDate, parentStructNumber, structNumber, null, structNumberToBoIdMap,
                        allStructNumberMap, billChildToParentMap, billMap, thisBatchChildToParentMap, thisBillBoIdMap,
                        Sets.newHashSetWithExpectedSize(16));
                // The entity's new parent is recorded only after its own check, so the move is
                // visible only to entities validated later.
                thisBatchChildToParentMap.put(boId, parentOrg.getLong("boid"));
            }
        }

    }

    /**
     * 校验上下级关系中是否存在“环”
     *
     * @param extendedDataEntity          数据实体
     * @param structProjectId             调整方案id
     * @param effDate                     调整生效日
     * @param parentStructNumber          上级structnumber
     * @param structNumber                组织structnumber
     * @param errorMsg                    场景提示
     * @param structNumberToBoIdMap       structnumber与boId Map
     * @param structToDyMap               structnumber与架构信息Map
     * @param billChildToParentMap        在途单据组织绑定上下级Map
     * @param billMap                     在途调整Map
     * @param thisBatchChildToParentMap   本批次下级组织与上级绑定关系Map
     * @param thisBillChildToParentMap    本单下级组织上级绑定关系Map
     * @param checkSet                    已检查的上级组织集合
     */
    private void checkLongNumber(ExtendedDataEntity extendedDataEntity, long structProjectId, Date effDate,
                                 String parentStructNumber, String structNumber, String errorMsg,
                                 BiMap<String, Long> structNumberToBoIdMap,
                                 Map<String, List<DynamicObject>> structToDyMap,
                                 Map<Long, Long> billChildToParentMap,
                                 Map<Long, OrgBatchCheckDto> billMap,
                                 Map<Long, Long> thisBatchChildToParentMap,
                                 Map<Long, Long> thisBillChildToParentMap,
                                 Set<String> checkSet) {
        // checkSet holds every struct number already visited for this entity. This stops the
        // recursion from looping on shared ancestors or on cycles among pending moves, and means
        // each organisation is checked once.
        if (checkSet.contains(parentStructNumber)) {
            return;
        }
        checkSet.add(parentStructNumber);
        if (HRStringUtils.isNotEmpty(parentStructNumber)) {
            String key = structProjectId + "_" + parentStructNumber;
            // Every row found for the key is examined. Rows whose end date is missing or before
            // the effect date are ignored, so only structure still valid on that date counts.
            List<DynamicObject> structDys = structToDyMap.get(key);
            if (structDys != null && !structDys.isEmpty()) {
                for (DynamicObject structDy : structDys) {
                    Date startDate = structDy.getDate("startdate");
                    Date endDate = structDy.getDate("enddate");
                    if (endDate != null && (endDate.compareTo(effDate) >= 0)) {
                        String structLongNumber = structDy.getString("structlongnumber");
                        if (HRStringUtils.isNotEmpty(structLongNumber)) {

                            // If the entity's struct number is a part of this organisation's long
                            // number, the candidate parent already lies at or below the entity, so
                            // choosing it would close a loop. Example: entity number B and long
                            // number A!B!C gives an error; A!B1!C does not. A message passed down from a pending,
                            // batch or bill branch wins. Otherwise a row starting after the effect
                            // date reports loop_future with that row's organisation name, and any
                            // other row reports loop_self.
                            if (("!" + structLongNumber + "!").contains("!" + structNumber + "!")) {
                                String tempMsg = null;
                                if (HRStringUtils.isNotEmpty(errorMsg)) {
                                    tempMsg = errorMsg;
                                }
                                if (startDate != null && startDate.after(effDate)) {
                                    DynamicObject orgDy = structDy.getDynamicObject("adminorg");
                                    String msg = String.format(loop_future, orgDy.getString("name"));
                                    addErrorMessage(extendedDataEntity, HRStringUtils.isNotEmpty(tempMsg) ? tempMsg : msg);
                                    // break leaves the row loop after one error, but the pending,
                                    // batch and bill checks below still run.
                                    break;
                                }
                                addErrorMessage(extendedDataEntity, HRStringUtils.isNotEmpty(tempMsg) ? tempMsg : loop_self);
                                break;
                            }

                            // With no loop on this row, every segment of the long number is
                            // checked in turn, from the last segment to the first. For A!B!C that
                            // is C, then B, then A, and any segment already in checkSet returns at
                            // once.
                            String[] structNumbers = structLongNumber.split("!");
                            for (int index = structNumbers.length - 1; index >= 0; index--) {
                                String nextCheckStructNumber = structNumbers[index];
                                checkLongNumber(extendedDataEntity, structProjectId, effDate, nextCheckStructNumber,
                                        structNumber, errorMsg, structNumberToBoIdMap, structToDyMap,
                                        billChildToParentMap, billMap, thisBatchChildToParentMap,
                                        thisBillChildToParentMap, checkSet);
                            }
                        }
                    }
                }
            }

            // Besides the stored structure, the organisation reached here may be moved by a
            // pending bill, by an earlier entity of this batch or by a row of the entity's own
            // bill. Each such new parent is followed by turning its boId back into a struct number
            // through the inverse map, and it is skipped when no struct number is known.
            Long boId = structNumberToBoIdMap.get(parentStructNumber);
            if (boId != null) {
                Long billParentBoId = billChildToParentMap.get(boId);
                if (billParentBoId != null) {
                    //处理在途调整
                    String billParentStructNumber = structNumberToBoIdMap.inverse().get(billParentBoId);
                    if (HRStringUtils.isNotEmpty(billParentStructNumber)) {
                        //如果父id存在，则进行校验
                        OrgBatchCheckDto orgBatchCheckDto = billMap.get(boId);
                        String tempErrorMsg = null;
                        if (orgBatchCheckDto != null) {
                            // The pending branch passes a message naming that bill's number
                            // instead of the inherited errorMsg.
                            tempErrorMsg = String.format(loop_process, orgBatchCheckDto.getBillNo());
                        }
                        checkLongNumber(extendedDataEntity, structProjectId, effDate, billParentStructNumber,
                                structNumber, tempErrorMsg, structNumberToBoIdMap, structToDyMap, billChildToParentMap,
                                billMap, thisBatchChildToParentMap, thisBillChildToParentMap, checkSet);
                    }
                }

                //处理本批次调整
                Long thisBatchParentId = thisBatchChildToParentMap.get(boId);
                if (thisBatchParentId != null) {
                    String thisBatchParentStructNumber = structNumberToBoIdMap.inverse().get(thisBatchParentId);
                    if (HRStringUtils.isNotEmpty(thisBatchParentStructNumber)) {
                        //如果父id存在，则进行校验
                        if (HRStringUtils.isEmpty(errorMsg)) {
                            // This assignment changes errorMsg for the rest of this call, so a
                            // same-bill branch reached afterwards reports loop_this_batch. A
                            // message that was already inherited is kept.
                            errorMsg = loop_this_batch;
                        }
                        checkLongNumber(extendedDataEntity, structProjectId, effDate, thisBatchParentStructNumber,
                                structNumber, errorMsg, structNumberToBoIdMap, structToDyMap, billChildToParentMap,
                                billMap, thisBatchChildToParentMap, thisBillChildToParentMap, checkSet);
                    }
                }

                // thisBillChildToParentMap is null when the entity has no bill or its bill has no
                // parent-change rows.
                if (thisBillChildToParentMap != null) {
                    Long thisBillParentBoId = thisBillChildToParentMap.get(boId);
                    if (thisBillParentBoId != null) {
                        //处理本单调整
                        String thisBillParentStructNumber = structNumberToBoIdMap.inverse().get(thisBillParentBoId);
                        if (HRStringUtils.isNotEmpty(thisBillParentStructNumber)) {
                            //如果父id存在，则进行校验
                            if (HRStringUtils.isEmpty(errorMsg)) {
                                errorMsg = loop_this_bill;
                            }
                            checkLongNumber(extendedDataEntity, structProjectId, effDate, thisBillParentStructNumber,
                                    structNumber, errorMsg, structNumberToBoIdMap, structToDyMap, billChildToParentMap,
                                    billMap, thisBatchChildToParentMap, thisBillChildToParentMap, checkSet);
                        }
                    }
                }

            }
        }
    }
}
