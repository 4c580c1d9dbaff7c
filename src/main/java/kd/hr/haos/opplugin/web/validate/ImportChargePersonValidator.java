/*
 * Validates imported rows that make an employee the department head of an administrative
 * organization. validate first calls initData, which loads in one query the employees' current
 * position-organization relations in the batch's organizations, groups them by
 * "adminorg.id_empnumber" into chargePersonMap, and fetches the user's two permission results.
 * Every per-row check reads this shared state, so initData must run before the row loop. Each row
 * then gets its leave date set, an organization permission check, a match against the employee's
 * relations in filter, a future effective date check and a duplicate check within the batch. A
 * uniquely matched relation is written back by setValue into empposorgrel and the mulemployee
 * collection.
 */
package kd.hr.haos.opplugin.web.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class ImportChargePersonValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(ImportChargePersonValidator.class);
    /**
     * 部门负责人数据
     */
    private Map<String, List<DynamicObject>> chargePersonMap;
    /**
     * 当前人员行政组织全编制权限
     */
    private HasPermOrgResult hrPermOrg;
    /**
     * 当前人员其他权限全编制行政组织
     */
    private AuthorizedOrgResult permResult;

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 初始化数据
        initData(dataEntities);
        // 当前日期
        Date currentDate = HRDateTimeUtils.truncateDate(new Date());
        // 批次内重复数据检查容器
        Set<String> repeatSet = Sets.newLinkedHashSetWithExpectedSize(dataEntities.length);
        // Rows are processed in input order, so for a duplicated organization/relation pair the
        // first row passes and every later row is flagged.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // 离开日期默认最大日期
            dy.set("leffdt", HRBaseUtils.getMaxEndDate());
            // 部门权限校验
            checkPermOrg(dataEntity);
            // 部门负责人匹配过滤
            List<DynamicObject> list = chargePersonMap.get(dy.getString("adminorg.id") + "_" + dy.getString("employee.empnumber"));
            // filter may add errors and, on a unique match, writes empposorgrel; the duplicate
            // check below reads empposorgrel.id, so it has to stay after filter to see the matched
            // value.
            filter(list, dataEntity);
            // 生效日期不能在当前日期之后
            if (currentDate.compareTo(dy.getDate("effdt")) < 0) {
                // Fails only when effdt is strictly later than currentDate; an effective date
                // equal to currentDate passes.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("生效日期不能晚于当前日期;", "ImportChargePersonValidator_5", "hrmp-haos-opplugin", new Object[0]));
            }
            // 批次内容重复检查
            if (!HRStringUtils.isEmpty(dy.getString("adminorg.id")) && !HRStringUtils.isEmpty(dy.getString("empposorgrel.id"))
                    && !repeatSet.add(dy.getString("adminorg.id") + "_" + dy.getString("empposorgrel.id"))) {
                // Rows with an empty organization id or relation id are never added to repeatSet,
                // so they cannot count as duplicates. Example: two rows with adminorg 100 and
                // relation 7 both build "100_7"; add returns false for the second, which gets this
                // error.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("行政组织、负责人的组合值重复，请至少修改一项；", "ImportChargePersonValidator_4", "hrmp-haos-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 校验组织权限
     * @param dataEntity 导入数据
     */
    private void checkPermOrg(ExtendedDataEntity dataEntity) {
        // 如果hrPermOrg与permResult都有全编制权限 跳过该校验
        if (hrPermOrg.hasAllOrgPerm() && permResult.isHasAllOrgPerm()) {
            // Both sources grant every organization, so no lookup is needed.
            return;
        }
        // 需要校验行政组织权限
        // 行政组织
        Long orgId = dataEntity.getDataEntity().getLong("adminorg.id");
        // 组织
        Long org = dataEntity.getDataEntity().getLong("adminorg.org.id");
        // 是否有权限标识
        boolean flag = true;
        // 组织全编制权限
        if (!hrPermOrg.hasAllOrgPerm() &&  !hrPermOrg.getHasPermOrgs().contains(org)) {
            // The first permission source is checked against the organization above the admin org
            // (adminorg.org.id), not against the admin org itself.
            flag = false;
        }
        // 组织隔离其余权限
        if (flag && !permResult.isHasAllOrgPerm() && !permResult.getHasPermOrgs().contains(orgId)) {
            // The second source is checked against the admin org id, and only when the first check
            // passed, so a row gets at most one permission error here.
            flag = false;
        }

        // 无权限
        if (!flag) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("行政组织不在用户权限范围内，请修改;",
                    "ImportChargePersonValidator_1", "hrmp-haos-opplugin", new Object[0]));
        }
    }

    /**
     * 过滤部门负责人
     * @param list 负责人数据
     * @param dataEntity 导入数据
     */
    private void filter(List<DynamicObject> list, ExtendedDataEntity dataEntity) {
        DynamicObject dy = dataEntity.getDataEntity();
        // The system parameter is read for each row's own organization; it decides whether an
        // employee without a relation in the target admin org may still be chosen.
        long orgId = dy.getLong("adminorg.org.id");
        // 是否允许选择非任职部门的员工
        boolean chooseChargePersonParameter = SystemParamHelper.getChooseChargePersonParameter(orgId);

        // 没有对象
        if (CollectionUtils.isEmpty(list)) {
            // 不允许 报错
            if (!chooseChargePersonParameter) {
                // With no relation in the target admin org and the parameter off, the row fails
                // and the rest of filter is skipped.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("人员[%1$s/%2$s]没有任职在行政组织[%3$s]上，无法设置为该组织的部门负责人;",
                        "ImportChargePersonValidator_0", "hrmp-haos-opplugin", new Object[]{dy.getString("employee.empnumber"), dy.getString("employee.name"), dy.getString("adminorg.name")}));
                return;
            }
            // 允许 校验其他内容 符合的设置到部门负责人
            String personNumber = dy.getString("employee.empnumber");
            // With the parameter on, all current relations of the employee are queried again,
            // across every organization.
            DynamicObject[] depempDys = queryDepempByPersonNumber(Collections.singleton(personNumber));
            LOGGER.info("1##personNumber={},depempDys.size={}",personNumber,depempDys.length);
            // 部门包含该人员 且仅包含1条
            if (HRArrayUtils.isNotEmpty(depempDys) && depempDys.length == 1) {
                // 校验是否有部门权限
                long adminorgId = depempDys[0].getLong("adminorg.id");
                long org = depempDys[0].getLong("adminorg.org.id");
                // 校验部门权限
                if(!checkDepEmpPermOrg(dataEntity,adminorgId,org)) {
                    // checkDepEmpPermOrg returns true when it has added an error, so the relation
                    // is assigned only when the user holds permission for the relation's own
                    // department.
                    this.setValue(dy, Arrays.asList(depempDys));
                }
                return;
            }
            // 获取岗位信息
            Map<String, Object> map = getPositionIds(dy);
            // idList holds the position and job ids the row filled in; more than one means both
            // were given, which is rejected.
            List<Long> idList = (List<Long>)map.get("id");
            // 多个岗位
            if (idList.size() > 1) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有且只需填写员工任岗岗位/标准岗位/职位中的一个;",
                        "ImportChargePersonValidator_2", "hrmp-haos-opplugin", new Object[0]));
                return;
            }
            // 根据岗位信息过滤
            list = Arrays.asList(depempDys);
            // Each step is skipped when the row's id is 0, so empty fields keep all candidates;
            // the last step narrows by the relation's department using the row's depadminorg.id.
            list = filterEmpDept(list, dy.getLong("position.id"), "position.id");
            list = filterEmpDept(list, dy.getLong("job.id"), "job.id");
            list = filterEmpDept(list, dy.getLong("depadminorg.id"), "adminorg.id");

            // 找不到或者有多个信息
            if (list.size() != 1) {
                // 没填写岗位
                if (idList.size() == 0) {
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("人员[%1$s/%2$s]有多个任职，请填写其任职部门以及任岗岗位/职位;",
                            "ImportChargePersonValidator_7", "hrmp-haos-opplugin", new Object[]{dy.getString("employee.empnumber"), dy.getString("employee.name")}));
                } else {
                    // 填写了岗位 但是没过滤到
                    this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("人员[%1$s/%2$s]未在部门[%3$s]任岗[%4$s]，请重新填写;",
                            "ImportChargePersonValidator_8", "hrmp-haos-opplugin", new Object[]{ dy.getString("employee.empnumber"),
                                    dy.getString("employee.name"), dy.getString("adminorg.name"), dy.getString(map.get("name") + "." + "name")}));
                }
                return;
            }
            LOGGER.info("2##personId={},list.size={}",personNumber,list.size());
            // 如果过滤到1条则校验部门权限
            long adminorgId = list.get(0).getLong("adminorg.id");
            long org = list.get(0).getLong("adminorg.org.id");
            // 校验部门权限
            if(!checkDepEmpPermOrg(dataEntity,adminorgId,org)) {
                // list has exactly one element here, and setValue uses only that first element.
                this.setValue(dy, list);
            }
            return;
        }
        // 有相关负责人数据
        LOGGER.info("3##list.size={}",list.size());
        // 只有一条 达到了目标效果
        if (list.size() == 1) {
            // 如果过滤到1条则校验部门权限
            long adminorgId = list.get(0).getLong("adminorg.id");
            long org = list.get(0).getLong("adminorg.org.id");
            //校验部门权限
            if(!checkDepEmpPermOrg(dataEntity,adminorgId,org)) {
                // A single relation in the target admin org is taken directly, without looking at
                // position or job.
                this.setValue(dy, list);
            }
            return;
        }
        // 有多条 需要根据岗位信息进行筛选
        // 获取岗位信息 我们只需要任岗信息 和职位信息
        Map<String, Object> map = getPositionIds(dy);
        List<Long> idList = (List<Long>)map.get("id");
        // 多个岗位
        if (idList.size() > 1) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("有且只需填写员工任岗岗位/职位中的一个;",
                    "ImportChargePersonValidator_2", "hrmp-haos-opplugin", new Object[0]));
            return;
        }
        // 筛选
        list = filterEmpDept(list, dy.getLong("position.id"), "position.id");
        list = filterEmpDept(list, dy.getLong("job.id"), "job.id");
        // Zero or several remaining candidates fail. Example: two relations with positions 11 and
        // 12 and a row giving position 12 leave exactly one, which is assigned.
        if (list.size() != 1) {
            // 没填写岗位
            if (idList.size() == 0) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("人员[%1$s/%2$s]在本部门有多个任职，请填写其任岗岗位/职位;",
                        "ImportChargePersonValidator_3", "hrmp-haos-opplugin", new Object[]{dy.getString("employee.empnumber"), dy.getString("employee.name")}));
            } else {
                // 填写了岗位 但是没过滤到
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("人员[%1$s/%2$s]未在本部门任岗[%3$s]，请重新填写任岗岗位/职位;",
                        "ImportChargePersonValidator_6", "hrmp-haos-opplugin", new Object[]{ dy.getString("employee.empnumber"), dy.getString("employee.name"), dy.getString(map.get("name") + "." + "name")}));
            }
            return;
        }
        // No checkDepEmpPermOrg call is made on this path; the row's own admin org was already
        // checked by checkPermOrg in validate.
        this.setValue(dy, list);
    }

    /**
     * 设置部门负责人信息
     * @param dy 导入数据
     * @param list 过滤后的部门负责人信息
     * @return void
     */
    private void setValue(DynamicObject dy, List<DynamicObject> list) {
        // 根据筛选后的任职经历中设定负责人
        dy.set("empposorgrel", list.get(0));
        // 设定负责人列表
        DynamicObjectCollection collection = dy.getDynamicObjectCollection("mulemployee");
        // The new entry is built from the collection's own type so it matches the mulemployee
        // entry structure; every caller passes a list whose first element is the chosen relation.
        DynamicObject person = new DynamicObject(collection.getDynamicObjectType());
        person.set("fbasedataid", list.get(0));
        // Entries are appended, so any mulemployee entries already on the row stay in place.
        collection.add(person);
    }


    /**
     * 过滤员工任职信息
     * @param list 员工任职信息
     * @param id 岗位Id
     * @param propertyName 岗位属性名
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private List<DynamicObject> filterEmpDept(List<DynamicObject> list, long id, String propertyName) {
        // An id of 0 means the field was left empty and the list is returned unchanged; otherwise
        // a new filtered list is returned and the input list is not modified.
        if (id != 0) {
            list = list.stream()
                    .filter(deptEmpDy -> deptEmpDy.getLong(propertyName) == id)
                    .collect(Collectors.toList());
        }
        return list;
    }

    /**
     * 获取岗位信息 我们只需要任岗信息 和职位信息
     * @param dy 单行导入数据
     * @return java.util.Map<java.lang.String,java.lang.Object>
     */
    private Map<String,Object> getPositionIds(DynamicObject dy) {
        // "id" holds the filled ids and "name" the last filled property, which callers join with
        // ".name" for error text. Example: position 5 and job 0 give id=[5], name="position"; both
        // filled give two ids and name="job".
        Map<String, Object> map = new HashMap<>(3);
        List<Long> idList = Lists.newArrayListWithCapacity(3);
        // 任岗岗位
        long id = dy.getLong("position.id");
        // 错误提示用的描述
        map.put("id",idList);
        String property = null;
        if (id != 0) {
            idList.add(id);
            property = "position";
        }
        // 标准岗位
        id = dy.getLong("job.id");
        if (id != 0) {
            idList.add(id);
            property = "job";
        }
        map.put("name",property);
        return map;
    }

    /**
     * 初始化数据
     * 从数据库中查询出当前修改中的部门负责人相关数据
     * @param dataEntities 导入数据
     */
    private void initData(ExtendedDataEntity[] dataEntities) {
        // 收集组织Id 和员工工号
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<String> personNumberSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        // The query filters the organization set and the number set independently, so it can
        // return pairs that no row asked for; grouping by the combined key keeps each row's lookup
        // exact.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            orgIdSet.add(dy.getLong("adminorg.id"));
            // The key built in validate must use the same "adminorg.id_empnumber" format as the
            // grouping below, or its lookups return null.
            personNumberSet.add(dy.getString("employee.empnumber"));
        }
        // 根据条件查询当前员工在对应组织上的任职信息
        DynamicObject[] chargePersonDys = queryByOrgAndPersonNumber(orgIdSet, personNumberSet);
        // 组织ID_员工工号 分组
        this.chargePersonMap = Arrays.stream(chargePersonDys)
                .collect(Collectors.groupingBy(chargePersonDy -> chargePersonDy.getString("adminorg.id") + "_" + chargePersonDy.getString("employee.empnumber")));

        // 获取当前用户行政组织全编制其他权限
        this.hrPermOrg = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(),
                "21",
                "homs",
                "haos_adminorgdetail",
                "47150e89000000ac",
                false);
        // 获取当前用户行政组织全编制权限
        this.permResult = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgSet", new Object[]{
                RequestContext.get().getCurrUserId(),
                "homs",
                "haos_adminorgdetail",
                "47150e89000000ac",
                "boid"
        });
    }


    /**
     * 校验部门权限
     * @param dataEntity 导入数据
     * @param adminorgId 部门Id
     * @param orgId 组织Id
     * @return 是否校验失败
     */
    private boolean checkDepEmpPermOrg(ExtendedDataEntity dataEntity,long adminorgId,long orgId) {
        // Returns true when it added an error, the opposite of a has-permission flag; it runs the
        // same two-step check as checkPermOrg, but against the matched relation's department and
        // organization instead of the row's.
        DynamicObject dy = dataEntity.getDataEntity();
        // 只有全编制权限时 跳过校验
        if (hrPermOrg.hasAllOrgPerm() && permResult.isHasAllOrgPerm()) {
            return false;
        }
        // 用于控制当前用户是否有权限
        boolean flag = true;
        // 需要校验
        // 组织全编制权限
        if (!hrPermOrg.hasAllOrgPerm() &&  !hrPermOrg.getHasPermOrgs().contains(orgId)) {
            flag = false;
        }
        // 组织隔离其余权限
        if (flag && !permResult.isHasAllOrgPerm() && !permResult.getHasPermOrgs().contains(adminorgId)) {
            flag = false;
        }
        // 无权限
        if (!flag) {
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("人员“%1$s/%2$s”任职部门不在用户权限内，您无权设置该员工为部门负责人。",
                    "ImportChargePersonValidator_9", "hrmp-haos-opplugin", new Object[]{ dy.getString("employee.empnumber"),dy.getString("employee.name")}));
            // The caller skips setValue on true, so the row keeps no assignment.
            return true;
        }
        return false;
    }

    /**
     * 根据员工工号和行政组织查询员工任职信息
     * @param orgIdSet 行政组织Id集合
     * @param personNumberSet 员工工号集合
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryByOrgAndPersonNumber(Set<Long> orgIdSet, Set<String> personNumberSet) {
        // 查询员工任职信息
        HRBaseServiceHelper empRelServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        // 员工工号
        QFilter idFilter = new QFilter("employee.empnumber", "in", personNumberSet);
        // 行政主管组织
        QFilter orgFilter = new QFilter("adminorg.id", "in", orgIdSet);
        // 序列最新数据
        QFilter commonQFilter = new QFilter("isseqlatestrecord", "=", '1');
        // Only relations that are the latest in their sequence, active today (startdate <= today <
        // enddate) and not deleted are returned.
        Date currentDate = HRDateTimeUtils.getNowDate();
        // 当前日期在任职经历的有效日期范围内
        commonQFilter.and("startdate", "<=", currentDate);
        commonQFilter.and("enddate", ">", currentDate);
        QFilter noDeleteFilter = QFilterHelper.createNoDeleteFilter();
        // adminorg and employee.empnumber are selected because initData builds its grouping key
        // from them; adminorg.org, position and job because filter reads them.
        return empRelServiceHelper.query("startdate,enddate,adminorg,adminorg.org,position,job,employee,employee.empnumber", new QFilter[]{idFilter, orgFilter, commonQFilter, noDeleteFilter});
    }

    /**
     * 根据员工工号 查询行政组织部门任职信息
     * @param personNumberSet 员工工号集合
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryDepempByPersonNumber(Set<String> personNumberSet) {
        // 查询员工任职信息
        HRBaseServiceHelper empRelServiceHelper = new HRBaseServiceHelper("hrpi_empposorgrel");
        // 员工工号
        QFilter idFilter = new QFilter("employee.empnumber", "in", personNumberSet);
        // 序列最新数据
        QFilter commonQFilter = new QFilter("isseqlatestrecord", "=", '1');
        Date currentDate = HRDateTimeUtils.getNowDate();
        // 当前日期在任职经历的有效日期范围内
        commonQFilter.and("startdate", "<=", currentDate);
        commonQFilter.and("enddate", ">", currentDate);
        // 过滤已删除信息
        QFilter noDeleteFilter = QFilterHelper.createNoDeleteFilter();
        // Same date, latest-record and deletion rules as queryByOrgAndPersonNumber but with no
        // organization filter; like it, it selects adminorg.org, which filter reads for the department
        // permission check, and job, which filter narrows by.
        return empRelServiceHelper.query("startdate,enddate,adminorg,adminorg.org,id,adminorg.org.name,adminorg.org.number,position,job,employee,employee.empnumber", new QFilter[]{idFilter, commonQFilter, noDeleteFilter});
    }
}
