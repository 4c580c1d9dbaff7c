/*
 * Rejects organisations whose parent organisation is not enabled. For each record it reads the
 * loaded parentorg reference. It adds an error to that record when the parent's enable value is
 * anything other than "1". Records with no parent pass without a check.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgAbstractBizRuleValidator;

public class OtherOrgEnableParentValidator extends AdminOrgAbstractBizRuleValidator
    implements OthStructConstants {

  private static final Log LOG = LogFactory.getLog(OtherOrgEnableParentValidator.class);

  /**
   * Adds parentorg to the inherited field set so that the parent reference is loaded before
   * validate() reads it.
   */
  @Override
  public Set<String> preparePropertys() {
    Set<String> strings = super.preparePropertys();
    strings.add("parentorg");
    return strings;
  }

  @Override
  public void validate() {
    LOG.info("OtherOrgEnableParentValidator begin validate");
    ExtendedDataEntity[] dataEntities = getDataEntities();
    for (ExtendedDataEntity extendedDataEntity : dataEntities) {
      DynamicObject org = extendedDataEntity.getDataEntity();
      DynamicObject parentOrg = org.getDynamicObject("parentorg");
      // A record without a parent is skipped, so top-level organisations never fail this check.
      if (parentOrg == null) {
        continue;
      }
      String enable = parentOrg.getString("enable");
      // Only the exact string "1" passes. Every other enable value on the parent produces the
      // error for the child record.
      if (!StringUtils.equals(enable, "1")) {
        addErrorMessage(extendedDataEntity,
            ResManager.loadKDString("请先将上级组织启用。", "OtherOrgEnableParentValidator_1", "hrmp-haos-opplugin"));
      }
    }
  }

}
