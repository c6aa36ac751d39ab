// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A record handed to a validator, with its position in the operation.
 */
public class ExtendedDataEntity {

	private final DynamicObject dataEntity;

	private final int dataEntityIndex;

	private final int rowIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
		this.rowIndex = rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
