/*
 * Validates an administrative org being saved within a structure project, running four checks per
 * entity and reporting every collected message as a separate error. Names in each enabled language
 * are tested for separator characters. The number must not be used by another current org in the
 * same project, by an in-use admin org, or by an in-flight adjustment bill. The effective date
 * must not precede the org's first join date in a project whose enable value is "1", and the
 * chosen parent may not be the org itself or one of its descendants. Each check appends to a
 * shared per-entity list instead of reporting directly, so one entity can carry several messages.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.inte.api.EnabledLang;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.service.impl.AdOrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgStructRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.structproject.service.impl.VirtualOrgHelper;
import kd.hr.haos.business.util.NameSeparatorTipsUtil;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.common.util.LocaleStringComparator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 独立维护部门添加时校验
 */
public class VirtualOrgDetailSaveValidator extends AbstractValidator {
    /**
     * Created lazily by getLocaleStringComparator and reused across entities; only its enabled
     * language list is used here.
     */
    private LocaleStringComparator localeStringComparator;

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 当前实体收集国际化报错信息列表
            List<String> errorMsgList = new ArrayList<>();
            // 校验行政组织名称
            checkName(errorMsgList, dataEntity.getDataEntity());
            // 校验行政组织编码 需要明确架构主键
            long structProjectId = dataEntity.getDataEntity().getDynamicObject("structproject").getLong("id");
            checkNumber(errorMsgList, dataEntity.getDataEntity(), structProjectId);
            // 校验生效日期：生效日期应晚于或等于首次加入该架构的日期
            checkBsed(errorMsgList, dataEntity.getDataEntity());
            // 校验上级组织：不能选自己或自己的下级
            checkParentOrg(errorMsgList, dataEntity.getDataEntity());
            // 最后将当前实体收集的错误信息逐条上报
            if (!CollectionUtils.isEmpty(errorMsgList)) {
                for (String errorMsg : errorMsgList) {
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        }
    }

    /**
     * 校验行政组织名称
     *
     * @param errorMsgList
     *            需要在函数中进行赋值
     * @param currentDy
     *            单据实体
     */
    private void checkName(List<String> errorMsgList, DynamicObject currentDy) {
        ILocaleString localeString = currentDy.getLocaleString("name");
        List<EnabledLang> enabledLangList = this.getLocaleStringComparator().getEnabledLangList();
        PatternUtil patternUtil = new PatternUtil();
        NameSeparatorTipsUtil nameSeparatorTipsUtil = new NameSeparatorTipsUtil();
        for (EnabledLang enabledLang : enabledLangList) {
            final String number = enabledLang.getNumber();
            // Each enabled language number selects that language's text from the localized name;
            // empty texts are skipped.
            String name = localeString.get(number);
            if (HRStringUtils.isNotEmpty(name)) {
                // A true result from validName4Config is reported as a name containing a
                // separator, and the message lists the full separator set from
                // NameSeparatorTipsUtil.
                if (patternUtil.validName4Config(name)) {
                    final String message =
                            ResManager.loadKDString("组织“{0}”名称“{1}”名称不允许有特殊的分隔符({2})字符，请修改。",
                                    "VirtualOrgPlugin_1", "hrmp-haos-formplugin",
                            new Object[] {enabledLang.getName(), name, nameSeparatorTipsUtil.getAllSeparator()});
                    errorMsgList.add(message);
                }
            }
        }
    }

    /**
     * 校验行政组织编码
     *
     * @param errorMsgList
     *            需要在函数中进行赋值
     * @param currentDy
     *            单据实体
     * @param structProjectId
     *            方案主键
     */
    private void checkNumber(List<String> errorMsgList, DynamicObject currentDy, Long structProjectId) {
        String number = currentDy.getString("number");
        // An empty number skips all number checks.
        if (HRStringUtils.isEmpty(number)) {
            return;
        }
        // 有相同组织编码存在，请修改。
        final String message =
                ResManager.loadKDString("有相同组织编码存在，请修改。",
                        "VirtualOrgDetailSaveValidator_0", "hrmp-haos-opplugin", new Object[0]);
        // 同架构方案内的组织编码不可重复
        QFilter structProjectQf = new QFilter("structproject", "=", structProjectId);
        // Excluding the org's own id lets an org keep its number when it is saved again.
        QFilter orgQf = new QFilter("adminorg", "!=", currentDy.getLong("id"));
        QFilter numberQf = new QFilter("adminorg.number", "=", currentDy.getString("number"));
        // Together with the current-time filter, only struct records valid now count as conflicts.
        DynamicObject[] sameNumberStructs = AdminOrgStructRepository.getInstance().queryOriginal("id",
            new QFilter[] {structProjectQf, orgQf, numberQf, OrgStructRepository.createCurrentTimeQFilter()});

        if (sameNumberStructs.length > 0) {
            errorMsgList.add(message);
            // Returning here skips the other two checks, so a project conflict yields only this
            // one message.
            return;
        }
        // 不能与现使用中的行政组织编码重复
        Set<String> numberSet = Collections.singleton(number);
        Set<Long> idSet = Collections.singleton(currentDy.getLong("id"));
        DynamicObjectCollection dyCol =
            AdOrgRepository.getInstance().queryColByNumber("number", numberSet, idSet);
        if (!CollectionUtils.isEmpty(dyCol)) {
            errorMsgList.add(message);
        }
        // 校验在途调整单视图中的组织编码
        Set<String> billNoSet = VirtualOrgHelper.checkProcessNumber(numberSet);
        // Only the first bill number from the set is named in the message.
        if (!CollectionUtils.isEmpty(billNoSet)) {
            final String processMsg =
                ResManager.loadKDString("组织编码已存在在途组织调整单据“{0}”中，请修改。", "VirtualOrgPlugin_3",
                    "hrmp-haos-formplugin", new Object[] {billNoSet.stream().findFirst().orElse(null)});
            errorMsgList.add(processMsg);
        }
    }

