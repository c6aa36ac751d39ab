package kd.occ.ocdbd.opplugin;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Seeds records through the platform's public calls and starts jobs as the platform does.
 */
public abstract class JobTestSupport {

	@BeforeEach
	void emptyStore() {
		MemoryStore.clear();
	}

	/** A new record of the entity with the given property/value pairs, not stored. */
	protected static DynamicObject fresh(String entity, Object... values) {
		return with(BusinessDataServiceHelper.newDynamicObject(entity), values);
	}

	/** A record of the entity with the given property/value pairs, stored. */
	protected static DynamicObject stored(String entity, Object... values) {
		return store(fresh(entity, values));
	}

	protected static DynamicObject store(DynamicObject record) {
		SaveServiceHelper.save(new DynamicObject[]{record});
		return record;
	}

	/** Adds a row to an entry of the record. */
	protected static DynamicObject row(DynamicObject record, String entry, Object... values) {
		return with(record.getDynamicObjectCollection(entry).addNew(), values);
	}

	protected static DynamicObject with(DynamicObject record, Object... values) {
		for (int i = 0; i < values.length; i += 2) {
			record.set((String) values[i], values[i + 1]);
		}
		return record;
	}

	/** The stored copy of a record. */
	protected static DynamicObject load(DynamicObject record) {
		return BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType());
	}

	protected static OperateOption option(String... variables) {
		OperateOption option = OperateOption.create();
		for (int i = 0; i < variables.length; i += 2) {
			option.setVariableValue(variables[i], variables[i + 1]);
		}
		return option;
	}

	protected static OperationResult run(String operation, String entity, Object... recordsOrPks) {
		return run(operation, entity, option(), recordsOrPks);
	}

	protected static OperationResult run(String operation, String entity, OperateOption option, Object... recordsOrPks) {
		return OperationServiceHelper.executeOperate(operation, entity, recordsOrPks, option);
	}

	/** The messages of the result's errors, one a line. */
	protected static String messages(OperationResult result) {
		return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
	}
}
