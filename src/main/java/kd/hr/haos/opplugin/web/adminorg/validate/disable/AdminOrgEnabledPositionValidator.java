/*
 * Blocks disabling an organization that still has enabled positions, but only when its business
 * unit's setting disallows enabled positions. It reads each entity's business unit ("org.id"),
 * fetches the per-unit setting, and keeps the boids of entities whose unit disallows them. For
 * those boids it loads current, non-standard position versions in one query, grouped by
 * organization. An entity gets one generic error if any effective enabled position exists. It gets
 * a second error listing the names of enabled positions that take effect in the future.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.disable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgDetailHelper;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFromListValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * description: 停用组织时，校验下属是否存在启用的岗位
 */
public class AdminOrgEnabledPositionValidator extends AdminOrgFromListValidator {
    private static final Log LOG = LogFactory.getLog(AdminOrgEnabledPositionValidator.class);

    private final String msg =
        ResManager.loadKDString("存在启用中的岗位，不允许停用。", "AdminOrgEnabledPositionValidator_0", "hrmp-haos-opplugin", new Object[0]);

    private final String future_msg = ResManager.loadKDString("存在未来生效的岗位“%1$s”，不允许停用。", "AdminOrgEnabledPositionValidator_1",
        "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        super.validate();
        // 待停用组织所属业务单元id
        Set<Long> buIdSet =
            Arrays.stream(getDataEntities()).map(dyn -> dyn.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
        LOG.info("AdminOrgEnabledPositionValidator_validate_buIdSet_{}", buIdSet);
        // 查询业务单元的参数，根据组织所属bu判断是否需要校验下级有无启用岗位
        Map<Long, Boolean> buToAllowEnabledPositionParamMap = AdminOrgDetailHelper.getAllowEnabledPosition(buIdSet);
        LOG.info("AdminOrgEnabledPositionValidator_validate_buToAllowEnabledPositionParamMap_{}",
            buToAllowEnabledPositionParamMap);
        // 取出参数不允许有启用岗位的所有组织
        List<Long> toCheckAdminorgIdList = new ArrayList<>();
        // Only entities whose unit setting is false are queued. An entity whose unit allows
        // enabled positions gets no position query and no error.
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long adminOrgId = adminOrg.getLong("boid");
            long buId = adminOrg.getLong("org.id");
            boolean allowEnabledPositionParam = buToAllowEnabledPositionParamMap.get(buId);
            // 不允许有启用岗位的校验
            if (!allowEnabledPositionParam) {
                toCheckAdminorgIdList.add(adminOrgId);
            }
        });
        LOG.info("AdminOrgEnabledPositionValidator_validate_toCheckAdminOrgIdList_{}", toCheckAdminorgIdList);
        // 获得相应组织下的岗位数据Map<组织id,岗位数据List>
        Map<Long, List<DynamicObject>> posDynsMap = getPosDynsMap(toCheckAdminorgIdList);
        LOG.info("AdminOrgEnabledPositionValidator_validate_posDynsMap_size_{}", posDynsMap.size());
        // 组织停用时，不允许岗位是启用状态，如果有，前端提示岗位名称；
        Arrays.stream(dataEntities).forEach(dataEntity -> {
            DynamicObject adminOrg = dataEntity.getDataEntity();
            long adminOrgId = adminOrg.getLong("boid");
            // Organizations that were not queued have no entry in posDynsMap and return here
            // without an error.
            List<DynamicObject> posData = posDynsMap.get(adminOrgId);
            if (CollectionUtils.isEmpty(posData)) {
                return;
            }
            boolean existEffecting = false;
            // 未来生效岗位名称
            List<String> toEffectPosName = new ArrayList<>();
            // Only positions with enable "1" count. An effective one sets the flag, and a
            // to-be-effective one adds its name; all other statuses are ignored. Example: two
            // effective enabled positions plus future ones "A" and "B" give msg once and
            // future_msg with "A、B".
            for (DynamicObject pos : posData) {
                if (HRStringUtils.equals(pos.getString("datastatus"), HisModelDataStatusEnum.EFFECTING.getStatus())
                    && "1".equals(pos.getString("enable"))) {
                    existEffecting = true;
                } else if (HRStringUtils.equals(pos.getString("datastatus"),
                    HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()) && "1".equals(pos.getString("enable"))) {
                    toEffectPosName.add(pos.getString("name"));
                }
            }
            if (existEffecting) {
                this.addErrorMessage(dataEntity, msg);
            }
            if (!toEffectPosName.isEmpty()) {
                String posNames = String.join("、", toEffectPosName);
                this.addErrorMessage(dataEntity, String.format(Locale.ROOT, future_msg, posNames));
            }
        });
    }

    /**
     * Loads name, adminorg, datastatus and enable for positions whose adminorg is in boids, that
     * are the current version, and whose isstandardpos is "0". Results are grouped by
     * "adminorg.id", so organizations with no matching position are absent from the map.
     */
    private Map<Long, List<DynamicObject>> getPosDynsMap(List<Long> boids) {
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper("hbpm_positionhr");
        QFilter adminorgFilter = new QFilter("adminorg", "in", boids);
        // 只查非标准岗位的当前版本数据
        QFilter isstandardposFilter = new QFilter("isstandardpos", "=", "0");
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] posDyns = queryHelper.load("name,adminorg,datastatus,enable",
            new QFilter[] {adminorgFilter, iscurrentVersionFilter, isstandardposFilter});
        // 将岗位按照组织id进行分组
        return Arrays.stream(posDyns).collect(Collectors.groupingBy(posDyn -> posDyn.getLong("adminorg.id")));
    }

}
