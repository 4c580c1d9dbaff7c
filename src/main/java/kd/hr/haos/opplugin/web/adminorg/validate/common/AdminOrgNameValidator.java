/*
 * Enforces name uniqueness among sibling administrative organizations: no two orgs under the same
 * parent may share a non-empty name in any language. `validate` first compares the submitted
 * entities with each other, grouped by parent. It then batch-loads, per parent, current effective
 * versions, pending future versions, names held in in-process bills and base-platform org units,
 * and checks each entity against them. Every check relies on `checkLocalString`, which returns the
 * locales whose names match. Those matches are turned into messages, with enable-specific wording
 * when the operate key is `enableorg`, and language display names come from `langMap`.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchNameDto;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgProcessBillHelper;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.domain.future.AdminOrgFutureHelper;
import kd.hr.haos.business.domain.org.helper.OrgUnitHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hr-haos-opplugin 行政组织-名称检验规则，创建人、保存时不允许存在同级、任意语言名称相同的数据；
 *
 */
public class AdminOrgNameValidator extends AdminOrgAbstractBizRuleValidator {

    //行政组织元数据
    protected String msg = ResManager.loadKDString("“%1$s”下已存在%2$s名称为“%3$s”的行政组织，请修改。", "AdminOrgNameValidator_0", "hrmp-haos-opplugin", new Object[0]);

    //基础权限，元数据
    protected String msg_bos = ResManager.loadKDString("在“基础服务云>企业建模>组织管理-行政组织”中，“%1$s”下已存在%2$s名称[%3$s]的行政组织，请修改。", "AdminOrgNameValidator_1", "hrmp-haos-opplugin", new Object[0]);

    //在途单据
    protected String msg_process = ResManager.loadKDString("在途单据[单据编号：%1$s]中“%2$s“下已存在%3$s名称为“%4$s“的行政组织，请修改。", "AdminOrgNameValidator_2", "hrmp-haos-opplugin", new Object[0]);

    //待生效版本
    protected String msg_future = ResManager.loadKDString("“%1$s”下已存在%2$s生效的%3$s名称为“%4$s”的待生效行政组织，请修改。",
            "AdminOrgNameValidator_3", "hrmp-haos-opplugin", new Object[0]);

    //行政组织元数据+启用
    protected String msg_enable = ResManager.loadKDString("“%1$s”下已存在%2$s名称为“%3$s”的行政组织，不允许启用。", "AdminOrgNameValidator_4", "hrmp-haos-opplugin", new Object[0]);

    //基础权限，元数据+启用
    protected String msg_bos_enable = ResManager.loadKDString("在“基础服务云>企业建模>组织管理-行政组织”中，“%1$s”下已存在%2$s名称[%3$s]的行政组织，不允许启用。", "AdminOrgNameValidator_5", "hrmp-haos-opplugin", new Object[0]);

    //在途单据+启用
    protected String msg_process_enable = ResManager.loadKDString("在途单据[单据编号：%1$s]中“%2$s“下已存在%3$s名称为“%4$s“的行政组织，不允许启用。", "AdminOrgNameValidator_6", "hrmp-haos-opplugin", new Object[0]);

    //待生效版本+启用
    protected String msg_future_enable = ResManager.loadKDString("“%1$s”下已存在%2$s生效的%3$s名称为“%4$s”的待生效行政组织，不允许启用。",
            "AdminOrgNameValidator_7", "hrmp-haos-opplugin", new Object[0]);

    //系统启用的多语言
    protected Map<String, String> langMap;

    /**
     * Builds `langMap` once per validator from the enabled languages, mapping each language number
     * to its display name. `Collectors.toMap` throws `IllegalStateException` if two enabled
     * languages share a number. Message formatting falls back to the raw locale key when a key is
     * missing from this map.
     */
    public AdminOrgNameValidator() {
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enabledLang = inteService.getEnabledLang();
        this.langMap = enabledLang.stream().collect(Collectors.toMap(EnabledLang::getNumber, EnabledLang::getName));
    }

