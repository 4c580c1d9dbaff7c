/*
 * Rejects a structure project whose structure has no root org today (no row without a parent), as
 * nothing can be maintained under it.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;

/**
 * 架构方案根组织校验
 */
public class OtherStructProjectNoRootnodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Runs one structure query for each project row.
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject data = dataEntity.getDataEntity();
            // Finds the current structure rows of the project whose parentorg is 0, that is, its
            // roots.
            DynamicObject[] rootStructs = OrgStructRepository.getInstance().queryOriginalCurrentStructDys(
                data.getLong("id"), new QFilter("parentorg", "=", 0L));
            if (rootStructs.length == 0) {
                // Adds a fatal error that names the project by its number; a project with one or
                // more roots passes.
                addFatalErrorMessage(dataEntity, String.format(Locale.ROOT,
                    ResManager.loadKDString("架构方案“ %s ”没有根组织，请先维护架构再进行操作。",
                        "OtherStructProjectNoRootnodeValidator_0", "hrmp-haos-opplugin", new Object[0]),
                    data.getString("number")));
            }
        }
    }
}
