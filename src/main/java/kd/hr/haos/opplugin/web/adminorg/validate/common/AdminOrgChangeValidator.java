/*
 * Rejects admin org changes that clash with the org's state. It catches a missing or disabled org,
 * in-flight bills, pending future-dated records, an org being disabled in this same bill, and
 * another change type for the same org in this bill. It collects the entities' boids, then loads
 * scenes, change types, stored orgs, in-flight checks and future records from the shared context.
 * It also reads two JSON option values that describe the rest of the current bill. Each entity is
 * checked on its own, and all rules except the missing-org one run only when a change scene is
 * set.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 检查行政组织变动：组织是否停用或不存在、是否存在在途单据、未来生效数据及本单内的其他变动
 */
public class AdminOrgChangeValidator extends AdminOrgAbstractBizRuleValidator {

    protected String disable_default_msg = ResManager.loadKDString("行政组织已停用或不存在，请修改。", "AdminOrgChangeValidator_0", "hrmp-haos-opplugin", new Object[0]);
    protected String disable_msg = ResManager.loadKDString("行政组织“%1$s”已停用或不存在，请修改。", "AdminOrgChangeValidator_1", "hrmp-haos-opplugin", new Object[0]);
    protected String this_bill_disable_msg = ResManager.loadKDString("行政组织“%1$s”在本单已停用，请修改。", "AdminOrgChangeValidator_2", "hrmp-haos-opplugin", new Object[0]);
    protected String process_msg = ResManager.loadKDString("行政组织已存在在途单据[单据编号：%1$s]的%2$s中，不允许同时对组织进行多种变动操作。", "AdminOrgChangeValidator_3", "hrmp-haos-opplugin", new Object[0]);
    protected String future_msg = ResManager.loadKDString("行政组织有未来%1$s的待生效数据，需要将未来生效的数据撤销后才可调整。", "AdminOrgChangeValidator_4", "hrmp-haos-opplugin", new Object[0]);
    protected String this_bill_msg = ResManager.loadKDString("行政组织已存在“%1$s”中，不允许同时对组织进行多种变动操作。", "AdminOrgChangeValidator_5", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        // 获取编辑或者新增的所有行政组织ids
        Set<Long> orgBoIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            orgBoIds.add(orgDy.getLong("boid"));
        }

        // 是否导入
        boolean isImport = Boolean.parseBoolean(getOption().getVariableValue("isimport", ""))
                || HRStringUtils.isNotEmpty(getOption().getVariableValue("importtag_of_datasource", ""));

