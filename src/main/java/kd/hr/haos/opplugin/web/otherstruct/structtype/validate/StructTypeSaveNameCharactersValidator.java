/*
 * Rejects saving a record whose multilingual name contains a backslash in any language entry other
 * than the one keyed "GLang". Each entity's name is read as a locale string, and its
 * language-to-text entries are scanned in turn, adding at most one error per entity.
 */
package kd.hr.haos.opplugin.web.otherstruct.structtype.validate;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgAbstractBizRuleValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
* 保存-名称字符校验
*
*/
public class StructTypeSaveNameCharactersValidator extends AdminOrgAbstractBizRuleValidator implements OthStructConstants {
	
    private static final Log LOG = LogFactory.getLog(StructTypeSaveNameCharactersValidator.class);

    @Override
    public void validate() {
        LOG.info("StructTypeSaveNameCharactersValidator begin validate");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
        	DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            ILocaleString nameLocaleString = dataEntity.getLocaleString("name");
            // The Java literal becomes the regex \\, which matches a single literal backslash;
            // find() succeeds if it appears anywhere in the text, e.g. "A\B".
            Pattern pattern = Pattern.compile("\\\\");
            for (Map.Entry<String, String> nameLocale : nameLocaleString.entrySet()) {
            	String key = nameLocale.getKey();
            	String value = nameLocale.getValue();
            	Matcher matcher = pattern.matcher(value);
            	if (matcher.find()) {
            		// A backslash in the GLang entry is tolerated, and scanning moves on to the
            		// next language.
            		if (!HRStringUtils.equals(key, "GLang")) {
                		this.addErrorMessage(
                                extendedDataEntity,
                                String.format(Locale.ROOT,
                                        ResManager.loadKDString("名称不允许有特殊的分隔符\\，请修改。", "StructTypeSaveNameCharactersValidator_0",
                                                "hrmp-haos-opplugin",  new Object[0])));
                		// Stopping at the first offending language keeps it to one error per
                		// entity even when several languages contain a backslash.
                		break;
                	}
				}
			}
        }
    }

}
