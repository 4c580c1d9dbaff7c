/*
 * Saves an "other structure" tree for a structure project. initialize parses the node list from an
 * operate option, and the same list is handed to the validator and to the entity built at
 * transaction time. beginOperationTransaction builds an entity from the first data entity and
 * applies the overridable defaults. It then saves through OtherStructService and loads the
 * structure project, where it may write a new root org and the enable value. The fields list and
 * newRootOrgId carry state between these steps, so buildData must run before validation and
 * buildEntity before the project update.
 */
package kd.hr.haos.opplugin.web.otherframework;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.structproject.models.OtherStructEntity;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.business.domain.structproject.service.impl.OtherStructService;
import kd.hr.haos.business.domain.structproject.service.impl.StructProjectRepository;
import kd.hr.haos.opplugin.web.validate.OtherStructValidator;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/*
 * 其他结构 - 保存
 */
public class OtherStructSaveOp extends HRDataBaseOp {
    /**
     * Parsed in initialize and shared by the validator and every entity built later.
     */
    private List<OtherStructVO> list;
    /**
     * Set only by buildEntity, when the enable value is "10" and the root node's org differs from
     * the project's stored rootorg; it stays null otherwise.
     */
    private Long newRootOrgId;

    protected OtherStructService otherStructService;

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // Runs here so that list is filled before onAddValidators passes it to the validator.
        buildData();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new OtherStructValidator(list));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
        DynamicObject[] dataEntities = event.getDataEntities();
        // Only the first data entity is processed.
        DynamicObject dataEntity = dataEntities[0];
        OtherStructEntity entity = buildEntity(dataEntity);

        // 设置默认值
        boolean enableChangedFlag = setDefaultValue(entity);

        // 数据处理
        otherStructService = new OtherStructService(entity);
        otherStructService.saveOtherStruct();

        // 保存结构项目默认值
        DynamicObject[] structProjectDys = StructProjectRepository.getInstance().loadByIds(Collections.singleton(entity.getStructProjectId()));
        // When the project is not found as exactly one record, the project update and the
        // updateRootOrgEnable hook are both skipped.
        if (structProjectDys.length != 1) {
            return;
        }
        DynamicObject structProjectDy = structProjectDys[0];

        // 需要修改行政根组织
        if (newRootOrgId != null) {
            structProjectDy.set("rootorg", newRootOrgId);
        }

        // 启用状态由子类修改时同步到结构项目
        if (enableChangedFlag) {
            structProjectDy.set("enable", entity.getEnable());
        }
        StructProjectRepository.getInstance().saveOne(structProjectDy);

        // 供子类使用
        updateRootOrgEnable(entity);
    }

    // 随着行政根组织更新其他内容，供子类覆盖
    protected void updateRootOrgEnable(OtherStructEntity entity) {
    }

    // 设置默认值，返回启用状态是否需要同步到结构项目
    protected boolean setDefaultValue(OtherStructEntity entity) {
        // Any value other than "10" becomes "1". Returning false leaves the project's own enable
        // value untouched.
        if (!"10".equals(entity.getEnable())) {
            entity.setEnable("1");
        }
        return false;
    }


    private OtherStructEntity buildEntity(DynamicObject dataEntity) {
        OtherStructEntity entity = new OtherStructEntity(list);

        DynamicObject structProjectDy = dataEntity.getDynamicObject("structproject");
        entity.setStructProjectId(structProjectDy.getLong("id"));
        entity.setEnable(structProjectDy.getString("enable"));
        entity.setEffectDate(HRDateTimeUtils.getNowDate());
        entity.setIncludeVirtual(structProjectDy.getBoolean("isincludevirtualorg"));

        if ("10".equals(entity.getEnable())) {
            // 根组织变化时记录新的根组织
            OtherStructVO rootVO = list.stream().filter(vo -> vo.getParentId() == null).findFirst().orElse(null);
            if (rootVO == null) {
                // 没有根节点
                return entity;
            }
            Long rootOrg = structProjectDy.getLong("rootorg.id");
            // For example, stored rootorg 100 and root node org 200 go to the else branch, and 200
            // is later written to the project's rootorg.
            if (rootVO.getOrgId().equals(rootOrg)) {
                // 没有变化
                entity.setRootOrgId(rootOrg);
                entity.setDeleteRoot(false);
            } else {
                // 变化了
                newRootOrgId = rootVO.getOrgId();
            }
        } else {
            entity.setDeleteFlag(Boolean.FALSE);
        }
        entity.setDyList(buildVirtualList(dataEntity));
        return entity;
    }

    private List<DynamicObject> buildVirtualList(DynamicObject dataEntity) {
        // Each entry row becomes a new haos_virtualorg object, and its org field is a bos_org
        // object that holds only the id.
        DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(col)) {
            DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("haos_virtualorg");
            DynamicObjectType bosOrgType = EntityMetadataCache.getSubDataEntityType("bos_org", Collections
                    .singletonList("id"));
            return col.stream().map(dy -> {
                DynamicObject orgDy = new DynamicObject(dynamicObjectType);
                orgDy.set("orgid", dy.get("orgid"));
                orgDy.set("number", dy.get("number"));
                orgDy.set("name", dy.get("name"));
                orgDy.set("description", dy.get("description"));
                DynamicObject bosOrgDy = new DynamicObject(bosOrgType);
                bosOrgDy.set("id", dy.getLong("org"));
                orgDy.set("org", bosOrgDy);
                return orgDy;
            }).collect(Collectors.toList());
        }
        // A null or empty entry collection yields null rather than an empty list.
        return null;
    }


    private void buildData() {
        String listStr = operateOption.getVariableValue("other_struct_op_params");
        list = SerializationUtils.fromJsonStringToList(listStr, OtherStructVO.class);
    }
}
