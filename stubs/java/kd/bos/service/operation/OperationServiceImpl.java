/*
 * Part of the platform stand-in: runs an operation of an entity as its metadata declares it, in
 * the platform's order: initialize, onPreparePropertys, onAddValidators, the validators (the
 * metadata's, then the plug-ins'; rows with errors drop out), beforeExecuteOperationTransaction,
 * beginOperationTransaction, the platform's action unless a plug-in cancelled it,
 * endOperationTransaction and afterExecuteOperationTransaction. A thrown exception undoes the
 * store's changes of the operation and fails it with its message. The action "history" stores the
 * rows as versions of history-model records (HisModelAPIService), and so do enable and disable of a
 * history-model record (a row with a boid), from its bsed; delete of a version row goes through the
 * history model.
 */
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityOperation;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.stub.Store;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        if (dataEntities == null || dataEntities.length == 0) {
            result.setMessage("no rows to " + opKey);
            return result;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(dataEntities[0].getDataEntityType().getName());
        EntityOperation operation = type.getOperation(opKey);
        if (operation == null) {
            result.setMessage(type.getName() + " has no operation " + opKey);
            return result;
        }
        Map<String, Map<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            run(operation, type, dataEntities, operateOption, result);
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            result.setSuccess(false);
            result.getSuccessPkIds().clear();
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    private void run(EntityOperation operation, MainEntityType type, DynamicObject[] rows, OperateOption option,
                     OperationResult result) {
        String opKey = operation.getKey();
        List<HRDataBaseOp> plugins = new ArrayList<>();
        for (String name : operation.getPlugins()) {
            // Every plug-in the operation names must extend HRDataBaseOp in this stub, or this
            // cast throws; the platform itself accepts any operation service plug-in class.
            HRDataBaseOp plugin = (HRDataBaseOp) create(name);
            plugin.setContext(option, result);
            plugins.add(plugin);
        }
        plugins.forEach(p -> p.initialize(new InitOperationArgs()));
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(rows);
        for (String name : operation.getValidators()) {
            addValidators.addValidator((AbstractValidator) create(name));
        }
        plugins.forEach(p -> p.onAddValidators(addValidators));

        ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            extended[i] = new ExtendedDataEntity(rows[i], i);
        }
        ValidateContext context = new ValidateContext(type, option);
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(extended);
            validator.setOption(option);
            validator.setOperateKey(opKey);
            validator.setEntityKey(type.getName());
            validator.setValidateContext(context);
            validator.initialize();
            validator.validate();
            for (Object[] error : validator.getErrors()) {
                ExtendedDataEntity row = (ExtendedDataEntity) error[0];
                int index = row == null ? -1 : row.getDataEntityIndex();
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo((String) error[1],
                        row == null ? null : row.getDataEntity().getPkValue(), index));
                if (index >= 0) {
                    context.getValidateResults().getErrorDataIndexs().add(index);
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            if (!context.getValidateResults().getErrorDataIndexs().contains(i)) {
                passed.add(rows[i]);
            }
        }
        if (passed.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("every row has errors");
            return;
        }
        DynamicObject[] data = passed.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(data);
        for (HRDataBaseOp plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return;
            }
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        if (!begin.isCancelOperation()) {
            act(operation.getAction(), data);
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(data);
        plugins.forEach(p -> p.endOperationTransaction(end));
        for (DynamicObject row : data) {
            result.getSuccessPkIds().add(row.getLong("id"));
        }
        AfterOperationArgs after = new AfterOperationArgs(data);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
    }

    private static void act(String action, DynamicObject[] data) {
        List<DynamicObject> versions = new ArrayList<>();
        for (DynamicObject row : data) {
            switch (action) {
                case "history":
                    versions.add(row);
                    break;
                case "save":
                    Store.put(row);
                    break;
                case "delete":
                    if ("0".equals(row.getString("iscurrentversion")) && row.getLong("boid") != 0) {
                        new HisModelAPIService().deleteVersion(row.getDataEntityType().getName(), row.getLong("id"));
                        break;
                    }
                    Store.remove(row.getDataEntityType().getName(), row.getLong("id"));
                    break;
                case "enable":
                case "disable":
                    row.set("enable", "enable".equals(action) ? "1" : "0");
                    if (row.getLong("boid") != 0) {
                        versions.add(row);
                    } else {
                        Store.put(row);
                    }
                    break;
                default:
                    break;
            }
        }
        if (!versions.isEmpty()) {
            HisCreateVersionParam param = new HisCreateVersionParam();
            param.setEntityNumber(data[0].getDataEntityType().getName());
            param.setDataList(versions);
            new HisModelAPIService().createDataVersions(param);
        }
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
