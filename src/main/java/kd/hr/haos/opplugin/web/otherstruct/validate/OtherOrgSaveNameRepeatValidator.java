/*
 * Runs the inherited duplicate-name check, only widening the set of loaded fields and swapping in
 * its own error message before delegating to the parent class.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgNameValidator;

public class OtherOrgSaveNameRepeatValidator extends AdminOrgNameValidator
    implements OthStructConstants {

  private static final Log LOG = LogFactory.getLog(OtherOrgSaveNameRepeatValidator.class);

  /**
   * Adds the classification, both parent references, boid, name and number to the inherited field
   * set so they are loaded before the inherited check runs.
   */
  @Override
  public Set<String> preparePropertys() {
    Set<String> fieldKey = super.preparePropertys();
    fieldKey.add("otclassify");
    fieldKey.add("parentothorg");
    fieldKey.add("parentorg");
    fieldKey.add("boid");
    fieldKey.add("name");
    fieldKey.add("number");
    return fieldKey;
  }

  @Override
  public void validate() {
    LOG.info("OtherOrgSaveNameRepeatValidator begin validate");
    // The message has three %s slots. msg is assigned before super.validate() so the inherited
    // check reports with this text.
    msg = ResManager.loadKDString("“%s”下已存在%s名称为“%s”的组织，请修改。",
        "OtherOrgSaveNameValidator_1", "hrmp-haos-opplugin");
    super.validate();
  }

}
