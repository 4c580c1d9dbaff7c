/*
 * Checks the administrative organization numbers in the current batch against each other and
 * against stored records before they are saved. validate first gathers every number and business
 * id. It then runs three bulk queries: effective detail records, pending detail records and
 * platform organizations. It also reads the in-process bill list and an option-supplied map of
 * numbers already used in this bill. A single pass over the entities compares each number with all
 * of these sources. When a conflicting number is governed by a coding rule that forbids edits, it
 * is regenerated on the entity instead of being reported, and later checks use the new number.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.util.OrgCodeRuleUtils;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 行政组织编码校验
 * 1、本批次内行政组织编码是否重复
 * 2、编码是否已被其他行政组织、平台组织或在途单据使用
 */
public class AdminOrgNumberValidator extends AdminOrgAbstractBizRuleValidator {

    protected String msg = ResManager.loadKDString("相同的HR行政组织编码已存在，如果已启用了编码规则且不能修改，需修改另一个组织的编码或联系管理员前往”基础服务云>公共设置>编码规则配置>HR基础服务云>组织快速维护“修改编码规则。",
            "AdminOrgNumberValidator_0", "hrmp-haos-opplugin", new Object[0]);
    protected String msg_unitOrg = ResManager.loadKDString("行政组织编码在“基础服务云>企业建模>组织管理>行政组织/业务单元”中已存在。" +
            "需要明确HR新增的组织和平台组织是否为同一组织，如果是，" +
            "则需要将HR新增组织的编码和名称和平台组织保持一致，HR将自动拉取平台组织建立关系；" +
            "如果不是，则修改HR新增组织或者平台组织的编码再保存。", "AdminOrgNumberValidator_1", "hrmp-haos-opplugin",
            new Object[0]);
    protected String msg_process = ResManager.loadKDString("行政组织编码已存在在途单据[单据编号：%s]中，请修改。",
            "AdminOrgNumberValidator_2", "hrmp-haos-opplugin", new Object[0]);
    protected String future_msg = ResManager.loadKDString("%s与%s生效的数据行政组织编码相同，请修改。",
            "AdminOrgNumberValidator_3",
            "hrmp-haos-opplugin",
            new Object[0]);
    protected String number_special = ResManager.loadKDString("行政组织编码不允许有特殊的分隔符“!”，请修改。",
            "AdminOrgNumberValidator_4", "hrmp-haos-opplugin", new Object[0]);
    protected String msg_this_bill = ResManager.loadKDString("行政组织编码在本单中已存在，请修改。", "AdminOrgNumberValidator_5",
            "hrmp-haos-opplugin", new Object[0]);
    protected String msg_this_batch = ResManager.loadKDString("行政组织编码在本批次已存在，请修改。",
            "AdminOrgNumberValidator_6", "hrmp-haos-opplugin", new Object[0]);

