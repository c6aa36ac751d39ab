// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The end of the transaction, after the operation's own effect.
 */
public class EndOperationTransactionArgs {

	private final String operationKey;

	private final DynamicObject[] dataEntities;

	public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
		this.operationKey = operationKey;
		this.dataEntities = dataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
