/*
 * Rejects an admin organisation whose name, in any language, equals the name of another
 * organisation already under the same parent in the platform organisation data. The whole check is
 * skipped when the system parameter for ignoring name uniqueness is on or the operation is
 * rootreset. validate loads the children of all parents in one query. For each entity,
 * checkDbExist then compares it with each sibling through checkLocalString and turns the first
 * match into per-language messages, which addError reports.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.domain.org.helper.OrgUnitHelper;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 校验同一上级下平台行政组织名称是否重复
 */
public class AdminOrgNameInPlatformValidator extends AbstractValidator {

    protected String msg = ResManager.loadKDString("在“基础服务云>企业建模>组织管理-行政组织”中，“%1$s”"
                    + "下已存在%2$s名称[%3$s]的行政组织，请修改。",
            "AdminOrgNameInPlatformValidator_0",
            "hrmp-haos-opplugin",
            new Object[0]);
    @Override
    public void validate() {

        //系统参数设置为忽略组织名称唯一性时，不进行校验
        boolean ignoreOrgNameUnique = SystemParamHelper.getIgnoreOrgNameUniqueParameter();
        if (ignoreOrgNameUnique) {
            return;
        }

        //如果是行政组织根节点变更的操作，则不需要进行校验
        String opKey = this.getOption().getVariableValue("adminorg_operation", "");
        if("rootreset".equals(opKey)){
            return;
        }

        // Every entity's parent id is collected, including 0 for entities without a parent, so the
        // children of all parents come from one OrgUnitHelper call keyed by parent id.
        List<Long> parentIdList = Arrays.stream(this.getDataEntities())
                .map(dyn -> dyn.getDataEntity().getLong("parentorg.id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> bosOrgParentToChildMap = OrgUnitHelper.queryOrgByParentId(parentIdList);

        //校验
        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject dyn = extendedDataEntity.getDataEntity();
            DynamicObject parent = dyn.getDynamicObject("parentorg");
            if (parent == null) {
                return;
            }
            long parentId = parent.getLong("id");
            long boId = dyn.getLong("boid");
            // 获取父级下的所有下级
            List<DynamicObject> childBosOrgList = bosOrgParentToChildMap.get(parentId);
            String parentName = parent.getString("name");

            // 校验适用平台名称重复性
            Map<String, String> checkResult = checkDbExist(childBosOrgList, dyn, boId, parentName);

            if (!CollectionUtils.isEmpty(checkResult)) {
                addError(checkResult, extendedDataEntity);
            }
        });
    }

    private Map<String, String> checkDbExist(List<DynamicObject> childBosOrgList, DynamicObject orgDy, long boId,
                                             String parentName) {
        Map<String, String> resultMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(childBosOrgList)) {
            return resultMap;
        }
        ILocaleString name = orgDy.getLocaleString("name");
        for(DynamicObject adminOrg : childBosOrgList ) {
            // A sibling whose id equals the entity's boid is skipped, so the entity is not matched
            // against itself.
            if (adminOrg.getLong("id") == boId) {
                continue;
            }
            ILocaleString dbName = adminOrg.getLocaleString("name");
            Map<String, String> checkReslut = checkLocalString(dbName,name);
            // Only the first sibling with a matching name is reported. Its result map is reused:
            // each language's matched name is replaced by the message formatted with the parent
            // name, the MultiLangEnum name for that language key and the matched name.
            if(!CollectionUtils.isEmpty(checkReslut)) {
                checkReslut.forEach((key,value) -> {
                    String errorMsg = String.format(Locale.ROOT, this.msg, parentName, MultiLangEnum.getName(key), value);
                    checkReslut.put(key,errorMsg);
                });
                return checkReslut;
            }
        }
        return resultMap;
    }


    private Map<String, String> checkLocalString(ILocaleString value1, ILocaleString value2) {
        LocaleString oldValue = LocaleString.fromMap(value1);
        LocaleString newValue = LocaleString.fromMap(value2);
        Map<String, String> resultMap = new HashMap<>(16);
        // Only languages present in the stored name are compared, so a language set only on the
        // new name is never checked. A language counts when both texts are equal and not both
        // empty. Example: stored {zh_CN: Sales, en_US: Sales} against new {zh_CN: Sales, en_US:
        // Trade} gives {zh_CN: Sales}.
        for(String key : oldValue.keySet()) {
            String newValueStr = newValue.get(key);
            String oldValueStr = oldValue.get(key);
            if(HRStringUtils.isEmpty(newValueStr) && HRStringUtils.isEmpty(oldValueStr)) {
                continue;
            }
            //不同时为空的情况下，比较是否相等
            if (HRStringUtils.equals(newValueStr,oldValueStr)) {
                resultMap.put(key,newValueStr);
            }
        }

        return resultMap;
    }


    private void addError(Map<String, String> checkResult, ExtendedDataEntity extendedDataEntity) {
        checkResult.forEach((key,msg) ->{
            // Entries keyed GLang add no message. Every other language adds its own message, so
            // one entity can receive several errors.
            if(HRStringUtils.equals(key,"GLang")){
                return;
            }
            addErrorMessage(extendedDataEntity, msg);
        });
    }
}
