/*
 * Validates charge-person records on save, running three checks on each row. The effective date
 * must not precede the organization's first effective date or any chosen employee's entry date. It
 * must not overlap existing records for the same person relation, and chosen people must belong to
 * the record's administrative organization unless a system parameter allows otherwise. validate
 * collects ids from all rows so that entry dates and existing records each load in one query, then
 * passes the resulting maps to checkEffDate and checkVersionInfo. All failures are fatal errors
 * attached to the offending row.
 */
package kd.hr.haos.opplugin.web.validate;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.chargeperson.impl.ChargePersonDomainServiceImpl;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.common.constants.HAOSChargePersonConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 部门负责人新增校验器
 */
public class ChargePersonValidator extends AbstractValidator implements HAOSChargePersonConstants {

    /**
     * Used only by checkOutChargePerson, to log each row's outer-person count and the parameter
     * value.
     */
    private static final Log LOGGER = LogFactory.getLog(ChargePersonValidator.class);

    /**
     * 保存校验：1、生效日期 2、已有负责人信息 3、跨组织负责人
     *
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // These sets are filled in one pass over all rows, so the queries below run once for the
        // whole batch rather than once per row.
        Set<Long> depEmpIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> adminOrgIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> ids = Sets.newHashSetWithExpectedSize(16);
        Set<Long> employeeIds = Sets.newHashSetWithExpectedSize(16);
        HRBaseServiceHelper empEntRelHelper = new HRBaseServiceHelper("hrpi_empentrel");
        // 获取任职组织和部门
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject chargePersonDyn = dataEntity.getDataEntity();
            adminOrgIds.add(chargePersonDyn.getLong("adminorg.id"));
            DynamicObjectCollection mulPersons = chargePersonDyn.getDynamicObjectCollection("mulemployee");
            if (!CollectionUtils.isEmpty(mulPersons)) {
                for (DynamicObject person : mulPersons) {
                    depEmpIds.add(person.getLong("fbasedataid.id"));
                    employeeIds.add(person.getLong("fbasedataid.employee.id"));
                }
            }
            // Saved rows with a non-zero id are collected so the existing-record query can exclude
            // them; otherwise a re-saved row would be found to overlap its own stored version.
            long id = chargePersonDyn.getLong("id");
            if (id != 0) {
                ids.add(id);
            }
        }
        // An employee may have several hrpi_empentrel rows, and only employee.id and entrydate are
        // loaded for each.
        DynamicObject[] empEntRelDys = empEntRelHelper.queryOriginalArray("employee.id,entrydate",
            new QFilter[] {new QFilter("employee", "in", employeeIds)});
        // Duplicate employee keys are merged with HRDateTimeUtils.dayBefore, keeping v1 when it
        // returns true and v2 otherwise. Without this merge function, toMap would throw
        // IllegalStateException on a second row for the same employee.
        Map<Long, Date> empentrelMap =
            Arrays.stream(empEntRelDys).collect(Collectors.toMap(dy -> dy.getLong("employee.id"), dy -> dy.getDate("entrydate"),
                (v1, v2) -> HRDateTimeUtils.dayBefore(v1, v2) ? v1 : v2));
        // 根据任命组织和部门获取已有负责人信息
        String selectField = "empposorgrel, effdt, leffdt, datastatus";
        // When every row is new, ids is empty and filter stays null, so no exclusion filter is
        // passed on.
        QFilter filter = null;
        if (!CollectionUtils.isEmpty(ids)) {
            filter = new QFilter("id", "not in", ids);
        }
        ChargePersonDomainServiceImpl chargePersonRepository = new ChargePersonDomainServiceImpl();
        DynamicObject[] chargePersonInfoArr =
            chargePersonRepository.queryChargeByDepEmpAndAdminOrg(selectField, depEmpIds, adminOrgIds, filter);
        // Existing records are grouped by empposorgrel.id, the same key that checkVersionInfo
        // looks up with each chosen person's fbasedataid.id.
        Map<Long, List<DynamicObject>> depEmpGroupMap = Arrays.stream(chargePersonInfoArr)
            .collect(Collectors.groupingBy(chargePerson -> chargePerson.getLong("empposorgrel.id")));

        // The three checks run in this order for every row, and none of them stops the others, so
        // one row can collect errors from all three.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 校验生效日期
            this.checkEffDate(dataEntity, empentrelMap);

            // 校验已有负责人信息
            this.checkVersionInfo(dataEntity, depEmpGroupMap);

            // 校验是否存在跨组织负责人
            this.checkOutChargePerson(dataEntity);
        }
    }

    /**
     * 检查是否存在跨组织选择负责人
     * 
     * @param dataEntity 待保存的dataEntity
     */
    private void checkOutChargePerson(ExtendedDataEntity dataEntity) {
        DynamicObject chargePersonDyn = dataEntity.getDataEntity();
        long adminOrgId = chargePersonDyn.getLong("adminorg.id");
        DynamicObjectCollection depEmpInfos = chargePersonDyn.getDynamicObjectCollection("mulemployee");
        // A person counts as outer when their fbasedataid.adminorg.id differs from the record's
        // adminorg.id. For example, a record for org 100 with persons in orgs 100 and 200 yields
        // one outer person.
        List<DynamicObject> outerChargePersonList = depEmpInfos.stream().filter(depEmpInfo -> {
            long depempAdminOrgId = depEmpInfo.getLong("fbasedataid.adminorg.id");
            return adminOrgId != depempAdminOrgId;
        }).collect(Collectors.toList());
        long orgId = chargePersonDyn.getLong("adminorg.org.id");
        // The parameter is read per row for the organization behind adminorg.org.id. When it is
        // true, outer persons are allowed and the loop below is skipped.
        boolean chooseChargePersonParameter = SystemParamHelper.getChooseChargePersonParameter(orgId);
        LOGGER.info("checkOutChargePerson#adminOrgId={},outerChargePersonList.size={},chooseChargePersonParameter={}",
            adminOrgId, outerChargePersonList.size(), chooseChargePersonParameter);
        if (CollectionUtils.isEmpty(outerChargePersonList) || chooseChargePersonParameter) {
            return;
        }
        // Each outer person gets its own fatal error naming their empnumber, their name and the
        // organization.
        for (DynamicObject dy : outerChargePersonList) {
            addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("人员[%1$s/%2$s]没有任职在行政组织[%3$s]上，无法设置为该组织的部门负责人;",
                    "ChargePersonValidator_4", "hrmp-haos-opplugin",
                    new Object[] {dy.getString("fbasedataid.employee.empnumber"),
                        dy.getString("fbasedataid.employee.name"), chargePersonDyn.getString("adminorg.name")}));
        }
    }

    /**
     * 校验生效日期
     * 
     * @param dataEntity 当前dataEntity
     */
    private void checkEffDate(ExtendedDataEntity dataEntity, Map<Long, Date> empentrelMap) {
        DynamicObject chargePersonDyn = dataEntity.getDataEntity();
        // 生效日期
        Date effDt = chargePersonDyn.getDate("effdt");
        // 组织首版生效日期
        Date firstbsed = chargePersonDyn.getDate("adminorg.firstbsed");
        // before is strict, so an effdt equal to firstbsed is accepted.
        if (effDt.before(firstbsed)) {
            String error = ResManager.loadKDString("生效日期应晚于或等于行政组织的最早生效日期“%1$s”。", "ChargePersonValidator_0",
                "hrmp-hrpi-opplugin", new Object[0]);
            this.addFatalErrorMessage(dataEntity, String.format(error, HRDateTimeUtils.format(firstbsed, DatePattern.YYYY_MM_DD.getValue())));
        }
        DynamicObjectCollection mulPersons = chargePersonDyn.getDynamicObjectCollection("mulemployee");
        // Employees missing from empentrelMap, or with a null entry date, are not checked. An
        // effdt one day before the entry date adds an error naming that employee, while an effdt
        // on the same day passes.
        mulPersons.forEach(person -> {
            if (empentrelMap.containsKey(person.getLong("fbasedataid.employee.id"))) {
                Date entrydate = empentrelMap.get(person.getLong("fbasedataid.employee.id"));
                if (entrydate != null && effDt.before(entrydate)) {
                    String error = ResManager.loadKDString("生效日期应晚于或等于“%1$s”入职日期“%2$s”。", "ChargePersonValidator_1",
                        "hrmp-hrpi-opplugin", new Object[0]);
                    addFatalErrorMessage(dataEntity,
                        String.format(error, person.getString("fbasedataid.employee.name"),
                            HRDateTimeUtils.format(entrydate, DatePattern.YYYY_MM_DD.getValue())));
                }
            }
        });
    }

    /**
     * 校验已有部门负责人信息
     * 
     * @param dataEntity 当前dataEntity
     * @param depEmpGroupMap 已有负责人信息分组map
     */
    private void checkVersionInfo(ExtendedDataEntity dataEntity, Map<Long, List<DynamicObject>> depEmpGroupMap) {
        DynamicObject chargePersonDyn = dataEntity.getDataEntity();
        // 生效日期
        Date currentEffDt = chargePersonDyn.getDate("effdt");
        // 失效日期
        Date lEffDate = chargePersonDyn.getDate("leffdt");
        String repeatFormat = ResManager.loadKDString("%1$s已为该部门负责人，无需重复添加。", "ChargePersonValidator_2",
            "hrmp-hrpi-opplugin", new Object[0]);
        DynamicObjectCollection depEmpInfos = chargePersonDyn.getDynamicObjectCollection("mulemployee");
        for (DynamicObject depEmpInfo : depEmpInfos) {
            // A missing key means the person relation has no existing record apart from the rows
            // being saved.
            List<DynamicObject> chargePersonInfos = depEmpGroupMap.get(depEmpInfo.getLong("fbasedataid.id"));
            if (!CollectionUtils.isEmpty(chargePersonInfos)) {
                chargePersonInfos.stream().filter(chargePerson -> overlaps(chargePerson, currentEffDt, lEffDate)).forEach(chargePerson -> {
                    String dataStatus = chargePerson.getString("datastatus");
                    String personName = chargePerson.getString("empposorgrel.employee.name");
                    // Only overlapping existing records whose datastatus is "1" raise the
                    // duplicate error. Records with other statuses are ignored even when their
                    // periods overlap.
                    if (DATA_STATUS_EFFECT.equals(dataStatus)) {
                        this.addFatalErrorMessage(dataEntity, String.format(repeatFormat, personName));
                    }
                });
            }
        }
    }

    /**
     * 两个时间段是否重叠
     * 
     * @param startDate 时间段2开始时间
     * @param endDate 时间段2结束时间
     * @return true代表重叠
     */
    private boolean overlaps(DynamicObject dy, Date startDate, Date endDate) {
        // Both comparisons are strict, so periods that only touch do not overlap. A new period
        // starting on the day an existing one's leffdt falls passes, while one starting a day
        // earlier overlaps. startDate and endDate come from the row being saved, and dy supplies
        // the existing effdt and leffdt.
        return startDate.compareTo(dy.getDate("leffdt")) < 0 && dy.getDate("effdt").compareTo(endDate) < 0;
    }

}
