/*
 * Runs the inherited special-character name check unchanged, swapping in its own error text with
 * one %s slot before handing over to the parent class.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgSpecialNameValidator;

public class OtherOrgSaveNameCharactersValidator extends AdminOrgSpecialNameValidator
    implements OthStructConstants {

  private static final Log LOG = LogFactory.getLog(OtherOrgSaveNameCharactersValidator.class);

  @Override
  public void validate() {

    LOG.info("OtherOrgSaveNameCharactersValidator begin validate");
    // The inherited special_msg field is assigned first, so this text is already in place when
    // super.validate() runs.
    special_msg = ResManager.loadKDString("组织%s名称不允许有特殊的分隔符\\，请修改。",
        "OtherOrgSaveNameCharactersValidator_1", "hrmp-haos-opplugin");
    super.validate();
  }

}