    /**
     * 校验行政组织生效日期
     *
     * @param errorMsgList
     *            需要在函数中进行赋值
     * @param currentDy
     *            单据实体
     */
    private void checkBsed(List<String> errorMsgList, DynamicObject currentDy) {
        DynamicObject structProjectDy = currentDy.getDynamicObject("structproject");
        // Runs only when the project's enable value is "1".
        if (HRStringUtils.equals("1", structProjectDy.getString("enable"))) {
            QFilter structProjectQf = new QFilter("structproject", "=", structProjectDy.getLong("id"));
            QFilter adminorgQf = new QFilter("adminorg", "=", currentDy.getLong("id"));
            // Sorted by startdate ascending, so element 0 holds the earliest join date.
            DynamicObject[] orgStructs = AdminOrgStructRepository.getInstance().queryOriginal(
                "id,startdate", new QFilter[] {structProjectQf, adminorgQf}, "startdate asc");
            if (orgStructs.length > 0) {
                // Equal dates pass; e.g. a bsed one day before the earliest startdate is rejected,
                // while a bsed on that same day is accepted.
                if (currentDy.getDate("bsed").before(orgStructs[0].getDate("startdate"))) {
                    errorMsgList.add(ResManager.loadKDString(
                        "生效日期应晚于或等于组织“{0}”/“{1}”首次加入该架构的日期“{2}”。",
                        "VirtualOrgDetailSaveValidator_1", "hrmp-haos-opplugin",
                        new Object[] {currentDy.getString("number"), currentDy.getString("name"),
                            HRDateTimeUtils.format(orgStructs[0].getDate("startdate"), "yyyy-MM-dd")}));
                }
            }
        }
    }

    /**
     * 校验行政组织上级组织
     *
     * @param errorMsgList
     *            需要在函数中进行赋值
     * @param currentDy
     *            单据实体
     */
    private void checkParentOrg(List<String> errorMsgList, DynamicObject currentDy) {
        DynamicObject structProjectDy = currentDy.getDynamicObject("structproject");
        QFilter structProjectQf = new QFilter("structproject", "=", structProjectDy.getLong("id"));
        Long adminorgid = currentDy.getLong("id");
        QFilter adminorgQf = new QFilter("adminorg", "=", adminorgid);
        Long rootOrgId = structProjectDy.getLong("rootorg.id");
        // 是根组织时直接return
        if(rootOrgId.equals(adminorgid)){
            return;
        }
        // 上级组织为空时不用校验
        if (currentDy.getDynamicObject("struct_parent_org") == null) {
            return;
        }
        Long parentorgid = currentDy.getLong("struct_parent_org.id");
        // Choosing itself is caught directly, before any query.
        if (parentorgid.equals(adminorgid)) {
            errorMsgList
                .add(ResManager.loadKDString("不能选择自己或自己的下级组织为上级组织，请修改。",
                    "VirtualOrgDetailSaveValidator_2", "hrmp-haos-opplugin",
                    new Object[] {currentDy.getString("number")}));
            return;
        }

        // 查询当前组织的structlongnumber
        DynamicObject[] orgStructDy = AdminOrgStructRepository.getInstance().queryOriginal("id,structlongnumber",
            new QFilter[] {structProjectQf, adminorgQf, OrgStructRepository.createCurrentTimeQFilter()});
        // 当前组织尚不在该架构中时不会成环，不用校验
        if (orgStructDy.length == 0) {
            return;
        }

        // 查询上级组织
        QFilter parentQf = new QFilter("adminorg", "=", parentorgid);
        DynamicObject[] parentStructDy = AdminOrgStructRepository.getInstance()
            .queryOriginal("id,structlongnumber", new QFilter[] {structProjectQf, parentQf, OrgStructRepository.createCurrentTimeQFilter()});
        // 校验不允许选自己或其下级作为上级，思路为：如果上级的长编码以当前组织的长编码开头就不通过
        // 当前组织的纵向长编码
        String orgStructLongNumber = orgStructDy[0].getString("structlongnumber");
        // 所选上级组织的纵向长编码
        String parentStructLongNumber = parentStructDy[0].getString("structlongnumber");
        // A parent whose long number begins with the current org's long number and a separator lies
        // in its subtree; e.g. with current A!B, parent A!B!C fails while parent A!B1 passes.
        if ((parentStructLongNumber + "!").startsWith(orgStructLongNumber + "!")) {
            errorMsgList
                .add(ResManager.loadKDString("不能选择自己或自己的下级组织为上级组织，请修改。",
                    "VirtualOrgDetailSaveValidator_2", "hrmp-haos-opplugin",
                    new Object[] {currentDy.getString("number")}));
        }
    }

    /**
     * The comparator is built on first use and kept on the validator for later entities.
     */
    private LocaleStringComparator getLocaleStringComparator() {
        if (this.localeStringComparator == null) {
            this.localeStringComparator = new LocaleStringComparator();
        }
        return localeStringComparator;
    }
}
