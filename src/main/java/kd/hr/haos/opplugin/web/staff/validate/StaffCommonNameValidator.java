/*
 * Rejects saves where a name in any enabled language repeats another name in that language, either
 * within the batch or among stored enabled rows of the same entity type. The first pass walks
 * every entity and language and records, per language, a name-to-number map and a number-to-entity
 * map. It flags any entity whose name was already taken in the batch. The second pass runs one
 * query per language that has names, excluding the batch's saved ids. It flags each stored row
 * with a matching name unless that row's number equals the number recorded for the name.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;
import kd.hr.haos.business.domain.staff.models.BaseDataNameCheckDto;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 *
 * desc: 名称在同一语言下唯一
 */
public class StaffCommonNameValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        //要校验的单据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            return; 
        }
        // The enabled languages decide which locale entries of each name are checked; entries in
        // other locales are ignored.
        IInteService service = ServiceFactory.getService(IInteService.class);
        //获取已启用的语言
        List<EnabledLang> enabledLangList = service.getEnabledLang();
        //存储每种语言下的名称
        Map<String, Map<String,String>> langAndNameMap = new HashMap<>(enabledLangList.size());
        //存储number和实体的关系
        Map<String, ExtendedDataEntity> numberDataEntityMap = new HashMap<>(dataEntities.length);
        // metaName is overwritten on each pass, so the table names used later come from the last
        // entity's type. This assumes the whole batch has one type.
        String metaName = null;
        //编辑的单据ID
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            metaName =dataEntity.getDataEntity().getDataEntityType().getName();
            OrmLocaleValue nameOrm = (OrmLocaleValue) dataEntity.getDataEntity().get("name");
            String number =dataEntity.getDataEntity().getString("number");
            Long id = dataEntity.getDataEntity().getLong("id");
            // An id of 0 is not collected, so only entities with a nonzero id are kept out of the
            // stored-row query below.
            if(id != 0L){
                ids.add(id);
            }
            //遍历获取所有语言下的赋值
            for (EnabledLang lang : enabledLangList) {
                // The name is looked up by the language's number, and a language with no value for
                // this entity is skipped.
                String name = nameOrm.getItem(lang.getNumber());
                //赋值了这种语言下的名称
                if (Objects.nonNull(name)) {
                    //自身是否存在
                    if(Objects.isNull(langAndNameMap.get(lang.getNumber()))){
                        Map<String, String> nameNumberMap = new HashMap<>(dataEntities.length);
                        nameNumberMap.put(name,number );
                        langAndNameMap.put(lang.getNumber(),nameNumberMap);
                        // An entity is registered by number only when it claims a new name. A
                        // later entity with the same number replaces the earlier one.
                        numberDataEntityMap.put(dataEntity.getDataEntity().getString("number"),dataEntity);
                    }else {
                        Map<String, String> nameNumberMap = langAndNameMap.get(lang.getNumber());
                        // The first entity to use a name keeps it. For example, if entities A and
                        // B both have the same name in a language, A is recorded and only B gets
                        // the error.
                        if (!nameNumberMap.containsKey(name)) {
                            nameNumberMap.put(name,number);
                            numberDataEntityMap.put(dataEntity.getDataEntity().getString("number"),dataEntity);
                        }else {
                            //此时说明存在相同的名称 直接报错
                            String message = String.format(Locale.ROOT,ResManager.loadKDString("“%1$s”语言环境下，名称“%2$s”已存在，请修改。", "StaffCommonNameValidator_1", "hrmp-haos-opplugin", new Object[]{}),lang.getName(),name);
                            this.addErrorMessage(dataEntity, message);
                        }

                    }
                }
            }
        }
        // Languages in which no entity set a name have no map and are not queried.
        for (EnabledLang lang : enabledLangList) {
            //获取该单据中所有的这种语言的所有名称
            if (Objects.nonNull(langAndNameMap.get(lang.getNumber()))) {
                //查询这些名称和这种语言与数据库中的重复名称和number
                List<BaseDataNameCheckDto> result = getBaseDataNameCheckDtos(langAndNameMap, metaName, lang, ids);
                for (BaseDataNameCheckDto checkDto : result) {
                    Map<String, String> nameNumberMap = langAndNameMap.get(lang.getNumber());
                    // A stored row is treated as the same record when both its name and its number
                    // match. For example, a row with the same name but number N2, where the batch
                    // recorded N1 for that name, is reported.
                    if (nameNumberMap.containsKey(checkDto.getName()) && nameNumberMap.get(checkDto.getName()).equals(checkDto.getNumber())) {
                        //名称与编码都相同，视为同一条数据，跳过
                    } else {
                        //此时说明存在相同的名称 直接报错
                        String message = String.format(Locale.ROOT,ResManager.loadKDString("“%1$s”语言环境下，名称“%2$s”已存在，请修改。", "StaffCommonNameValidator_1", "hrmp-haos-opplugin", new Object[]{}),lang.getName(),checkDto.getName());
                        // The error goes to the entity that first claimed the name in the batch,
                        // found through name to number to entity.
                        this.addErrorMessage(numberDataEntityMap.get(nameNumberMap.get(checkDto.getName())), message);
                    }
                }
            }
        }
    }

    /**
     * Builds and runs the name lookup for one language against the main table and its multilingual
     * table, both derived from the entity type name.
     */
    private List<BaseDataNameCheckDto> getBaseDataNameCheckDtos(Map<String, Map<String, String>> langAndNameMap, String metaName, EnabledLang lang, List<Long> ids) {
        String mainTable = "t_" + metaName;
        String mutilLangTable = "t_" + metaName+"_l";
        // The where filter on l.flocaleid drops main rows that lack a row for this language. Only
        // rows with fenable '1' are considered.
        String querySQL = "select a.fid,a.fnumber,a.fname as fdefaultname,l.flocaleid,l.fname from " + mainTable + " a left join " + mutilLangTable + " l on a.fid = l.fid where a.fenable = '1' and l.flocaleid = ?";
        List<Object> params = new ArrayList<>();
        params.add(lang.getNumber());
        // One placeholder is added per distinct name in this language. The map is never empty
        // here, because the caller only queries languages that have a map.
        StringBuilder namesb = new StringBuilder( " and l.fname in (");
        Set<String> nameList = langAndNameMap.get(lang.getNumber()).keySet();
        for (String name : nameList) {
            namesb.append("?,");
            params.add(name);
        }
        // Removes the trailing comma left by the loop, so two names give in (?,?).
        namesb.deleteCharAt(namesb.length() - 1);
        querySQL = querySQL + (namesb+")");
        if(!ids.isEmpty()){
            // Ids are appended as numeric literals rather than parameters; they come from Long
            // values.
            StringBuilder idsb = new StringBuilder( " and a.fid not in (");
            for (Long id : ids) {
                idsb.append(id);
                idsb.append(",");
            }
            idsb.deleteCharAt(idsb.length() - 1);
            querySQL = querySQL + (idsb+")");
        }
        List<BaseDataNameCheckDto> result = Lists.newArrayListWithExpectedSize(10);
        DBRoute route = new DBRoute("hr");
        // try-with-resources closes the DataSet after all rows are copied into DTOs.
        try (DataSet ds = HRDBUtil.queryDataSet("queryHaosBaseDataLocaleNames", route, querySQL, params.toArray())) {
            BaseDataNameCheckDto checkDto;
            for (Row data : ds) {
                checkDto = new BaseDataNameCheckDto();
                checkDto.setId(data.getLong("fid"));
                checkDto.setNumber(data.getString("fnumber"));
                checkDto.setDefaultname(data.getString("fdefaultname"));
                checkDto.setLocaleid(data.getString("flocaleid"));
                checkDto.setName(data.getString("fname"));
                result.add(checkDto);
            }
        }
        return result;
    }
}
