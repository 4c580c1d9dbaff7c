/*
 * Rejects structure configuration entities whose entity type already has a configuration stored
 * under another id, and entities whose field list repeats a propkey. validate collects the entity
 * type ids of all submitted entities and loads the stored configurations for them in one query,
 * mapped by entity type id. It then checks each entity against that map and against its own
 * entryentity rows. Both failures are fatal errors on the entity concerned.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.structproject.service.IStructConfigService;
import kd.hr.haos.business.domain.structproject.service.impl.StructConfigServiceImpl;

/**
 * 实体信息配置器校验器
 */
public class StructProConfigValidator extends AbstractValidator {
    /**
     * Used only to look up stored configurations by entity type.
     */
    private IStructConfigService structConfigService = new StructConfigServiceImpl();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 实体信息Id
        Set<String> entityTypes =
            Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getString("entitytype.id"))
                .collect(Collectors.toSet());
        DynamicObject[] structConfigInfoArr =
            structConfigService.queryStructConfigByEntityType("id, entitytype", entityTypes);
        // 将数据库中配置信息转换为map格式
        Map<String, DynamicObject> structConfigInfoMap =
            Arrays.stream(structConfigInfoArr).collect(Collectors.toMap(structConfigInfo -> {
                return structConfigInfo.getString("entitytype.id");
            }, structConfigInfo -> {
                return structConfigInfo;
            }));
        // 获得对应实体类型的实体信息配置数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject structConfigDyn = dataEntity.getDataEntity();
            // 前端传递过来的实体类型
            String entityType = structConfigDyn.getString("entitytype.id");
            // 根据实体类型查询数据库中存在的数据
            DynamicObject structConfigDynFromDB = structConfigInfoMap.get(entityType);
            // 如果实体类型已经存在,返回错误信息
            if (structConfigDynFromDB != null) {
                // 如果ID不同,校验不通过
                if (structConfigDyn.getLong("id") != structConfigDynFromDB.getLong("id")) {
                    String errorMsg =
                        String.format(
                            ResManager.loadKDString("实体“%s”已存在架构配置信息,请在原配置信息中修改配置。",
                                "StructProConfigValidator_0", "hrmp-haos-opplugin", new Object[0]),
                            entityType);
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
            // 字段不能重复校验
            DynamicObjectCollection entryEntity = structConfigDyn.getDynamicObjectCollection("entryentity");
            List<String> propKeys = Lists.newArrayListWithExpectedSize(16);
            for (DynamicObject entry : entryEntity) {
                String propKey = entry.getString("propkey");
                // Every repeat is reported, so propkeys a, b, a, a give two errors for a.
                if(propKeys.contains(propKey)){
                    String errorMsg = String.format(
                            ResManager.loadKDString("存在重复的字段“%s”,请确认。",
                            "StructProConfigValidator_1", "hrmp-haos-opplugin", new Object[0]), propKey);
                    this.addFatalErrorMessage(dataEntity, errorMsg);
                }else{
                    propKeys.add(propKey);
                }
            }
        }
    }

}
