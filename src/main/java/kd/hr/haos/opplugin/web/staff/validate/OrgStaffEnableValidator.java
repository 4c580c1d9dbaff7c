/*
 * Validates enabling of staffing (人力编制) records. Most data is loaded in bulk before the loop: each
 * record's enable state and use orgs from the database, the names of enabled staffing outside this
 * batch, and name counts within the batch. It also builds year+use-org keys for all enabled
 * staffing and for the batch. Each record not already enabled is then checked for a missing use
 * org and for a year+use-org clash with enabled data or within the batch. It is also checked for a
 * name clash outside or inside the batch and for running sync tasks on its org or on itself. Every
 * failed check adds its own error message.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.staff.service.ISyncPersonStaffService;
import kd.hr.haos.business.domain.staff.service.impl.StaffRepository;
import kd.hr.haos.business.domain.staff.service.impl.SyncPersonStaffServiceImpl;
import kd.hr.haos.business.domain.staff.service.impl.UseOrgDetailRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @description 人力编制启用检验器
 **/
public class OrgStaffEnableValidator extends HRDataBaseValidator implements OrgStaffConstants {

    /**
     * Answers whether a sync task is still running for a given org or staffing id.
     */
    private ISyncPersonStaffService syncPersonStaffService = new SyncPersonStaffServiceImpl();

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        List<Long> staffIdList = Arrays.stream(extendedDataEntities)
                .map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        // 数据库里该人力编制是否已启用
        DynamicObject[] staffDynArr = StaffRepository.getInstance()
                .queryStaffByIdList(staffIdList);
        // Collectors.toMap throws if the query returns one id twice, so each id is expected to
        // appear once.
        Map<Long, String> staffIdToDBEnabeMap = Arrays.stream(staffDynArr)
                .collect(Collectors.toMap(
                        dyn -> dyn.getLong("id"),
                        dyn -> dyn.getString("enable")));

        // 数据库里该人力编制的使用组织
        DynamicObject[] useOrgDyns = UseOrgDetailRepository.getInstance()
                .queryUseOrgDynArrByIdList(staffIdList);
        // Use-org rows grouped by their staffing id. A staffing with no rows has no key, and the
        // loop reports it as having no valid organization.
        Map<Long, List<DynamicObject>> staffIdVsUseOrgDynListMap = Arrays.stream(useOrgDyns)
                .collect(Collectors.groupingBy(dyn -> dyn.getLong("staff.id")));

        // 除了当前操作，已启用的人力编制
        DynamicObject[] otherStaffDyns = StaffRepository.getInstance()
                .queryEnableAndNotInIdDyns(staffIdList);
        // Names of staffing that is already enabled and outside this batch. A batch record with
        // one of these names gets the "name already exists" error.
        List<String> otherNameList = Arrays.stream(otherStaffDyns)
                .map(dyn -> dyn.getString("name"))
                .collect(Collectors.toList());

        // 获取本次列表里，相同名称及其数量
        Map<String, Integer> nameVsSizeMap = getNameVsSizeMap(extendedDataEntities);

        // 同一组织下的人力编制不能同时启用
        Set<String> yearUseOrgBoIdSet = getYearUseOrgStrList(otherStaffDyns);

        // 所选编制中的使用组织年份+组织唯一标识是否如果有重复
        List<String> curStaffYearUseOrgStrList = getCurStaffYearUseOrgStrList(extendedDataEntities, staffIdVsUseOrgDynListMap);

