/*
 * Rejects administrative organization changes whose cooperation relationships would form a loop.
 * validate first groups the cooperation entries of all organizations on the same batch bill into
 * CycleOrgBean lists per bill id through buildCycleOrgBeanList. It also loads the in-transit bill
 * cooperation relations once. For every cooperation entry of each organization it then builds the
 * current relation and runs up to three AdminOrgProcessBillHelper.containsCycle searches: against
 * data effective on the organization's effective date, against in-transit bills, and against the
 * other organizations on its own bill. Each loop found adds its own error, so one organization can
 * collect several messages.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.models.CycleOrgBean;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgBatchBillHelper;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.haos.business.util.PropertyGetUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description：协作关系校验器（协作关系和协作关系构成闭环，直接回绝）
 */
public class AdminOrgCoopLoopValidator extends AdminOrgAbstractBizRuleValidator {

    /**
     * Message for a loop within effective data; the single placeholder takes the cooperation
     * relationship type name.
     */
    private final String msg = ResManager.loadKDString("“%1$s”协作关系出现协作循环，请修改。", "AdminOrgCoopLoopValidator_0", "hrmp-haos-opplugin");

    /**
     * The second placeholder receives the comma-joined bill numbers found along the returned loop
     * path.
     */
    private final String bill_msg = ResManager.loadKDString("“%1$s”协作关系和在途单据“%2$s”的协作关系构成协作循环，请修改。", "AdminOrgCoopLoopValidator_1", "hrmp-haos-opplugin");

    private final String this_bill_msg = ResManager.loadKDString("“%1$s”协作关系和本单据的数据的协作关系构成协作循环，请修改。", "AdminOrgCoopLoopValidator_2", "hrmp-haos-opplugin");

    @Override
    public void validate() {

        // Bill ids are gathered first so the batch bill entries of all entities come back in one
        // call; ids of zero or below mean the organization is on no batch bill and are left out.
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long billId = adminOrg.getLong("billid");
            if (billId > 0) {
                billIds.add(billId);
            }
        }

        Map<Long, List<DynamicObject>> batchBillEntryOrgDys =
                OrgBatchBillHelper.getBatchBillEntryOrgByBillIds(billIds);
        // Converted beans per bill id, looked up later by each entity's billid for the same-bill
        // check.
        Map<Long, List<CycleOrgBean>> batchBillCycleOrgBeans = Maps.newHashMapWithExpectedSize(batchBillEntryOrgDys.size());

        for (Map.Entry<Long, List<DynamicObject>> entry : batchBillEntryOrgDys.entrySet()) {
            batchBillCycleOrgBeans.put(entry.getKey(), this.buildCycleOrgBeanList(entry.getValue()));
        }

        // 查询在途单据的协作关系
        List<CycleOrgBean> billOrgCoopList = AdminOrgProcessBillHelper.queryBillOrgCoopList(null, false);

        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject adminOrg = dataEntity.getDataEntity();
            DynamicObjectCollection coopCollection = adminOrg.getDynamicObjectCollection("cooprelentryentity");
            if (CollectionUtils.isEmpty(coopCollection)) {
                // 无协作关系则跳过
                continue;
            }

            // The effective date selects which effective cooperation data the first check compares
            // against, so that data is queried again for every organization that has cooperation
            // entries.
            Date effDate = adminOrg.getDate("bsed");

            // 查询生效日期下的协作数据（不含隶属关系）
            List<CycleOrgBean> orgBeanList =
                    AdminOrgProcessBillHelper.queryCoopOrgCollNotIncludeSubordination(effDate);

            long boId = adminOrg.getLong("boid");

            long billId = adminOrg.getLong("billid");

            // Null when billId is 0 or the bill returned no entries, which turns off the same-bill
            // check below for this organization.
            List<CycleOrgBean> thisBillCycleOrgBean = batchBillCycleOrgBeans.get(billId);

