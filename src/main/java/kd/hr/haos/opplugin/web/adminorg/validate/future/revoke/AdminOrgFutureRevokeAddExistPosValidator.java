/*
 * Stops revoking a pending "add" of an admin org while pending positions are attached to it.
 * validate reads version ids and boids from every entity in the batch. It loads change logs by id,
 * and pending non-standard positions by org, in one query each. It then flags each added org that
 * owns any such position and lists all their names. Unlike the sibling revoke checks, it works on
 * the full getDataEntities() array and exempts nothing for being in the same batch.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.future.revoke;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRObjectUtils;

/**
 *
 * @Description 新增生效，撤销校验，组织下存在未来生效的岗位，撤销失败
 *
 */
public class AdminOrgFutureRevokeAddExistPosValidator extends AbstractValidator {

    private final String msg = ResManager.loadKDString("组织下存在未来生效的岗位“%1$s“，数据撤销失败。", "AdminOrgFutureRevokeAddExistPosValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        // 拿boid，根据变履找到各的行政组织数据
        List<Long> ids = Arrays.stream(this.getDataEntities()).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        List<Long> boids = Arrays.stream(this.getDataEntities()).map(dataEntity -> dataEntity.getDataEntity().getLong("boid")).collect(Collectors.toList());
        // Change logs are keyed by version id; the positions below are keyed by org boid.
        Map<Long, DynamicObject> changeLogMapByVids = new AdminOrgChangeLogService().getChangeLogMapByVids(ids);

        // 获取当前待校验数据boid对应的未来生效岗位数据
        Map<Long, List<DynamicObject>> idToPosDynsMap = getPosDynsMap(boids);

        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject adminorg = dataEntity.getDataEntity();
            long id = adminorg.getLong("id");
            long boid = adminorg.getLong("boid");

            // 需要是新增的
            DynamicObject changeLog = changeLogMapByVids.get(id);
            // An entity without a change log, or with a change type other than add, passes
            // unchecked.
            if (changeLog == null) {
                continue;
            }
            long changeTypeId = changeLog.getLong("changescene.orgchangetype.id");
            if (!HRObjectUtils.equals(changeTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_ADD)) {
                continue;
            }

            // A null list (the org owns no pending position) and an empty one both pass.
            List<DynamicObject> posList = idToPosDynsMap.get(boid);
            if (CollectionUtils.isEmpty(posList)) {
                continue;
            }

            // Every matching position is listed; for example, two positions named P1 and P2 give
            // "P1、P2" in the message.
            List<String> subNames = posList.stream().map(pos -> pos.getString("name")).collect(Collectors.toList());
            if (subNames.size() > 0) {
                String subName = String.join("、", subNames);
                addErrorMessage(dataEntity, String.format(Locale.ROOT, msg, subName));
            }
        }
    }

    /**
     * 获取每一个待校验数据的当前待生效的岗位数据,id->list
     *
     * @param boids 当前所有待校验行政组织的boid
     * @return 返回每个组织id（boid）对应的岗位数据，每个组织id可对应多个岗位数据
     */
    private Map<Long, List<DynamicObject>> getPosDynsMap(List<Long> boids) {
        // 查询所有待生效的岗位
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper("hbpm_positionhr");
        QFilter adminorgFilter = new QFilter("adminorg", QCP.in, boids);
        QFilter isstandardposFilter = new QFilter("isstandardpos", QCP.equals, "0");
        QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        // Positions must be pending, not the current version, and have isstandardpos "0". They are
        // grouped by adminorg.id so the key matches the org boid that validate looks up.
        DynamicObject[] posDyns = queryHelper.load("name,adminorg", new QFilter[]{adminorgFilter, datastatusFilter, isstandardposFilter, iscurrentversionFilter});
        return Arrays.stream(posDyns).collect(Collectors.groupingBy(posDyn -> posDyn.getLong("adminorg.id")));
    }


}
