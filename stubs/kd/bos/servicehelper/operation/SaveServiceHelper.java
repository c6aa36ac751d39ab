// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.MemoryStore;

/**
 * Writes records to the store directly, or through the save operation.
 */
public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			MemoryStore.save(dataEntity);
		}
		return dataEntities;
	}

	public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
		return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
	}
}