        // Records are checked one by one, so one record can collect several errors.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");
            // An id missing from the database defaults to "", which is not "1". Such a record is
            // checked like any other record that is not enabled.
            String dbEnable = staffIdToDBEnabeMap.getOrDefault(id, "");
            // Records already enabled in the database ("1") skip every check.
            if (!HRStringUtils.equals(dbEnable, "1")) {
                String name = dataEntity.getString("name");
                List<DynamicObject> useOrgDynList = staffIdVsUseOrgDynListMap.get(id);
                if (CollectionUtils.isEmpty(useOrgDynList)) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("“%s”中无有效的组织数据，请添加。", "OrgStaffEnableValidator_00", "hrmp-haos-opplugin", new Object[0]), dataEntity.getString("name")));
                } else {
                    // The key pairs the record's year with each use org's boid. Year 2024 with
                    // boid "123" gives "2024123".
                    Date yearDate = dataEntity.getDate("year");
                    int year = HRDateTimeUtils.getYear(yearDate);
                    // These flags limit each kind of clash to one error per record, even when
                    // several of its use orgs clash.
                    boolean validDBRepeat = true;
                    boolean validMemoryRepeat = true;
                    for (DynamicObject useOrgDyn : useOrgDynList) {
                        String useOrgBoId = useOrgDyn.getString("useorg.boid");
                        String yearUseOrgBoIdStr = year + useOrgBoId;
                        // The key set holds the use orgs of all enabled staffing. It is compared
                        // with this record's year, so a use org may be enabled again only for a
                        // different year.
                        if (yearUseOrgBoIdSet.contains(yearUseOrgBoIdStr)
                                && validDBRepeat) {
                            addErrorMessage(extendedDataEntity,
                                    String.format(ResManager.loadKDString("“%1$s”中的使用组织存在已启用的人力编制（年份：%2$s），无需重复设置。", "OrgStaffEnableValidator_01", "hrmp-haos-opplugin", new Object[0]), dataEntity.getString("name"), year));
                            validDBRepeat = false;
                        }
                        // Counting over all keys of the batch: if two selected records are both
                        // for 2024 and share use org "123", "2024123" appears twice. Both records
                        // then get the duplicate error.
                        if (curStaffYearUseOrgStrList.stream()
                                .filter(str -> HRStringUtils.equals(str, yearUseOrgBoIdStr))
                                .count() > 1
                                && validMemoryRepeat) {
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("所选编制信息中的“使用组织”重复，不能同时启用。", "OrgStaffEnableValidator_02", "hrmp-haos-opplugin", new Object[0]));
                            validMemoryRepeat = false;
                        }
                    }
                }
                if (otherNameList.contains(name)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("名称已存在，请修改。", "OrgStaffEnableValidator_03", "hrmp-haos-opplugin", new Object[0]));
                }
                // The batch counts every name, so the lookup finds an entry. A count of 2 means
                // another selected record has the same name.
                if (nameVsSizeMap.get(name) > 1) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("不能同时启用名称相同的人力编制。", "OrgStaffEnableValidator_04", "hrmp-haos-opplugin", new Object[0]));
                }
                Long orgId = dataEntity.getLong("org.id");
                if (syncPersonStaffService.isOrgSyncIng(orgId)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("组织体系管理组织下存在未完成的同步任务。", "OrgStaffEnableValidator_05", "hrmp-haos-opplugin", new Object[0]));
                }
                if (syncPersonStaffService.isStaffSyncIng(id)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("编制信息存在未完成的占编数据同步任务。", "OrgStaffEnableValidator_06", "hrmp-haos-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Counts how often each name occurs in the batch. Names "A", "A", "B" give A=2 and B=1.
     */
    private Map<String, Integer> getNameVsSizeMap(ExtendedDataEntity[] extendedDataEntities) {
        Map<String, Integer> nameVsSizeMap = Maps.newHashMapWithExpectedSize(extendedDataEntities.length);
        Arrays.stream(extendedDataEntities)
                .forEach(extendedDataEntity -> {
                    String name = extendedDataEntity.getDataEntity().getString("name");
                    nameVsSizeMap.put(name, nameVsSizeMap.getOrDefault(name, 0) + 1);
                });
        return nameVsSizeMap;
    }

    /**
     * Lists, with duplicates kept, the year+use-org key of every use org of every batch record,
     * for the duplicate count in validate. A record with no use orgs adds nothing.
     */
    private List<String> getCurStaffYearUseOrgStrList(ExtendedDataEntity[] extendedDataEntities, Map<Long, List<DynamicObject>> staffIdVsUseOrgDynListMap) {
        List<String> curStaffYearUseOrgBoIdStrList = Lists.newArrayListWithExpectedSize(staffIdVsUseOrgDynListMap.size());
        Arrays.stream(extendedDataEntities)
                .forEach(ex -> {
                    DynamicObject dyn = ex.getDataEntity();
                    Date year = dyn.getDate("year");
                    int yearValue = HRDateTimeUtils.getYear(year);
                    long staffId = dyn.getLong("id");
                    List<DynamicObject> useOrgDynList = staffIdVsUseOrgDynListMap.getOrDefault(staffId, new ArrayList<>());
                    useOrgDynList.stream()
                            .forEach(useOrgDyn -> {
                                String useOrgBoIdStr = useOrgDyn.getString("useorg.boid");
                                String yearUseOrgBoIdStr = yearValue + useOrgBoIdStr;
                                curStaffYearUseOrgBoIdStrList.add(yearUseOrgBoIdStr);
                            });
                });

        return curStaffYearUseOrgBoIdStrList;
    }


    /**
     * Builds the year+use-org keys of all staffing the repository returns as enabled, including
     * records in this batch. The staffDyns argument only sets the expected size. Keys concatenate
     * the staffing's year with the use org's boid without a separator.
     */
    private Set<String> getYearUseOrgStrList(DynamicObject[] staffDyns) {
        DynamicObject[] enableStaffDyns = StaffRepository.getInstance().queryEnableDyns();
        Map<Long, Integer> staffIdVsYearMap = Arrays.stream(enableStaffDyns)
                .collect(Collectors.toMap(
                        dyn -> dyn.getLong("id"),
                        dyn -> HRDateTimeUtils.getYear(dyn.getDate("year"))));
        List<Long> enableStaffIdList = Arrays.stream(enableStaffDyns)
                .map(dyn -> dyn.getLong("id"))
                .collect(Collectors.toList());
        DynamicObject[] enableUseOrgDyns = UseOrgDetailRepository.getInstance()
                .queryUseOrgDynArrByIdList(enableStaffIdList);
        Set<String> yearUseOrgBoIdStrSet = Sets.newHashSetWithExpectedSize(staffDyns.length);
        Arrays.stream(enableUseOrgDyns)
                .forEach(dyn -> {
                    long staffId = dyn.getLong("staff.id");
                    Integer year = staffIdVsYearMap.get(staffId);
                    Long useOrgBoId = dyn.getLong("useorg.boid");
                    String yearUseOrgBoIdStr = "" + year + useOrgBoId;
                    yearUseOrgBoIdStrSet.add(yearUseOrgBoIdStr);
                });
        return yearUseOrgBoIdStrSet;
    }


}