    /**
     * The whole check is skipped for the disableorg and enableorg operations. A boid of 0 falls
     * back to the record's id, so an organization is never compared against a record of its own.
     */
    public void validate() {
        long otClassifyId = AdminOrgDetailConstants.ADMINORG_CLASSIFY_ID;
        ExtendedDataEntity[] entities = this.getDataEntities();
        // Both detail-table queries use the classification of the first entity only. A value of 0
        // keeps the default, so the whole batch is checked under one classification.
        DynamicObject dataEntity = entities[0].getDataEntity();
        long firstOtClassifyId = dataEntity.getLong("otclassify_id");
        if (firstOtClassifyId != 0L) {
            otClassifyId = firstOtClassifyId;
        }

        String opKey = this
                .getOption()
                .getVariableValue("adminorg_operation", "");
        if (!"disableorg".equals(opKey) && !"enableorg".equals(opKey)) {
            List<OrgBatchCheckDto> orgBatchCheckDtoList = this.getProcessOrgBatchCheckDtos();
            // In-process bills are grouped by number, so each entity later scans only the bills
            // that carry its own number.
            Map<String, List<OrgBatchCheckDto>> billNumListMap = orgBatchCheckDtoList.stream()
                    .collect(Collectors.groupingBy(OrgBatchCheckDto::getNumber));
            Set<String> numberSet = new HashSet<>(16);
            Set<Long> adminOrgBoIdSet = new HashSet<>(16);

            // This first pass only collects numbers and business ids, so each lookup below can run
            // as one query for the whole batch.
            for (ExtendedDataEntity extendedDataEntity : entities) {
                DynamicObject adminOrgDyn = extendedDataEntity.getDataEntity();
                String number = adminOrgDyn.getString("number");
                numberSet.add(number);
                long adminOrgId = adminOrgDyn.getLong("boid");
                if (adminOrgId == 0L) {
                    adminOrgId = adminOrgDyn.getLong("id");
                }

                adminOrgBoIdSet.add(adminOrgId);
            }

            Map<String, List<DynamicObject>> existNumberMap = this.queryExistNumber(numberSet, otClassifyId);
            Map<String, List<DynamicObject>> existFutureNumberMap = this.queryExistFutureNumber(numberSet, otClassifyId);
            Map<String, List<DynamicObject>> unitOrgExistNumberMap = this
                    .queryUnitOrgExistNumber(numberSet, adminOrgBoIdSet);
            // This is an optional JSON object from the caller that maps each number to an array of
            // org ids already using it in the same bill, such as {"A01":[101]}. An empty value
            // leaves the map empty and disables that check.
            String thisBillNewOrgNumberStr = this
                    .getOption()
                    .getVariableValue("OP_VALIDATOR_BILL_ORG_NEW_ORG_NUMBERS_KEY", "");
            Map<String, JSONArray> thisBillNumberToOrgIdMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(thisBillNewOrgNumberStr)) {
                JSONObject jsonObject = JSONObject.parseObject(thisBillNewOrgNumberStr);

                for (String orgNumber : jsonObject.keySet()) {
                    JSONArray idArray = jsonObject.getJSONArray(orgNumber);
                    thisBillNumberToOrgIdMap.put(orgNumber, idArray);
                }
            }

            // The set is reused to hold the numbers seen so far in this pass. It detects in-batch
            // duplicates and also stops regenerated numbers from repeating ones already taken.
            numberSet.clear();
            for (ExtendedDataEntity extendedDataEntity : entities) {
                DynamicObject dyn = extendedDataEntity.getDataEntity();
                String number = dyn.getString("number");
                if (HRStringUtils.isNotEmpty(number)) {
                    //批次内重复
                    if (numberSet.contains(number)) {
                        // The second and later entities carrying a number are reported or
                        // renumbered; the first one keeps its number.
                        number = this.addErrorMessage(extendedDataEntity, this.msg_this_batch, true, numberSet);
                    }

                    numberSet.add(number);
                    long boId = dyn.getLong("boid");
                    if (boId == 0L) {
                        boId = dyn.getLong("id");
                    }

                    // An effective record with the same number belongs to another organization
                    // when its boid differs. One such record is enough, hence the break.
                    List<DynamicObject> numberDys = existNumberMap.get(number);
                    if (numberDys != null && !numberDys.isEmpty()) {
                        for (DynamicObject numberDy : numberDys) {
                            long dbBoId = numberDy.getLong("boid");
                            if (dbBoId != boId) {
                                // From here on, number may be a regenerated value. The later
                                // lookups use it, while the maps were keyed by the original
                                // numbers.
                                number = this.addErrorMessage(extendedDataEntity, this.msg, true, numberSet);
                                break;
                            }
                        }
                    }

                    //本单中该编码已被其他组织使用
                    if (thisBillNumberToOrgIdMap.containsKey(number)) {
                        JSONArray billOrgIdArrays = thisBillNumberToOrgIdMap.get(number);
                        if (billOrgIdArrays != null) {
                            for (int index = 0; index < billOrgIdArrays.size(); index++) {
                                Long thisBillBoId = billOrgIdArrays.getLong(index);
                                // A null id counts as a different organization. There is no break,
                                // so every non-matching id triggers another error or renumbering
                                // attempt.
                                if (thisBillBoId == null || thisBillBoId != boId) {
                                    number = this.addErrorMessage(extendedDataEntity,
                                            String.format(Locale.ROOT, this.msg_this_bill), true, numberSet);
                                }
                            }
                        }
                    }

                    List<DynamicObject> futureNumberDys = existFutureNumberMap.get(number);
                    if (!CollectionUtils.isEmpty(futureNumberDys)) {
                        for (DynamicObject futureNumberDy : futureNumberDys) {
                            long dbBoId = futureNumberDy.getLong("boid");
                            if (dbBoId != boId) {
                                // The pending record's bsed date is formatted into the message
                                // next to the number.
                                Date bsed = futureNumberDy.getDate("bsed");
                                number = this.addErrorMessage(extendedDataEntity,
                                        String.format(Locale.ROOT, this.future_msg, number, HRDateTimeUtils.formatDate(bsed)), true, numberSet);
                            }
                        }
                    }

                    //恢复根数据不校验组织平台名称编码
                    if (!"rootreset".equals(opKey)) {
                        List<DynamicObject> unitOrgDys = unitOrgExistNumberMap.get(number);
                        if (!CollectionUtils.isEmpty(unitOrgDys)) {
                            for (DynamicObject unitOrgDy : unitOrgDys) {
                                long unitOrgId = unitOrgDy.getLong("id");
                                String unitOrgName = unitOrgDy.getString("name");
                                boolean isAdminOrg = unitOrgDy.getBoolean("fisadministrative");
                                //非自身对应的平台组织，且不是行政组织或名称不同时，提示
                                if ((unitOrgId != boId) && (!isAdminOrg
                                        || !HRStringUtils.equals(unitOrgName, dyn.getString("name")))) {
                                    number = this.addErrorMessage(extendedDataEntity, this.msg_unitOrg, true, numberSet);
                                }
                            }
                        }
                    }

                    // A number regenerated by the checks above is taken in this batch as well.
                    numberSet.add(number);
                    List<OrgBatchCheckDto> batchCheckDtoList = billNumListMap.get(number);
                    if (batchCheckDtoList != null) {
                        for (OrgBatchCheckDto orgBatchCheckDto : batchCheckDtoList) {
                            // In-process bills are only reported and never renumbered. Each
                            // conflicting bill adds its own message with its bill number.
                            if (!Objects.equals(orgBatchCheckDto.getOrgBoId(), boId)) {
                                String format = String.format(Locale.ROOT,
                                        this.msg_process, orgBatchCheckDto.getBillNo());
                                this.addErrorMessage(extendedDataEntity, format);
                            }
                        }
                    }

                    // This runs last, against the possibly regenerated number. Like the platform
                    // check, it is skipped for rootreset.
                    if (number.contains("!") && !"rootreset".equals(opKey)) {
                        this.addErrorMessage(extendedDataEntity, this.number_special);
                    }
                }
            }
        }
    }

    //从组织平台查询是否有编码相同的数据
    protected Map<String, List<DynamicObject>> queryUnitOrgExistNumber(Set<String> numberSet, Set<Long> adminOrgIdSet) {
        // Platform organizations are matched by number alone, without classification. A null load
        // result yields an empty map.
        HRBaseServiceHelper unitOrgServiceHelper = new HRBaseServiceHelper("bos_adminorg");
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        DynamicObject[] unitOrgs = unitOrgServiceHelper
                .load("id,number,name,isbizorg,fisadministrative", new QFilter[] {numberFilter});
        if (unitOrgs == null) {
            return Maps.newHashMapWithExpectedSize(0);
        } else {
            return Arrays.stream(unitOrgs).collect(Collectors.groupingBy((unitOrg) -> {
                return unitOrg.getString("number");
            }));
        }
    }

    /**
     * Returns effective detail records of the given classification that carry any batch number,
     * grouped by number. validate compares their boid with each entity's business id.
     */
    protected Map<String, List<DynamicObject>> queryExistNumber(Set<String> numberSet, Long otClassifyId) {
        HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        QFilter classifyFilter = new QFilter("otclassify", "=", otClassifyId);
        DynamicObject[] adminOrgDys = adminOrgServiceHelper
                .load("number,bsed,boid,bsled,iscurrentversion", new QFilter[] {numberFilter, classifyFilter,
                        QFilterHelper.createEffectingDataFilter()});
        if (adminOrgDys == null) {
            return Maps.newHashMapWithExpectedSize(0);
        } else {
            return Arrays.stream(adminOrgDys)
                    .collect(Collectors.groupingBy((dy) -> dy.getString("number")));
        }
    }

    protected Map<String, List<DynamicObject>> queryExistFutureNumber(Set<String> numberSet, Long otClassifyId) {
        HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter numberFilter = new QFilter("number", "in", numberSet);
        QFilter classifyFilter = new QFilter("otclassify", "=", otClassifyId);
        // Only to-be-effective rows that are not the current version are matched. bsed is loaded
        // so validate can put it in the message.
        QFilter dataFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        dataFilter.and(new QFilter("iscurrentversion", "=", "0"));
        DynamicObject[] adminOrgDys = adminOrgServiceHelper
                .load("number,bsed,boid", new QFilter[] {numberFilter, classifyFilter, dataFilter});
        if (adminOrgDys == null) {
            return Maps.newHashMapWithExpectedSize(0);
        } else {
            return Arrays.stream(adminOrgDys)
                    .collect(Collectors.groupingBy((dy) -> dy.getString("number")));
        }
    }

    /**
     * An error is recorded only when the number ends up unchanged and non-empty. With reset, a
     * rule-governed, non-editable number is regenerated and written back, and no error is added.
     * The returned value is the number the caller must keep using.
     */
    protected String addErrorMessage(ExtendedDataEntity dataEntity, String content, boolean reset,
                                     Set<String> numberSet) {
        DynamicObject org = dataEntity.getDataEntity();
        String oldNumber = org.getString("number");
        String newNumber = reset ? this.resetOrgNumber(org, numberSet) : oldNumber;
        if (HRStringUtils.isNotEmpty(oldNumber) && oldNumber.equals(newNumber)) {
            this.addErrorMessage(dataEntity, content);
        }

        return newNumber;
    }

    /**
     * 如果存在编码规则且编码不可修改，按编码规则重新生成编码
     */
    private String resetOrgNumber(DynamicObject org, Set<String> numberSet) {
        // The coding rule is looked up through the entity's org.id, not through the record's own
        // id.
        long unitOrgId = org.getLong("org.id");
        if (OrgCodeRuleUtils.isExistCodeRule(unitOrgId) && !OrgCodeRuleUtils.isModifiable(unitOrgId)) {
            String number = this.getNumberUnique(org, numberSet);
            org.set("number", number);
            return number;
        } else {
            return org.getString("number");
        }
    }

    /**
     * Asks the coding rule for a new number and recurses until the result is not in numberSet; a
     * null set accepts the first result. The new number is not added to the set here.
     */
    private String getNumberUnique(DynamicObject org, Set<String> numberSet) {
        long unitOrgId = org.getLong("org.id");
        String number = OrgCodeRuleUtils.getNumber(org, unitOrgId, true);
        if (numberSet != null && numberSet.contains(number)) {
            number = this.getNumberUnique(org, numberSet);
        }

        return number;
    }

    /**
     * Reads the in-process bill entries (number, org boid, bill number) from the shared validation
     * context. The method is protected, so a subclass can supply another list.
     */
    protected List<OrgBatchCheckDto> getProcessOrgBatchCheckDtos() {
        return this.getOrgValidateContext().getOrgBatchCheckDtoList();
    }
}
