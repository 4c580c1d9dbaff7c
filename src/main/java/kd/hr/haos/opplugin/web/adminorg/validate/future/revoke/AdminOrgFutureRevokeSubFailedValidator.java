/*
 * Makes a parent fail when any of its children in the same batch has already failed an earlier
 * validator. validate gathers the rows already marked as errors, loads their names by id, and
 * groups their ids by parent org id. Every batch row whose boid is a key of that grouping then
 * gets an error naming those children. The failed set is read once before the loop, so errors
 * added here do not feed into it in the same run.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.future.revoke;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 本次操作中下级版本校验失败时，其上级版本也报错
 */
public class AdminOrgFutureRevokeSubFailedValidator extends AbstractValidator {
    /**
     * The %1$s slot receives the failed children's names joined with 、.
     */
    private final String msg = ResManager.loadKDString("存在未来生效的下级行政组织“%1$s“，数据撤销失败。",
            "AdminOrgFutureRevokeAddExistFSubValidator_0", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        //校验失败的数据
        List<ExtendedDataEntity> falseExtendedDataEntity = getFalseExtendedDataEntity();
        List<Long> faildIdList = falseExtendedDataEntity.stream()
                .map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toList());
        //拿到校验失败的版本的映射id -> 版本
        Map<Long, DynamicObject> idToDynMap = getIdToDynMap(faildIdList);

        //上级 -> 上级下的失败版本id集合
        Map<Long, List<Long>> parentToSubListInFaildata = new HashMap<>();
        for (ExtendedDataEntity failEntity : falseExtendedDataEntity) {
            DynamicObject dyn = failEntity.getDataEntity();
            long id = dyn.getLong("id");
            long parent = dyn.getLong("parentorg.id");
            // computeIfAbsent creates the list on the first failed child of a parent, so siblings
            // share one list.
            List<Long> subList = parentToSubListInFaildata.computeIfAbsent(parent, k -> new ArrayList<>());
            subList.add(id);
        }
        //循环当前版本，找到boid与失败版本的上级id相同的版本
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject dyn = entity.getDataEntity();
            long boid = dyn.getLong("boid");
            // A row that is the parent of no failed row gets an empty list and no message.
            List<Long> subIdList = parentToSubListInFaildata.getOrDefault(boid, new ArrayList<>());
            List<String> subNames = subIdList.stream().map(sub -> idToDynMap.get(sub).getString("name"))
                    .collect(Collectors.toList());
            if (subNames.size() > 0) {
                final String subName = String.join("、", subNames);
                this.addErrorMessage(entity, String.format(Locale.ROOT, msg, subName));
            }
        }
    }

    //校验失败的 ExtendedDataEntity
    private List<ExtendedDataEntity> getFalseExtendedDataEntity() {
        // Without a result collection nothing has failed yet, so an empty list is returned.
        ValidateResultCollection resultCollection = getValidateContext().getValidateResults();
        if (resultCollection == null) {
            return new ArrayList<>();
        }
        //校验失败的版本的位置
        Set<Integer> falseSet = getValidateContext().getValidateResults().getErrorDataIndexs();
        //当前处理的所有版本
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (!CollectionUtils.isEmpty(falseSet)) {
            List<ExtendedDataEntity> falseList = new ArrayList<>(falseSet.size());
            // The error indices are positions in getDataEntities(), so each one maps straight to
            // its entity. The set's iteration order decides the list order.
            falseSet.forEach(index -> falseList.add(extendedDataEntities[index]));
            return falseList;
        }
        return new ArrayList<>();
    }

    //通过id获取当前校验出错的版本（id - 版本dyn）
    private Map<Long, DynamicObject> getIdToDynMap(List<Long> ids) {
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey());
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] subDyns = queryHelper.load(
                "name,parentorg",
                new QFilter[]{idFilter}
        );
        // Keys the loaded versions by their id so that a name can be read for each failed id.
        return Arrays.stream(subDyns).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
    }

}
