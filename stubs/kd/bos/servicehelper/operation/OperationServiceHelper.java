// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MemoryStore;

/**
 * Runs an operation as the host does: the plug-ins and validators bound to entity + operation in
 * the application's bindings file (operation-bindings.properties on the classpath), then the
 * operation's own effect (save stores; submit, audit, unaudit move status A-&gt;B, B-&gt;C, C-&gt;A and
 * store; delete removes; enable/disable set enable to "1"/"0" and store; any other key has none).
 * Records that a validator gives an error are dropped; new records of a save get their ids before
 * the transaction, so that the plug-ins can refer to them.
 */
public class OperationServiceHelper {

	private static final String BINDINGS = "operation-bindings.properties";

	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities,
			OperateOption option) {
		OperationResult result = new OperationResult();
		List<DynamicObject> records = new ArrayList<>(dataEntities.length);
		for (Object dataEntity : dataEntities) {
			DynamicObject record = dataEntity instanceof DynamicObject ? (DynamicObject) dataEntity : MemoryStore.load(dataEntity);
			if (record == null) {
				result.addErrorInfo(error(dataEntity, "No " + entityNumber + " record with pk " + dataEntity + "."));
			} else {
				records.add(record);
			}
		}
		List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
		List<AbstractValidator> validators = new ArrayList<>();
		for (Object bound : boundInstances(entityNumber + "." + operationKey)) {
			if (bound instanceof AbstractValidator) {
				validators.add((AbstractValidator) bound);
			} else {
				plugIns.add((AbstractOperationServicePlugIn) bound);
			}
		}
		// No transaction is rolled back here: records already stored stay stored when a later
		// plug-in throws, whereas the platform rolls back the operation's transaction.
		try {
			for (AbstractOperationServicePlugIn plugIn : plugIns) {
				plugIn.initialize(option, result);
				plugIn.onPreparePropertys(new PreparePropertysEventArgs());
			}
			AddValidatorsEventArgs addValidatorsArgs = new AddValidatorsEventArgs(validators);
			for (AbstractOperationServicePlugIn plugIn : plugIns) {
				plugIn.onAddValidators(addValidatorsArgs);
			}
			boolean hadRecords = !records.isEmpty();
			records = validate(operationKey, records, validators, option, result);
			if (!hadRecords || !records.isEmpty()) {
				run(operationKey, records.toArray(new DynamicObject[0]), plugIns, result);
			}
		} catch (KDBizException e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage());
			result.addErrorInfo(error(null, e.getMessage()));
		}
		if (!result.isSuccess() && result.getMessage() == null) {
			StringBuilder message = new StringBuilder();
			for (OperateErrorInfo errorInfo : result.getAllErrorInfo()) {
				message.append(errorInfo.getMessage()).append('\n');
			}
			result.setMessage(message.toString());
		}
		return result;
	}

	private static List<DynamicObject> validate(String operationKey, List<DynamicObject> records,
			List<AbstractValidator> validators, OperateOption option, OperationResult result) {
		ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[records.size()];
		for (int i = 0; i < dataEntities.length; i++) {
			dataEntities[i] = new ExtendedDataEntity(records.get(i), i, i + 1);
		}
		ValidateResult validateResult = new ValidateResult();
		for (AbstractValidator validator : validators) {
			validator.initialize(operationKey, dataEntities, option, validateResult);
			validator.validate();
		}
		Set<Integer> failed = new HashSet<>();
		for (ValidationErrorInfo errorInfo : validateResult.getAllErrorInfo()) {
			result.addErrorInfo(errorInfo);
			if (errorInfo.getLevel() != ErrorLevel.Warning) {
				failed.add(errorInfo.getDataEntityIndex());
			}
		}
		List<DynamicObject> passed = new ArrayList<>(records.size());
		for (int i = 0; i < records.size(); i++) {
			if (!failed.contains(i)) {
				passed.add(records.get(i));
			}
		}
		return passed;
	}

	private static void run(String operationKey, DynamicObject[] records, List<AbstractOperationServicePlugIn> plugIns,
			OperationResult result) {
		if ("save".equals(operationKey)) {
			for (DynamicObject record : records) {
				MemoryStore.assignIds(record);
			}
		}
		BeforeOperationArgs beforeArgs = new BeforeOperationArgs(records);
		for (AbstractOperationServicePlugIn plugIn : plugIns) {
			plugIn.beforeExecuteOperationTransaction(beforeArgs);
		}
		BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, beforeArgs.getDataEntities());
		for (AbstractOperationServicePlugIn plugIn : plugIns) {
			plugIn.beginOperationTransaction(beginArgs);
		}
		DynamicObject[] done = applyEffect(operationKey, beginArgs.getDataEntities(), result);
		if (result.getSuccessPkIds().isEmpty()) {
			for (DynamicObject record : done) {
				result.getSuccessPkIds().add(record.getPkValue());
			}
		}
		EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, done);
		for (AbstractOperationServicePlugIn plugIn : plugIns) {
			plugIn.endOperationTransaction(endArgs);
		}
		AfterOperationArgs afterArgs = new AfterOperationArgs(done);
		for (AbstractOperationServicePlugIn plugIn : plugIns) {
			plugIn.afterExecuteOperationTransaction(afterArgs);
		}
	}

	private static DynamicObject[] applyEffect(String operationKey, DynamicObject[] records, OperationResult result) {
		switch (operationKey) {
			case "save":
				return store(records, null, null);
			case "submit":
				return moveStatus(records, "A", "B", result);
			case "audit":
				return moveStatus(records, "B", "C", result);
			case "unaudit":
				return moveStatus(records, "C", "A", result);
			case "delete":
				for (DynamicObject record : records) {
					MemoryStore.delete(record.getPkValue());
				}
				return records;
			case "enable":
				return store(records, "enable", "1");
			case "disable":
				return store(records, "enable", "0");
			default:
				return records;
		}
	}

	private static DynamicObject[] moveStatus(DynamicObject[] records, String from, String to, OperationResult result) {
		List<DynamicObject> moved = new ArrayList<>(records.length);
		for (DynamicObject record : records) {
			String status = record.getString("status");
			if (status == null || status.isEmpty()) {
				status = "A";
			}
			if (from.equals(status)) {
				moved.add(record);
			} else {
				result.addErrorInfo(error(record.getPkValue(), "Record " + record.getPkValue() + " is in status " + status
						+ "; the operation needs status " + from + "."));
			}
		}
		return store(moved.toArray(new DynamicObject[0]), "status", to);
	}

	private static DynamicObject[] store(DynamicObject[] records, String property, Object value) {
		for (DynamicObject record : records) {
			if (property != null) {
				record.set(property, value);
			}
			MemoryStore.save(record);
		}
		return records;
	}

	private static OperateErrorInfo error(Object pk, String message) {
		OperateErrorInfo errorInfo = new OperateErrorInfo("operation", ErrorLevel.Error, pk);
		errorInfo.setMessage(message);
		return errorInfo;
	}

	private static List<Object> boundInstances(String binding) {
		List<Object> instances = new ArrayList<>();
		Properties bindings = new Properties();
		try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream(BINDINGS)) {
			if (in != null) {
				bindings.load(in);
			}
			String classNames = bindings.getProperty(binding, "");
			for (String className : classNames.split(",")) {
				if (!className.trim().isEmpty()) {
					instances.add(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
				}
			}
		} catch (IOException | ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create the classes bound to " + binding, e);
		}
		return instances;
	}
}
