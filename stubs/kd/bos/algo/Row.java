// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One row of a DataSet.
 */
public class Row {

	private final DynamicObject row;

	public Row(DynamicObject row) {
		this.row = row;
	}

	public long getLong(String field) {
		return row.getLong(field);
	}
}
