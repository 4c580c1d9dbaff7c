/*
 * Rejects admin-org names that contain the configured special separator in any language other than
 * GLang. The check is skipped when the operation option says to skip it or the operation is
 * rootreset. The constructor builds a map from enabled language number to language name, which is
 * used to name the offending language in the message; a code missing from that map is shown as the
 * raw code. Each failing language adds its own fatal error.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgSpecialNameValidator extends AdminOrgAbstractBizRuleValidator {

    protected String special_msg = ResManager.loadKDString("行政组织%1$s名称不允许有特殊的分隔符%2$s，请修改。", "AdminOrgSpecialNameValidator_0", "hrmp-haos-opplugin");
    protected Map<String, String> langMap;

    public AdminOrgSpecialNameValidator() {
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enabledLang = inteService.getEnabledLang();
        // Collectors.toMap throws IllegalStateException if two enabled languages share the same
        // number.
        langMap = enabledLang.stream().collect(Collectors.toMap(
                EnabledLang::getNumber,
                EnabledLang::getName
        ));
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] entities = getDataEntities();

        PatternUtil patternUtil = new PatternUtil();
        for (ExtendedDataEntity entity : entities) {
            DynamicObject dyn = entity.getDataEntity();

            ILocaleString name = dyn.getLocaleString("name");
            checkSpecialString(name, entity, patternUtil);
        }
    }


    /**
     * 校验名称中的特殊分隔符
     *
     * @param name       校验字符串
     * @param patternUtil 正则表达式校验工具包
     */
    private void checkSpecialString(ILocaleString name, ExtendedDataEntity extendedDataEntity, PatternUtil patternUtil) {
        OperateOption option = this.getValidateContext().getOption();
        String skipNameSpecialSymbolCheck = option.getVariableValue("OP_SKIP_ADMIN_NAME_SPECIAL_SYMBOL_CHECK", "");
        String opKey = getOption().getVariableValue("adminorg_operation", "");
        // Only the literal "true" skips the check, and the rootreset operation key skips it as
        // well.
        if(!"true".equals(skipNameSpecialSymbolCheck) && !"rootreset".equals(opKey)){
            name.forEach((code, nameSet) -> {
                // A true result from validName4Config triggers the error. GLang values are never
                // checked.
                if (patternUtil.validName4Config(nameSet)
                        && !HRStringUtils.equals(code, "GLang")) {
                    String errorMsg = String.format(Locale.ROOT, special_msg, langMap.get(code) == null ? code : langMap.get(code),
                            patternUtil.getSeparator());
                    addFatalErrorMessage(extendedDataEntity, errorMsg);
                }
            });
        }
    }
}