        // 所有变动场景
        Map<Long, DynamicObject> sceneMap = getOrgValidateContext().getSceneMap();
        // 所有变动类型
        Map<Long, DynamicObject> changeTypeMap = getOrgValidateContext().getChangeTypeMap();
        // 根据行政组织ids查询所有行政组织信息
        Map<Long, DynamicObject> orgDbMap = getOrgValidateContext().getOrgDbMap(orgBoIds);
        // 行政组织在途单据变动信息
        List<OrgBatchCheckDto> orgBatchCheckDtoList = getOrgValidateContext().getOrgBatchCheckDtoList();
        // 按组织ID分组
        Map<Long, List<OrgBatchCheckDto>> processMap = orgBatchCheckDtoList.stream()
                .collect(Collectors.groupingBy(OrgBatchCheckDto::getOrgBoId));
        // 获取现有行政组织中包含的未来生效记录
        Map<Long, DynamicObject> futureMap = getOrgValidateContext().getFutureMap(orgBoIds);
        // 本单中将被停用的行政组织ids
        String thisBillDisableOrgIdStr = getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_DISABLE_KEY", "");
        // The option holds a JSON array of boids, for example "[101,102]". An empty or missing
        // option gives an empty set.
        Set<Long>thisBillToBeDisableOrgIdSet = HRStringUtils.isEmpty(thisBillDisableOrgIdStr)
                ? Sets.newHashSet() : Sets.newHashSet(JSON.parseArray(thisBillDisableOrgIdStr, Long.class));
        // 本单各行政组织涉及的变动类型ids
        String thisBillAllDataStr = getOption().getVariableValue("OP_VALIDATOR_BILL_ORG_ALL_CHANGE_ORG_KEY", "");
        // The option holds a JSON object keyed by boid as a string, with each value an array of
        // change type ids, for example {"101":[5,7]}. It stays null when the option is empty,
        // which skips the same-bill rule.
        JSONObject thisBillAllData = null;
        if(HRStringUtils.isNotEmpty(thisBillAllDataStr)){
            thisBillAllData = JSONObject.parseObject(thisBillAllDataStr);
        }


        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            long orgBoId = orgDy.getLong("boid");
            // 当前校验组织数据
            DynamicObject orgDbDy = orgDbMap.get(orgBoId);
            // When no stored org exists for the boid, only the default message is added and none
            // of the later rules run for this entity.
            if (orgDbDy == null) {
                addErrorMessage(dataEntity, disable_default_msg);
            } else {
                DynamicObject changeSceneDy = orgDy.getDynamicObject("changescene");
                if (changeSceneDy != null) {
                    // 通过变动场景id取变动场景的变动类型
                    long sceneId = changeSceneDy.getLong("id");
                    DynamicObject dbSceneDy = sceneMap.get(sceneId);
                    // changeTypeId stays 0 when the scene id is not found in sceneMap, which also
                    // skips the disabled-state check.
                    long changeTypeId = 0L;
                    if (dbSceneDy != null) {
                        changeTypeId = dbSceneDy.getLong("orgchangetype.id");
                        // 变动类型为启用或修订生效的不校验停用状态
                        if (!AdminOrgDetailConstants.ID_CHANGETYPE_ENABLE.equals(changeTypeId)
                                && !AdminOrgDetailConstants.ID_CHANGETYPE_REVISEON.equals(changeTypeId)) {
                            // An enable value of "0" counts as disabled; any other value passes.
                            if ("0".equals(orgDbDy.getString("enable"))) {
                                String msg = String.format(Locale.ROOT, disable_msg, orgDy.getString("name"));
                                addErrorMessage(dataEntity, msg);
                            }
                        }
                    }

                    // 行政组织在途变动类型校验
                    List<OrgBatchCheckDto> batchCheckDtoList = processMap.get(orgBoId);
                    if (batchCheckDtoList != null && !batchCheckDtoList.isEmpty()) {
                        // 本单的在途数据不做控制
                        long billId = orgDy.getLong("billid");
                        for (OrgBatchCheckDto orgBatchCheckDto : batchCheckDtoList) {
                            Long checkDtoBillId = orgBatchCheckDto.getBillId();
                            if (checkDtoBillId == null || !checkDtoBillId.equals(billId)) {
                                String changeTypeName = orgBatchCheckDto.getChangeTypeName();
                                String msg = String.format(Locale.ROOT, process_msg, orgBatchCheckDto.getBillNo(), changeTypeName);
                                addErrorMessage(dataEntity, msg);
                            }

                        }
                    }

                    // 行政组织已存在其他未来生效记录时, 需先撤销再操作; 导入时只要存在未来生效记录即不允许
                    DynamicObject futureOrgDy = futureMap.get(orgBoId);
                    // Outside import, the future record is allowed only when it is this very
                    // record, matched by id. During import any future record for the org is
                    // rejected.
                    if (futureOrgDy != null && (futureOrgDy.getLong("id") != orgDy.getLong("id") || isImport)) {
                        String msg = String.format(Locale.ROOT, future_msg, HRDateTimeUtils.formatDate(futureOrgDy.getDate("bsed")));
                        addErrorMessage(dataEntity, msg);
                    }

                    // 行政组织在本单已停用时，不允许进行其他操作
                    if(!AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(changeTypeId)
                            && thisBillToBeDisableOrgIdSet.contains(orgBoId)) {
                        String msg = String.format(Locale.ROOT, this_bill_disable_msg, orgDy.getString("name"));
                        addErrorMessage(dataEntity, msg);
                    }

                    if(thisBillAllData != null){
                        JSONArray changeTypeIds = thisBillAllData.getJSONArray(String.valueOf(orgBoId));
                        if(changeTypeIds != null){
                            // Each listed type id that differs from this entity's own type adds a
                            // message. For example, own type 5 with the list [5,7] reports type 7
                            // once. Entities whose type is disable, split or merge add nothing
                            // here. Listed ids missing from changeTypeMap add nothing either.
                            for(int index = 0; index < changeTypeIds.size(); index += 1){
                                Long typeId = changeTypeIds.getLong(index);
                                // 本单中同一组织存在其他变动类型时报错，停用、拆分、合并除外
                                if(typeId != null
                                        && !typeId.equals(changeTypeId)
                                        && !AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(changeTypeId)
                                        && !AdminOrgDetailConstants.CHANGE_TYPE_SPLIT.equals(changeTypeId)
                                        && !AdminOrgDetailConstants.CHANGE_TYPE_MERGE.equals(changeTypeId)){
                                    DynamicObject typeDy = changeTypeMap.get(typeId);
                                    if(typeDy != null){
                                        String msg = String.format(Locale.ROOT, this_bill_msg, typeDy.getString("name"));
                                        addErrorMessage(dataEntity, msg);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
