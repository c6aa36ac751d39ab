// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows of a query, read once in order.
 */
public class DataSet {

	private final Iterator<DynamicObject> rows;

	public DataSet(Iterable<DynamicObject> rows) {
		this.rows = rows.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public Row next() {
		return new Row(rows.next());
	}

	/**
	 * Releases the query; the rows here are in memory, so there is nothing to release.
	 */
	public void close() {
	}
}
