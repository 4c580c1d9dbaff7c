/*
 * Forces the enable value to "1" and returns true, so the inherited save also writes that value
 * onto the structure project.
 */
package kd.hr.haos.opplugin.web.otherframework;

import kd.hr.haos.business.domain.structproject.models.OtherStructEntity;

/*
 * 其他结构 - 保存并启用
 */
public final class OtherStructSaveAndEnableOp extends OtherStructSaveOp {

    @Override
    protected boolean setDefaultValue(OtherStructEntity entity) {
        entity.setEnable("1");
        return true;
    }
}