    @Override
    public void validate() {

        //早启判断
        boolean nameUniqueParameter = SystemParamHelper.getIgnoreOrgNameUniqueParameter();
        // When the system parameter is set, the validator adds no errors at all.
        if (nameUniqueParameter) {
            return;
        }

        String opKey = this.getOption().getVariableValue("adminorg_operation", "");
        // The disable operation skips every check. When the option variable is absent, the default
        // value does not match, so validation goes on.
        if ("disableorg".equals(opKey)) {
            return;
        }

        // Only the first entity's `otclassify_id` is read, and a zero value keeps the default
        // 1010. That single value filters the existing-version query for the whole batch, so all
        // entities are checked against one classification.
        long otClassifyId = AdminOrgDetailConstants.ADMINORG_CLASSIFY_ID;
        if (this.getDataEntities().length > 0) {
            DynamicObject dataEntity = this.getDataEntities()[0].getDataEntity();
            long firstOtClassifyId = dataEntity.getLong("otclassify_id");
            if (firstOtClassifyId != 0L) {
                otClassifyId = firstOtClassifyId;
            }
        }

        //parentid 与 需要校验的集合
        Map<Long, List<ILocaleString>> parentIdNameMap = new HashMap(16);
        //提交的数据
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject adminOrg = extendedDataEntity.getDataEntity();
            //父组织
            long parentId = adminOrg.getLong("parentorg.id");
            DynamicObject parentDyn = adminOrg.getDynamicObject("parentorg");
            // An entity without a parent gets an empty parent name for messages. It still takes
            // part in the in-batch check under whatever id `parentorg.id` yields.
            String parentName = parentDyn == null ? "" : parentDyn.getString("name");
            //当前组织名称
            ILocaleString name = adminOrg.getLocaleString("name");
            //父节点对应的需要校验的组织名称
            List<ILocaleString> nameList = parentIdNameMap.getOrDefault(parentId, new ArrayList<>());
            //提交的数据中的同级校验
            Map<String, String> checkResult = checkExit(nameList, name, parentName);
            if (!CollectionUtils.isEmpty(checkResult)) {
                addError(checkResult, extendedDataEntity);
            } else {
                //加入父组织为key的map
                nameList.add(name);
                // The first entity for each parent always passes, because its list is empty, so
                // every parent in the batch ends up as a key here and is included in the queries
                // below.
                parentIdNameMap.put(parentId, nameList);
            }
        }
        //行政组织存量版本
        Map<Long, List<DynamicObject>> parentIdChildMap = queryByParentId(parentIdNameMap.keySet(), otClassifyId);
        //行政组织待生效版本
        Map<Long, List<DynamicObject>> parentIdChildFutureMap = getParentIdChildFutureMap(parentIdNameMap.keySet());
        //在途单据中行政组织名称
        Map<Long, List<OrgBatchNameDto>> parentIdBillNameMap = getParentIdBillNameMap(parentIdNameMap.keySet());
        //根据父节点归类的bos 组织
        Map<Long, List<DynamicObject>> bosOrgParentToChildMap = OrgUnitHelper.queryOrgByParentId(Lists.newArrayList(parentIdNameMap.keySet()));
        //数据库检出校验
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            DynamicObject parent = dyn.getDynamicObject("parentorg");
            // Entities without a parent skip every database, bill and base-platform check.
            if (parent != null) {
                long parentId = parent.getLong("id");
                long boId = dyn.getLong("boid");
                List<DynamicObject> childAdminOrgList = parentIdChildMap.get(parentId);
                ILocaleString name = dyn.getLocaleString("name");
                List<OrgBatchNameDto> orgBatchNameDtoList = parentIdBillNameMap.get(parentId);
                String parentName = parent.getString("name");
                //数据库存量版本校验
                Map<String, String> checkResult = checkDbExist(childAdminOrgList, dyn, boId, parentName, false);
                if (!CollectionUtils.isEmpty(checkResult)) {
                    addError(checkResult, extendedDataEntity);
                } else {
                    //数据库待生效版本校验
                    List<DynamicObject> childAdminOrgFutureList = parentIdChildFutureMap.get(parentId);
                    if (childAdminOrgFutureList != null) {
                        Map<String, String> futureCheckResult = checkDbExist(childAdminOrgFutureList, dyn, boId, parentName, true);
                        if (!CollectionUtils.isEmpty(futureCheckResult)) {
                            addError(futureCheckResult, extendedDataEntity);
                        }
                    }
                }

                //在途校验
                checkProcessName(name, boId, extendedDataEntity, parent, orgBatchNameDtoList);

                //BOS弹性结构元数据
                List<DynamicObject> childBosOrgList = bosOrgParentToChildMap.get(parentId);
                //数据库BOS弹性结构元数据校验
                Map<String, String> checkBosResult = checkBosDbExist(childBosOrgList, dyn, boId, parentName);
                if (!CollectionUtils.isEmpty(checkBosResult)) {
                    addError(checkBosResult, extendedDataEntity);
                }
            }
        }
    }

    /**
     * Adds one error per matching locale and skips the `GLang` key, so a name matching in two
     * languages produces two messages.
     */
    private void addError(Map<String, String> checkResult, ExtendedDataEntity extendedDataEntity) {
        for (Map.Entry<String, String> entry : checkResult.entrySet()) {
            if (HRStringUtils.equals(entry.getKey(), "GLang")) {
                continue;
            }
            addErrorMessage(extendedDataEntity, entry.getValue());
        }
    }

    private void checkProcessName(ILocaleString name, Long boid,
                                  ExtendedDataEntity extendedDataEntity,
                                  DynamicObject parent, List<OrgBatchNameDto> orgBatchNameDtoList) {
        // A parent with no in-process bill names has nothing to compare against.
        if (CollectionUtils.isEmpty(orgBatchNameDtoList)) {
            return;
        }
        String operateKey = getOperateKey();
        //可能存在多个正在处理的单据，逐个校验
        orgBatchNameDtoList.forEach(nameDto -> {
            //主键或者组织id为提交id时不校验
            if (nameDto.getAdminOrgId().equals(boid) || nameDto.getAdminOrgBoId().equals(boid)) {
                return;
            }
            ILocaleString billName = nameDto.getName();
            Map<String, String> checkResult = checkLocalString(billName, name);
            //在途单据多语言名称重复
            if (!CollectionUtils.isEmpty(checkResult)) {
                // Unlike the other checks, messages are added here directly for every bill and
                // locale that matches, with `GLang` filtered inline. Several bills can therefore
                // each add errors.
                checkResult.forEach((key, value) -> {
                    if (HRStringUtils.equals(key, "GLang")) {
                        return;
                    }
                    //在途单据提示语
                    String formatStr = msg_process;
                    //启用提示语
                    if ("enableorg".equals(operateKey)) {
                        formatStr = msg_process_enable;
                    }
                    // Arguments, in order: bill number, parent name, language display name (or the
                    // raw key) and the duplicated name.
                    String format = String.format(Locale.ROOT, formatStr,
                            nameDto.getBillNo(),
                            parent.getString("name"),
                            langMap.get(key) == null ? key : langMap.get(key), value);
                    addErrorMessage(extendedDataEntity, format);
                });
            }
        });
    }

    /**
     * 单据校验只需要校验有无重复名称
     *
     * @param nameList
     * @param name
     * @param parentName
     * @return
     */
    private Map<String, String> checkExit(List<ILocaleString> nameList, ILocaleString name, String parentName) {
        Map<String, String> resultMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(nameList)) {
            return resultMap;
        }
        String operateKey = getOperateKey();
        // Stops at the first earlier sibling name that matches and returns only that match. Later
        // siblings are not examined.
        for (ILocaleString currentName : nameList) {
            Map<String, String> checkResult = checkLocalString(currentName, name);
            if (!CollectionUtils.isEmpty(checkResult)) {
                checkResult.forEach((key, value) -> {
                    String formatStr = msg;
                    if ("enableorg".equals(operateKey)) {
                        formatStr = msg_enable;
                    }
                    String errorMsg = String.format(Locale.ROOT, formatStr, parentName, langMap.get(key) == null ? key : langMap.get(key), value);
                    // Replaces the matched name with its formatted message under the same locale
                    // key. Putting an existing key does not structurally modify a `HashMap`, so
                    // doing this inside `forEach` does not throw.
                    checkResult.put(key, errorMsg);
                });
                return checkResult;
            }
        }
        return resultMap;
    }

    private Map<String, String> checkBosDbExist(List<DynamicObject> childBosOrgList, DynamicObject orgDy,
                                                long boId, String parentName) {
        Map<String, String> resultMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(childBosOrgList)) {
            return resultMap;
        }
        String operateKey = getOperateKey();
        ILocaleString name = orgDy.getLocaleString("name");
        //编号优先级高于名称
        String number = orgDy.getString("number");
        for (DynamicObject adminOrg : childBosOrgList) {
            // Skips the base-platform org whose id equals the submitted `boid`, which is the same
            // organization seen from the other model.
            if (adminOrg.getLong("id") == boId) {
                continue;
            }
            ILocaleString dbName = adminOrg.getLocaleString("name");
            String dbNumber = adminOrg.getString("number");
            Map<String, String> checkResult = checkLocalString(dbName, name);
            //编号不同，并且名称相同
            if (!CollectionUtils.isEmpty(checkResult) && !HRStringUtils.equals(dbNumber, number)) {
                checkResult.forEach((key, value) -> {
                    //数据库元数据
                    String formatStr = msg_bos;
                    //启用提示语
                    if ("enableorg".equals(operateKey)) {
                        formatStr = msg_bos_enable;
                    }
                    String errorMsg = String.format(Locale.ROOT, formatStr, parentName, langMap.get(key) == null ? key : langMap.get(key), value);
                    checkResult.put(key, errorMsg);
                });
                return checkResult;
            }
        }
        return resultMap;

    }

    /**
     * 数据库版本校验
     *
     * @param adminOrgList
     * @param orgDy
     * @param boId
     * @param parentName
     * @param future
     * @return
     */
    private Map<String, String> checkDbExist(List<DynamicObject> adminOrgList, DynamicObject orgDy,
                                             long boId, String parentName, boolean future) {
        Map<String, String> resultMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(adminOrgList)) {
            return resultMap;
        }
        String operateKey = getOperateKey();
        ILocaleString name = orgDy.getLocaleString("name");
        for (DynamicObject adminOrg : adminOrgList) {
            // Rows are excluded both by id and by `boid`, so no version of the submitted business
            // object is ever compared with itself.
            if (adminOrg.getLong("id") == boId) {
                continue;
            }
            //等于boid也排除
            if (adminOrg.getLong("boid") == boId) {
                continue;
            }
            ILocaleString dbName = adminOrg.getLocaleString("name");
            // The date is the version's effective start date. It appears only in the
            // pending-version message.
            String date = HRDateTimeUtils.formatDate(adminOrg.getDate("bsed"));
            Map<String, String> checkResult = checkLocalString(dbName, name);
            if (!CollectionUtils.isEmpty(checkResult)) {
                for (Map.Entry<String, String> entry : checkResult.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    String errorMsg;
                    // The `future` flag selects the pending-version wording, which carries the
                    // extra date argument. Otherwise the same messages as the in-batch check are
                    // used.
                    if (future) {
                        //数据库元数据
                        String formatStr = msg_future;
                        //启用提示语
                        if ("enableorg".equals(operateKey)) {
                            formatStr = msg_future_enable;
                        }
                        errorMsg = String.format(Locale.ROOT, formatStr, parentName, date, langMap.get(key) == null ? key : langMap.get(key), value);
                    } else {
                        //数据库元数据
                        String formatStr = msg;
                        //启用提示语
                        if ("enableorg".equals(operateKey)) {
                            formatStr = msg_enable;
                        }
                        errorMsg = String.format(Locale.ROOT, formatStr, parentName, langMap.get(key) == null ? key : langMap.get(key), value);
                    }
                    checkResult.put(key, errorMsg);
                }
                // Returns at the first conflicting row. Its map holds one formatted message per
                // matching locale.
                return checkResult;
            }
        }
        return resultMap;
    }

    /**
     * 校验本地化字符串
     *
     * @param value1
     * @param value2
     * @return
     */
    private Map<String, String> checkLocalString(final ILocaleString value1, final ILocaleString value2) {
        // Only locales present in the first argument are iterated. A locale that exists only on
        // the new name is never compared.
        final LocaleString oldValue = LocaleString.fromMap(value1);
        LocaleString newValue = LocaleString.fromMap(value2);
        Map<String, String> resultMap = new HashMap<>(16);
        for (String key : oldValue.keySet()) {
            String newValueStr = newValue.get(key);
            String oldValueStr = oldValue.get(key);
            //名称不能相同
            if (HRStringUtils.isEmpty(newValueStr) && HRStringUtils.isEmpty(oldValueStr)) {
                continue;
            }
            // An exact, case-sensitive match records locale to name. A non-empty name against an
            // empty one does not match.
            if (HRStringUtils.equals(newValueStr, oldValueStr)) {
                resultMap.put(key, newValueStr);
            }
        }
        return resultMap;
    }

    /**
     * 根据父组织和当前版本查询
     *
     * @param parentId -父组织
     * @return -key:父组织id, value:子组织信息
     */
    protected Map<Long, List<DynamicObject>> queryByParentId(Set<Long> parentId, Long otClassifyId) {
        HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Loads children of the given parents that are in the requested classification, are
        // enabled and are in their currently effective version. Only the listed fields are loaded,
        // including `boid` and `bsed` used in `checkDbExist`.
        QFilter parentIdFilter = new QFilter("parentorg", "in", parentId);
        QFilter classifyFilter = new QFilter("otclassify", "=", otClassifyId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] adminOrgs = adminOrgServiceHelper.load("id,parentorg,iscurrentversion,boid,name,bsed,bsled",
                new QFilter[]{parentIdFilter, classifyFilter, enableFilter, QFilterHelper.createCurrentEffectDataFilter()});
        Map<Long, List<DynamicObject>> resultMap = new HashMap(16);
        // A null load result becomes an empty map. Otherwise rows are grouped by parent id, and
        // parents with no children get no entry.
        if (adminOrgs == null) {
            return resultMap;
        }
        return Arrays.stream(adminOrgs).collect(Collectors.groupingBy(adminorg -> adminorg.getLong("parentorg.id")));
    }

    /**
     * 获取待生效版本
     *
     * @param parentIds 父节点id
     * @return
     */
    protected Map<Long, List<DynamicObject>> getParentIdChildFutureMap(Set<Long> parentIds) {
        // Pending future versions per parent come from `AdminOrgFutureHelper`. Being protected,
        // this lookup can be replaced by a subclass.
        return AdminOrgFutureHelper.queryFutureVersionByParentId(parentIds);
    }

    /**
     * 获取单据中名称
     *
     * @param parentIds
     * @return
     */
    protected Map<Long, List<OrgBatchNameDto>> getParentIdBillNameMap(Set<Long> parentIds) {
        // In-process bill names per parent come from `AdminOrgProcessBillHelper`. Each entry
        // carries the bill number and the org id and business-object id that `checkProcessName`
        // uses to exclude the submitted org.
        return AdminOrgProcessBillHelper.queryBillOrgNameKeySet(parentIds);
    }
}
