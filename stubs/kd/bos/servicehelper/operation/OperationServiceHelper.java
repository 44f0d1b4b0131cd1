/* Stand-in for the platform's class of this name: the operation host. It runs the plug-ins bound
 * to the operation in the entity's metadata in the platform's order, their validators (a row with an
 * error is dropped from what follows, a fatal error stops the operation), then one transaction that
 * puts the store back as it was if anything in it throws. */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        List<String> binding = EntityMetadataCache.getDataEntityType(entityNumber).getOperation(operationKey);
        if (binding == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " bound to " + entityNumber);
        }
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : binding.subList(1, binding.size())) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className)
                        .getDeclaredConstructor().newInstance();
                plugin.setOption(opt);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in cannot be made: " + className, e);
            }
        }
        OperationResult result = new OperationResult();
        try {
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(addValidators));

            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (int i = 0; i < dataEntities.length; i++) {
                valid.add(new ExtendedDataEntity(dataEntities[i], i));
            }
            for (AbstractValidator validator : addValidators.getValidators()) {
                if (valid.isEmpty()) {
                    break;
                }
                validator.initialize(valid.toArray(new ExtendedDataEntity[0]), opt);
                validator.validate();
                result.getAllErrorInfo().addAll(validator.getErrors());
                if (validator.getErrors().stream().anyMatch(e -> e.getLevel() == ErrorLevel.FatalError)) {
                    return result;
                }
                Set<Integer> failed = validator.getErrors().stream().map(OperateErrorInfo::getDataEntityIndex)
                        .collect(Collectors.toCollection(HashSet::new));
                valid.removeIf(e -> failed.contains(e.getDataEntityIndex()));
            }
            if (valid.isEmpty()) {
                return result;
            }
            DynamicObject[] rows = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);

            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, rows);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setMessage(before.getCancelMessage() == null ? "cancelled" : before.getCancelMessage());
                    return result;
                }
            }
            Object snapshot = DataStore.snapshot();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, rows);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                doOperation(binding.get(0), entityNumber, rows);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, rows);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                DataStore.restore(snapshot);
                throw e;
            }
            Arrays.stream(rows).forEach(r -> result.getSuccessPkIds().add(r.getPkValue()));
            AfterOperationArgs after = new AfterOperationArgs(operationKey, rows);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            LogFactory.getLog(OperationServiceHelper.class).error(e);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /** The operation type's own work. */
    private static void doOperation(String type, String entityNumber, DynamicObject[] rows) {
        switch (type) {
            case "save":
                // 历史版本实体（config history）：新行的 boid 为其首版 id，并为当前版本
                boolean history = Boolean.TRUE.equals(EntityMetadataCache.getDataEntityType(entityNumber).getConfig().get("history"));
                List<DynamicObject> newRows = Arrays.stream(rows).filter(r -> history && r.getLong("id") == 0L).collect(Collectors.toList());
                DataStore.save(entityNumber, rows);
                newRows.forEach(r -> r.set("boid", r.getLong("id")));
                newRows.forEach(r -> r.set("iscurrentversion", true));
                DataStore.save(entityNumber, newRows.toArray(new DynamicObject[0]));
                break;
            case "delete":
                DataStore.delete(entityNumber, Arrays.stream(rows).map(DynamicObject::getPkValue).collect(Collectors.toList()));
                break;
            case "donothing":
                break;
            case "audit":
                // 审核：单据状态改为已审核（C）并保存
                Arrays.stream(rows).forEach(r -> r.set("status", "C"));
                DataStore.save(entityNumber, rows);
                break;
            // Only these four operation types do anything in this stub; others that the platform
            // carries out, such as submit or unaudit, throw here, so the store is restored and the
            // outer catch leaves the message in the result instead of the operation running.
            default:
                throw new IllegalArgumentException("operation type not handled by the stand-in: " + type);
        }
    }
}
