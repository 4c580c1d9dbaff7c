/*
 * Rejects saves of staffing rule configurations that clash with enabled configurations or with
 * each other. validate loads the enabled configurations for the submitted orgs. Through
 * getRuleConfigIdVsBoListMap it splits every kept entry into one StaffRuleConfigEntryBO per
 * selected org, carrying that org's structure long number and a staff id that is non-zero only for
 * orgs already in the stored copy of the same configuration. Each entity then passes three checks
 * in order: code rule, one enabled configuration per org and year, and org-range overlap via
 * PatriciaTrie prefix lookups on structure long numbers. Errors are attached to entities; nothing
 * is written.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgStructRepository;
import kd.hr.haos.business.domain.staff.helper.StaffRuleConfigHelper;
import kd.hr.haos.business.domain.staff.models.StaffRuleConfigEntryBO;
import kd.hr.haos.business.domain.staff.service.impl.StaffRuleConfigRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.haos.common.constants.staff.OrgStaffRuleConfigConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

import org.apache.commons.collections4.trie.PatriciaTrie;

public class OrgStaffRuleConfigValidator extends HRDataBaseValidator
    implements OrgStaffConstants, OrgStaffRuleConfigConstants {

  private static final Log logger = LogFactory.getLog(OrgStaffRuleConfigValidator.class);

  @Override
  public void validate() {
    ExtendedDataEntity[] dataEntities = this.getDataEntities();
    // 查询数据库中已启用配置信息
    DynamicObject[] staffRuleInfoArr = queryEnableStaffRuleConfig(dataEntities);
    // 存在启用的配置信息
    Set<Long> idSetFromDB = Arrays.stream(staffRuleInfoArr)
        .map(staffRuleInfo -> staffRuleInfo.getLong("id"))
        .collect(Collectors.toSet());
    // 启用的编制配置信息按组织id分组
    Map<Long, List<DynamicObject>> orgIdVsRuleConfigDynMap = Arrays.stream(staffRuleInfoArr)
        .collect(Collectors.groupingBy(staffRuleInfo -> staffRuleInfo.getLong("org.id")));
    // 分录数据加BO，并且按所属配置单id分组
    Map<Long, List<StaffRuleConfigEntryBO>> ruleConfigIdVsBoList = getRuleConfigIdVsBoListMap(dataEntities);
    // 查询编码规则是否启用
    Boolean hasCodeRule = StaffRuleConfigHelper.codeRuleExistFlag("haos_staff", null);
    // The code-rule lookup and both database queries run once for the whole batch, so every entity
    // in the loop is checked against the same snapshot.
    for (ExtendedDataEntity dataEntity : dataEntities) {
      // 校验配置录入信息编码规则是否启用
      validateNumberRule(dataEntity, hasCodeRule);
      // 校验是否存在启用的配置信息，如存在则不允许保存
      validateEnableConfig(dataEntity, idSetFromDB, orgIdVsRuleConfigDynMap);
      // 按配置 拆分 单据体 校验组织范围重合
      long ruleConfigId = dataEntity.getDataEntity().getLong("id");
      // An entity whose entries were all filtered out or select no org has no key here and gets
      // null, which validateOrgRangeCoincidance treats as nothing to check.
      List<StaffRuleConfigEntryBO> staffRuleConfigEntryBOList = ruleConfigIdVsBoList.get(ruleConfigId);
      validateOrgRangeCoincidance(staffRuleConfigEntryBOList);
    }
  }

  /**
   * Works in two passes: first the org-to-structure map and the stored org sets for all entities,
   * then one BO per selected org of each entry. Entries whose referenced staff record has enable
   * "0" are dropped before splitting, so they never take part in the overlap check.
   */
  private Map<Long, List<StaffRuleConfigEntryBO>> getRuleConfigIdVsBoListMap(ExtendedDataEntity[] dataEntities) {
    // 获取{组织BOID:组织结构长码}
    Map<Long, String> orgBoIdVsStructLongNumberMap = getOrgBoIdVsStructLongNumMap(dataEntities);
    // 拆分后的BO数组
    List<StaffRuleConfigEntryBO> staffRuleConfigBOList = Lists.newArrayListWithExpectedSize(16);
    // Keyed by configuration id; an entity not yet stored has no key, so all its BOs later get
    // staff id 0.
    Map<Long, Set<Long>> dbIdToAdminMap = getDBIdToAdminMap(dataEntities);
    Arrays.stream(dataEntities).forEach(dataEntity -> {
      DynamicObject ruleConfigDyn = dataEntity.getDataEntity();
      DynamicObjectCollection ruleConfigDynEntryCol = ruleConfigDyn
          .getDynamicObjectCollection("entryentity");
      ruleConfigDynEntryCol.stream()
          .filter(entry -> {
        DynamicObject refStaff = entry.getDynamicObject("refstaff");
        if (Objects.nonNull(refStaff)) {
            return !HRStringUtils.equals(entry.getString("refstaff.enable") , "0");
        }
        return true;
      })
          .forEach(entry -> {
        // 拆分BO
        staffRuleConfigBOList
            .addAll(buildRuleConfigEntryBO(dataEntity, entry, orgBoIdVsStructLongNumberMap, dbIdToAdminMap));
      });
    });
    // Grouping by configuration id keeps the overlap check inside one configuration; BOs of
    // different entities in one batch are never compared.
    return staffRuleConfigBOList.stream().collect(Collectors.groupingBy(StaffRuleConfigEntryBO::getRuleConfigId));
  }

  /**
   * Collects org ids from every entry, including entries later filtered out, and resolves them in
   * one query to their effective structure long numbers. An org with no effective structure row
   * has no key in the result, so its BO gets no long number and has no place in the overlap check.
   */
  private Map<Long, String> getOrgBoIdVsStructLongNumMap(ExtendedDataEntity[] dataEntities) {
    // 组织bo id
    Set<Long> ruleOrgIdSet = Sets.newHashSetWithExpectedSize(16);
    Arrays.stream(dataEntities).forEach(dataEntity -> {
      DynamicObjectCollection ruleConfigDynEntryCol = dataEntity.getDataEntity()
          .getDynamicObjectCollection("entryentity");
      ruleConfigDynEntryCol.stream().forEach(entry -> {
        Set<Long> staffRuleOrgIdSet = entry.getDynamicObjectCollection("staffruleorg").stream()
            .map(staffRuleOrg -> staffRuleOrg.getLong("fbasedataid.id")).collect(Collectors.toSet());
        ruleOrgIdSet.addAll(staffRuleOrgIdSet);
      });
    });
    DynamicObject[] orgStructDyns = AdminOrgStructRepository.getInstance().queryEffStructInfoByOrgId(
        "id, adminorg, structlongnumber", ruleOrgIdSet);
    return Arrays.stream(orgStructDyns)
        .collect(Collectors.toMap(dyn -> dyn.getLong("adminorg.id") , dyn -> dyn.getString("structlongnumber")));
  }

  private DynamicObject[] queryEnableStaffRuleConfig(ExtendedDataEntity[] dataEntities) {

    // 获取当前单据组织
    Set<Long> orgIdSet = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("org.id"))
        .collect(Collectors.toSet());
    // 查询当前组织下启用信息
    QFilter filter = new QFilter("org", "in", orgIdSet);
    filter.and("enable", "=", "1");
    // The result can include the submitted entities themselves when they are already stored and
    // enabled, which is why validateEnableConfig treats stored and new ids differently.
    return StaffRuleConfigRepository.getInstance().queryOriginalArray("id, org.name, org.id, year",
        new QFilter[]{filter});
  }

  /**
   * Reads the stored copy of each configuration, not the one being saved, and maps its id to the
   * orgs of entries whose referenced staff record is absent or not disabled.
   * buildRuleConfigEntryBO uses this to tell orgs already in the saved configuration from orgs
   * added in this edit.
   */
  private Map<Long, Set<Long>> getDBIdToAdminMap(ExtendedDataEntity[] dataEntities) {
    DynamicObject[] dyns = queryById(dataEntities);
    Map<Long, Set<Long>> idToAdminMap = new HashMap<>();
    Arrays.stream(dyns).forEach(dyn -> {
      DynamicObjectCollection ruleConfigDynEntryCol = dyn
          .getDynamicObjectCollection("entryentity");
      Set<Long> adminorgIdSet = new HashSet<>();
      ruleConfigDynEntryCol.forEach(entry -> {
        DynamicObject refStaff = entry.getDynamicObject("refstaff");
        if (Objects.isNull(refStaff) || !HRStringUtils.equals(refStaff.getString("enable") , "0")) {
          Set<Long> staffRuleOrgIdSet = entry.getDynamicObjectCollection("staffruleorg").stream()
              .map(staffRuleOrg -> staffRuleOrg.getLong("fbasedataid.id")).collect(Collectors.toSet());
          adminorgIdSet.addAll(staffRuleOrgIdSet);
        }

      });
      idToAdminMap.put(dyn.getLong("id"), adminorgIdSet);
    });
    return idToAdminMap;
  }

  private DynamicObject[] queryById(ExtendedDataEntity[] dataEntities) {
    // 获取当前单据id
    Set<Long> idSet = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id"))
        .collect(Collectors.toSet());
    QFilter filter = new QFilter("id", "in", idSet);
    // Entities with no stored row yield nothing here, which leaves them out of the map built by
    // getDBIdToAdminMap.
    return StaffRuleConfigRepository.getInstance().loadRuleConfigDynArray(new QFilter[]{filter});
  }

  /**
   * Adds at most one error per entity: the first entry without a referenced staff record triggers
   * it when the code rule is not enabled, and the method then returns. Entries with a referenced
   * staff record are not checked.
   */
  private void validateNumberRule(ExtendedDataEntity dataEntity, Boolean hasCodeRule) {
    DynamicObjectCollection ruleConfigEntryCol = dataEntity.getDataEntity()
        .getDynamicObjectCollection("entryentity");
    for (DynamicObject ruleConfigEntry : ruleConfigEntryCol) {
      if (Objects.isNull(ruleConfigEntry.getDynamicObject("refstaff"))) {
        // 编制信息编码规则存在则无需报错
        if (!hasCodeRule) {
          this.addErrorMessage(dataEntity,
              ResManager.loadKDString("请先启用编制信息的编码规则。", "OrgStaffRuleConfigValidator_03",
                  "hrmp-haos-opplugin"));
          return;
        }
      }
    }
  }

  /**
   * 校验是否存在启用的配置信息，如存在则不允许保存
   *
   * @param orgIdVsRuleConfigDynMap 按组织分组的配置信息
   */
  private void validateEnableConfig(ExtendedDataEntity dataEntity, Set<Long> idSetFromDB,
      Map<Long, List<DynamicObject>> orgIdVsRuleConfigDynMap) {

    // No enabled configuration exists for any submitted org, so nothing can clash.
    if (CollectionUtils.isEmpty(orgIdVsRuleConfigDynMap)) {
      return;
    }
    DynamicObject ruleConfigDyn = dataEntity.getDataEntity();
    long ruleConfigId = ruleConfigDyn.getLong("id");
    long orgId = ruleConfigDyn.getLong("org.id");
    int year = HRDateTimeUtils.getYear(ruleConfigDyn.getDate("year"));
    List<DynamicObject> orgRuleConfigDynList = orgIdVsRuleConfigDynMap.get(orgId);
    if (orgRuleConfigDynList == null) {
      return;
    }
    // 按年份分组的配置信息
    Map<Integer, List<DynamicObject>> yearVsRuleConfigDynListMap = orgRuleConfigDynList.stream()
        .collect(Collectors.groupingBy(dyn -> HRDateTimeUtils.getYear(dyn.getDate("year"))));
    // 单据关联编制配置信息
    List<DynamicObject> ruleVsRuleConfigDynList = yearVsRuleConfigDynListMap.get(year);
    // A configuration not among the enabled ones clashes with any enabled one for the same org and
    // year; an enabled one clashes only when that org and year hold more than one, since its own
    // row is in the list. Example: org 10 has enabled configuration 5 for year Y; saving new
    // configuration 7 for Y fails, while re-saving 5 passes as long as it is the only one.
    boolean newSaveValid = (!idSetFromDB.contains(ruleConfigId)) && (!CollectionUtils.isEmpty(ruleVsRuleConfigDynList));
    boolean changeSaveValid = idSetFromDB.contains(ruleConfigId) && (!CollectionUtils
        .isEmpty(ruleVsRuleConfigDynList)) && (ruleVsRuleConfigDynList.size() > 1);
    if (newSaveValid || changeSaveValid) {
      this.addErrorMessage(dataEntity, String.format(
          ResManager.loadKDString("“%1$s”在“%2$s”内已配置编制规则，不可重复配置。", "OrgStaffRuleConfigValidator_00",
              "hrmp-haos-opplugin"),
          ruleConfigDyn.getString("org.name"), year));
    }
  }

  /**
   * Splits the BOs with a structure long number into staff id 0 (orgs new to this configuration)
   * and non-zero (orgs already tied to a staff record). It checks new include-subordinate BOs
   * against both tries, then existing include-subordinate BOs against the new trie.
   */
  private void validateOrgRangeCoincidance(List<StaffRuleConfigEntryBO> staffRuleConfigBOList) {
    if (CollectionUtils.isEmpty(staffRuleConfigBOList)) {
      return;
    }
    // 1.把为默认的编制信息和非默认的做区分
    // 2.默认的需要重合性校验

    // 默认的数据
    List<StaffRuleConfigEntryBO> newRuleConfigEntryBoList = staffRuleConfigBOList.stream()
        .filter(bo -> bo.getStaffId() == 0 && bo.getStructLongNumber() != null).collect(Collectors.toList());

    // 默认且选中了包含下级的数据
    List<StaffRuleConfigEntryBO> newAndIncludeSubBoList = newRuleConfigEntryBoList.stream()
            .filter(StaffRuleConfigEntryBO::getIncludeSub)
            .collect(Collectors.toList());
    // When two BOs share a structure long number, the merge function keeps the first, so only one
    // of them is looked up and reported.
    PatriciaTrie<StaffRuleConfigEntryBO> newDataPatriciaTrie = newRuleConfigEntryBoList.stream()
        .collect(Collectors.toMap(StaffRuleConfigEntryBO::getStructLongNumber, dyn -> dyn, (value, value2) -> value,
            PatriciaTrie::new));

    // 非默认的数据
    List<StaffRuleConfigEntryBO> existRuleConfigBoList =
        staffRuleConfigBOList.stream().filter(bo -> bo.getStaffId() != 0 && bo.getStructLongNumber() != null).collect(Collectors.toList());

    // 非默认且选中了包含下级的数据
    List<StaffRuleConfigEntryBO> existAndIncludeSubBoList = existRuleConfigBoList.stream()
            .filter(StaffRuleConfigEntryBO::getIncludeSub)
            .collect(Collectors.toList());
    PatriciaTrie<StaffRuleConfigEntryBO> existDataPatriciaTrie = existRuleConfigBoList.stream().collect(
            Collectors.toMap(StaffRuleConfigEntryBO::getStructLongNumber, dyn -> dyn, (value, value2) -> value,
                PatriciaTrie::new));

    // 默认数据校验
    validateNewIncludeSubData(newAndIncludeSubBoList, newDataPatriciaTrie, existDataPatriciaTrie);

    // 非默认数据校验
    if ( existAndIncludeSubBoList.size() > 0 ) {
      validateExistIncludeSubData(existAndIncludeSubBoList, newDataPatriciaTrie, existDataPatriciaTrie);
    }

  }

  /**
   * 新规则校验重合性，新增或者修改数据的时候，需要校验和前面编制信息是否有同级或者是父级类型的数据被修改组织
   */
  private void validateNewIncludeSubData(List<StaffRuleConfigEntryBO> includeSubBoList,
                                          PatriciaTrie<StaffRuleConfigEntryBO> newDataPatriciaTrie,
                                          PatriciaTrie<StaffRuleConfigEntryBO> existDataPatriciaTrie ) {

    for (StaffRuleConfigEntryBO includeSubBo : includeSubBoList) {
      String structNumber = includeSubBo.getStructLongNumber();
      // 从所有数据中过滤出数据组织范围和当前结构长码为子集关系的数据
      SortedMap<String, StaffRuleConfigEntryBO> subSortedMap = newDataPatriciaTrie.prefixMap(structNumber);
      if (subSortedMap != null) {
        // prefixMap also returns the BO itself, so more than one hit means a descendant org is
        // configured separately; the self entry is skipped by admin org id.
        if (subSortedMap.size() > 1) {
          subSortedMap.forEach(
                  (subStructNumber, subRuleConfigEntryBo) -> {
                    // 构建树的时候前缀为本身，需要剔除本身
                    if (!includeSubBo.getAdminOrgId().equals(subRuleConfigEntryBo.getAdminOrgId())) {
                      this.addErrorMessage(subRuleConfigEntryBo.getRuleConfigDataEntity(),
                              String.format(ResManager.loadKDString(
                                      "组织范围重合，“%1$s”为“%2$s”的下级，请修改。",
                                      "OrgStaffRuleConfigValidator_02",
                                      "hrmp-haos-opplugin"), subRuleConfigEntryBo.getAdminOrgName(), includeSubBo.getAdminOrgName()));
                    }
                  });
        }
      }
      // 非默认的编制信息中符合条件的数据也需校验
      subSortedMap = existDataPatriciaTrie.prefixMap(structNumber);
      // The existing trie holds no self entry to skip, so every existing BO at or below this long
      // number is reported with the new org named as its superior.
      if ( subSortedMap != null ) {
        subSortedMap.forEach(
                (subStructNumber,subRuleConfigEntryBo) -> {
                  this.addErrorMessage(subRuleConfigEntryBo.getRuleConfigDataEntity(),
                          String.format(ResManager.loadKDString(
                                  "组织范围重合，“%1$s”为“%2$s”的下级，请修改。",
                                  "OrgStaffRuleConfigValidator_02",
                                  "hrmp-haos-opplugin"), subRuleConfigEntryBo.getAdminOrgName(), includeSubBo.getAdminOrgName()));
                });
      }
    }

  }

  /**
   * 编制信息修改属性，有些已经包含下级的可能会改成不包含下级，需要校验数据是否符合
   * 如果是包含下级，那就会把下级的编制信息全部取出来替换，如果已经存在的编制信息，里面层级有相同的，需要去匹配一下这些数据里面那条又包含了他
   */
  private void validateExistIncludeSubData( List<StaffRuleConfigEntryBO> includeSubBoList,
                                            PatriciaTrie<StaffRuleConfigEntryBO> newDataPatriciaTrie,
                                            PatriciaTrie<StaffRuleConfigEntryBO> existDataPatriciaTrie  ) {

    // For each new org under an existing include-subordinate org, finds the nearest existing
    // ancestor and reports only when that ancestor includes subordinates. Example: existing "01"
    // with include-subordinate, existing "0102" without; new "010203" has nearest "0102", no
    // error; new "0103" has nearest "01", error.
    for (StaffRuleConfigEntryBO includeSubBo : includeSubBoList) {
      String structNumber = includeSubBo.getStructLongNumber();
      SortedMap<String, StaffRuleConfigEntryBO> subSortedMap = newDataPatriciaTrie.prefixMap(structNumber);
      if (subSortedMap != null) {
        subSortedMap.forEach((subStructNumber, subRuleConfigEntryBo) -> {

          // 预取当前数据子集已经存在的编码属性
          SortedMap<String, StaffRuleConfigEntryBO> subSortedMapInExist = existDataPatriciaTrie.prefixMap(structNumber);
          String parentStructNumber = "";
          // Keeps the longest existing key contained in the new long number. It is never left
          // empty, because structNumber is a key of the existing trie and a prefix of every new
          // key found. Equal-length keys do not replace the first one met.
          for (String subStructNumberInExist : subSortedMapInExist.keySet()) {
            if (subStructNumber.contains(subStructNumberInExist)
                    && subStructNumberInExist.length() > parentStructNumber.length()) {
              parentStructNumber = subStructNumberInExist;
            }
          }
          // 根据查询到编制信息中包含当前编制信息的数据判断是否是包含下级的，如果包含则不允许修改
          StaffRuleConfigEntryBO lastEntry = subSortedMapInExist.get(parentStructNumber);
          if (lastEntry.getIncludeSub()) {
            this.addErrorMessage(subRuleConfigEntryBo.getRuleConfigDataEntity(),
                    String.format(ResManager.loadKDString(
                            "组织范围重合，“%1$s”为“%2$s”的下级，请修改。",
                            "OrgStaffRuleConfigValidator_02",
                            "hrmp-haos-opplugin"), subRuleConfigEntryBo.getAdminOrgName(), lastEntry.getAdminOrgName()));
          }
        });
      }
    }
  }

  /**
   * @param ruleConfigDataEntity 拟保存的数据
   */
  private List<StaffRuleConfigEntryBO> buildRuleConfigEntryBO(ExtendedDataEntity ruleConfigDataEntity,
      DynamicObject entryDyn, Map<Long, String> orgBoIdVsStructLongNumberMap, Map<Long, Set<Long>> dbIdToAdminMap) {
    // Produces one BO per selected org, all sharing the entry's include-subordinate flag;
    // refStaffId is 0 when the entry has no referenced staff record.
    boolean includeSub = entryDyn.getBoolean("includesub");
    Long refStaffId =
        Objects.isNull(entryDyn.getDynamicObject("refstaff")) ? 0L : entryDyn.getLong("refstaff.id");
    List<DynamicObject> staffRuleOrgDynList = entryDyn.getDynamicObjectCollection("staffruleorg").stream()
        .map(staffRuleOrgDyn -> staffRuleOrgDyn.getDynamicObject("fbasedataid")).collect(Collectors.toList());
    Set<Long> adminorgIds = dbIdToAdminMap.getOrDefault(ruleConfigDataEntity.getDataEntity().getLong("id"), new HashSet<>());
    // An org keeps the entry's staff id only if the stored copy of this configuration already
    // listed it; orgs added in this edit get 0 and are checked as new. Example: stored orgs {1,
    // 2}, entry now {2, 3} with staff 9, so org 2 gets 9 and org 3 gets 0.
    return staffRuleOrgDynList.stream()
        .map(dyn -> new StaffRuleConfigEntryBO(ruleConfigDataEntity, dyn, includeSub,
            orgBoIdVsStructLongNumberMap.get(dyn.getLong("id")),
            adminorgIds.contains(dyn.getLong("id")) ? refStaffId : 0L))
        .collect(Collectors.toList());

  }



}
