/*
 * Rejects a change whose effective date (bsed) is earlier than the effective date stored for the
 * same organization. Each row's boid selects the stored record, and all of them are fetched in one
 * query by id. Each row then compares its new bsed with the stored one.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;

/**
 * 生效日期不得早于当前版本的生效日期
 */
public class OtherOrgChangeDateValidator extends AbstractValidator implements OthStructConstants {

    @Override
    public void validate() {
        OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // boid names the stored organization record whose bsed is the baseline, and the query
        // matches it against id.
        List<Long> boids = Arrays.stream(dataEntities).map(t -> t.getDataEntity().getLong("boid")).collect(Collectors.toList());
        DynamicObjectCollection oldAdminOrgCol = otherAdminOrgService.queryAdminOrgByIds(boids, "id,bsed");

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long id = adminOrg.getLong("boid");
            Date newDate = adminOrg.getDate("bsed");
            // If there is no stored record for a boid, there is nothing to compare, so the row
            // passes.
            Optional<DynamicObject> oldAdminOrg = oldAdminOrgCol.stream().filter(t -> t.getLong("id") == id).findFirst();
            if (oldAdminOrg.isPresent()) {
                Date date = oldAdminOrg.get().getDate("bsed");
                // Equal dates pass and only a strictly earlier date fails. For example, a stored
                // date one day after the new date fails, while the same day passes.
                if (newDate.compareTo(date) < 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("生效日期应晚于等于当前版本生效日期“%s”。",
                            "OtherOrgChangeParentDateValidator_1",
                            "hrmp-hrpi-opplugin",
                            new SimpleDateFormat("yyyy-MM-dd").format(date)));
                }
            }
        }
    }
}