            for (DynamicObject coopEntry : coopCollection) {
                // Entries lacking a cooperating organization or a relationship type are skipped,
                // since no relation can be built from them.
                long coopOrgId = PropertyGetUtils.getDyBdPropId(coopEntry, "cooporgteam");
                if (coopOrgId == 0) {
                    continue;
                }
                DynamicObject coopRelTypeDy = coopEntry.getDynamicObject("coopreltype");
                if (coopRelTypeDy == null) {
                    continue;
                }
                String coopRelTypeName = coopRelTypeDy.getString("name");
                long coopTypeId = coopRelTypeDy.getLong("id");
                // The relation being saved, from this organization's boid to the cooperating
                // organization, is the starting point passed to all three searches.
                CycleOrgBean currentOrgBean = AdminOrgProcessBillHelper.assembleCurrentCycleOrg(boId, coopOrgId, adminOrg.getDate("bsed"));

                // These groupings are rebuilt for every entry; this type lookup gives the effective
                // relations of the same type, the only ones the first search walks.
                Map<Long, List<CycleOrgBean>> adminCoopTypeIdBeanMap =
                        orgBeanList.stream().collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));
                List<CycleOrgBean> adminCycleOrgList = adminCoopTypeIdBeanMap.get(coopTypeId);

                // 当前的协作关系是否有闭环
                if (!CollectionUtils.isEmpty(adminCycleOrgList)) {
                    // The graph for this check is the effective relations of the matching type,
                    // keyed by getOrgId, which for effective data holds the organization's boid;
                    // the two checks below pass same-type beans keyed by getOrgBoid.
                    Map<Long, List<CycleOrgBean>> adminCoopMap =
                            adminCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgId, Collectors.toList()));
                    // A non-empty deque is taken to mean a loop was found.
                    Deque<CycleOrgBean> cycleOrgBeans = AdminOrgProcessBillHelper.containsCycle(currentOrgBean, adminCoopMap, true);
                    if (!CollectionUtils.isEmpty(cycleOrgBeans)) {
                        // 构成闭环则添加错误信息
                        String errorMsg = String.format(Locale.ROOT, msg, coopRelTypeName);
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }

                Map<Long, List<CycleOrgBean>> billCoopTypeIdBeanMap =
                        billOrgCoopList.stream().collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));

                List<CycleOrgBean> billCycleOrgList = billCoopTypeIdBeanMap.get(coopTypeId);
                if (!CollectionUtils.isEmpty(billCycleOrgList)) {
                    // In-transit relations of the same type, keyed by organization boid, form the
                    // graph for the second check.
                    Map<Long, List<CycleOrgBean>> billCoopMap =
                            billCycleOrgList.stream().collect(Collectors.groupingBy(CycleOrgBean::getOrgBoid, Collectors.toList()));
                    Deque<CycleOrgBean> billCycleOrgBeans = AdminOrgProcessBillHelper.containsCycle(currentOrgBean, billCoopMap, false);
                    // An error is added only when the path is non-empty and its first bean carries
                    // a bill number; a path whose first bean has none adds nothing.
                    if (!CollectionUtils.isEmpty(billCycleOrgBeans) && !HRStringUtils.isEmpty(billCycleOrgBeans.getFirst().getBillNo())) {
                        // Collecting into a set drops repeated bill numbers, so beans from bills
                        // A, B and A again yield "A,B" in no fixed order.
                        Set<String> billNoSet = billCycleOrgBeans.stream().map(CycleOrgBean::getBillNo).collect(Collectors.toSet());
                        String billNoStr = String.join(",", billNoSet);
                        String errorMsg = String.format(Locale.ROOT, bill_msg, coopRelTypeName, billNoStr);
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }


                // 当前的协作关系和本次同一个单据的数据的协作关系是否有闭环
                if (thisBillCycleOrgBean != null) {
                    // Same-bill beans are narrowed to the current type and keyed by organization
                    // boid, mirroring the in-transit check; the same bill-number condition on the
                    // first path bean applies.
                    Map<Long, List<CycleOrgBean>> thisBillCycleOrgBeanMap =
                            thisBillCycleOrgBean.stream().collect(Collectors.groupingBy(CycleOrgBean::getCoopTypeId, Collectors.toList()));
                    List<CycleOrgBean> thisBillCycleOrgList = thisBillCycleOrgBeanMap.get(coopTypeId);
                    if (!CollectionUtils.isEmpty(thisBillCycleOrgList)) {
                        Map<Long, List<CycleOrgBean>> thisBillCoopMap = thisBillCycleOrgList.stream()
                                .collect(Collectors.groupingBy(CycleOrgBean::getOrgBoid, Collectors.toList()));
                        Deque<CycleOrgBean> thisBillCycleOrgBeans = AdminOrgProcessBillHelper.containsCycle(currentOrgBean, thisBillCoopMap, false);
                        if (!CollectionUtils.isEmpty(thisBillCycleOrgBeans) && !HRStringUtils.isEmpty(thisBillCycleOrgBeans.getFirst().getBillNo())) {
                            String errorMsg = String.format(Locale.ROOT, this_bill_msg, coopRelTypeName);
                            this.addErrorMessage(dataEntity, errorMsg);
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns each organization row of a batch bill into one CycleOrgBean per cooperation entry, so
     * a row with three entries yields three beans and a row with none yields nothing; null or
     * empty input returns an empty list.
     */
    private List<CycleOrgBean> buildCycleOrgBeanList(List<DynamicObject> orgDys) {
        if (orgDys == null || orgDys.isEmpty()) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<CycleOrgBean> cycleOrgBeanList = Lists.newArrayListWithExpectedSize(orgDys.size());
        for (DynamicObject orgDy : orgDys) {
            long boId = orgDy.getLong("adminorg.boid");
            long id = orgDy.getLong("adminorg.id");
            Date effDate = orgDy.getDate("bsed");
            // Bill rows carry no end date here, so every bean is treated as open-ended up to the
            // system maximum date.
            Date endDate = HRDateTimeUtils.getSysMaxDate();
            DynamicObjectCollection coopDys = orgDy.getDynamicObjectCollection("cooprelentryentity");
            for (DynamicObject coopDy : coopDys) {
                CycleOrgBean cycleOrg = new CycleOrgBean();
                cycleOrg.setOrgId(id);
                cycleOrg.setOrgBoid(boId);
                cycleOrg.setBsed(effDate);
                cycleOrg.setBsled(endDate);
                DynamicObject coopRelTypeDy = coopDy.getDynamicObject("coopreltype");
                // Type and cooperating organization stay unset when their references are missing;
                // the cooperating organization is stored by its boid, matching the boid keys used
                // for the same-bill graph.
                if (coopRelTypeDy != null) {
                    cycleOrg.setCoopTypeId(coopRelTypeDy.getLong("id"));
                }
                DynamicObject coopOrgTeamDy = coopDy.getDynamicObject("cooporgteam");
                if (coopOrgTeamDy != null) {
                    cycleOrg.setCoopOrgId(coopOrgTeamDy.getLong("boid"));
                }
                cycleOrgBeanList.add(cycleOrg);
            }
        }
        return cycleOrgBeanList;
    }
}
