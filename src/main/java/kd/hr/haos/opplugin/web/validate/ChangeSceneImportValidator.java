/*
 * Rejects disallowed edits to existing records when rows are saved through an import that is not a
 * "new" import. validate loads the stored copy of every incoming row in one query and compares
 * each row against it. Non-preset rows may not change ctrlstrategy, and preset rows may not change
 * the fields that isChange inspects. The stored record with id 1110 (org revision) may change only
 * its reason and description: a change of number, name, change type, create org or control
 * strategy gets a separate revise message instead of the preset check. Rows with no stored copy
 * pass.
 */
package kd.hr.haos.opplugin.web.validate;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class ChangeSceneImportValidator extends AbstractValidator {

    /** 创建组织 */
    private static final String CREATE_ORG_ID = "createorg.id";
    /** 组织变动类型 */
    private static final String ORG_CHANGE_TYPE_ID = "orgchangetype.id";

    /**
     * 默认只允许修改名称
     *
     */
    @Override
    public void validate() {
        // 保存操作才校验
        if (!HRStringUtils.equals("save", getOperateKey())) {
            // Any operation key other than save returns without checks.
            return;
        }
        // 导入操作（新增导入不需要校验）
        String importType = getOption().getVariables().get("importtype");
        // With no importtype option, or with a "new" import, there is no stored version to compare
        // against, so the check is skipped.
        if (HRStringUtils.isEmpty(importType) || "new".equals(importType)) {
            return;
        }

        // 获取修改之前的数据
        Set<Long> idSet = Arrays.stream(this.getDataEntities())
            .map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toSet());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.getEntityKey());
        QFilter filter = new QFilter("id", "in", idSet);
        // One batched query loads issyspreset and the compared fields for all rows, instead of
        // running a lookup per row.
        DynamicObject[] dyArray = serviceHelper.query(
            "id,number,name,orgchangetype,createorg,ctrlstrategy,issyspreset", new QFilter[] {filter});

        // Keys come from the stored id, and Collectors.toMap throws IllegalStateException if the
        // result holds the same id twice.
        Map<Long, DynamicObject> map = Arrays.stream(dyArray).collect(
            Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        String ctrlStrategyMsg = ResManager.loadKDString("控制策略不可修改。", "CtrlStrategyValidator_1",
            "hrmp-haos-opplugin", new Object[0]);

        String errorMsg =
            ResManager.loadKDString("系统预置数据只能修改“名称”、“变动原因”和“描述”。", "ChangeSceneValidator_0",
                "hrmp-haos-opplugin", new Object[0]);
        String reviseMsg =
            ResManager.loadKDString("组织修订只能变动原因、描述", "ChangeSceneValidator_1",
                "hrmp-haos-opplugin", new Object[0]);

        for (ExtendedDataEntity entity : this.getDataEntities()) {
            DynamicObject dy = entity.getDataEntity();
            DynamicObject dbDy = map.get(dy.getLong("id"));

            // Rows whose id has no stored record get no error at all.
            if (!java.util.Objects.isNull(dbDy)) {
                boolean issyspreset = dbDy.getBoolean("issyspreset");
                // Only non-preset rows are checked here, because for preset rows isChange covers
                // ctrlstrategy and they get errorMsg instead of ctrlStrategyMsg.
                if (!issyspreset) {
                    if (!HRStringUtils.equals(dbDy.getString("ctrlstrategy"),
                        dy.getString("ctrlstrategy"))) {
                        this.addErrorMessage(entity, ctrlStrategyMsg);
                    }
                }

                // For the stored record with id 1110, the revise message replaces the preset-field
                // check. A row can therefore get ctrlStrategyMsg plus one of the two messages
                // below, but never both of them.
                if (dbDy.getLong("id") == 1110L
                    && isReviseChange(dy, dbDy)) {
                    this.addErrorMessage(entity, reviseMsg);
                } else {
                    if (issyspreset && isChange(dy, dbDy)) {
                        this.addErrorMessage(entity, errorMsg);
                    }
                }

            }

        }

    }

    private boolean isReviseChange(DynamicObject dy, DynamicObject dbDy) {

        return isChange(dy, dbDy)
            || !HRStringUtils.equals(dy.getString("name"), dbDy.getString("name"));
    }

    /**
     * Returns true at the first of number, createorg.id, orgchangetype.id or ctrlstrategy that
     * differs between the incoming row and the stored copy. Name, reason and description are never
     * compared, so edits to them always pass.
     */
    private boolean isChange(DynamicObject dy, DynamicObject dbDy) {

        // 不允许修改编号
        if (!HRStringUtils.equals(dy.getString("number"), dbDy.getString("number"))) {
            return true;
        }
        // 不允许修改创建组织
        if (dy.getLong(ChangeSceneImportValidator.CREATE_ORG_ID) != dbDy
            .getLong(ChangeSceneImportValidator.CREATE_ORG_ID)) {
            return true;
        }
        // 不允许修改组织变动类型
        if (dy.getLong(ChangeSceneImportValidator.ORG_CHANGE_TYPE_ID) != dbDy
            .getLong(ChangeSceneImportValidator.ORG_CHANGE_TYPE_ID)) {
            return true;
        }

        // 不允许修改控制策略
        if (!HRStringUtils.equals(dy.getString("ctrlstrategy"),
            dbDy.getString("ctrlstrategy"))) {
            return true;
        }

        return false;
    }
}
