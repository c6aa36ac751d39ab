// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.dataentity.entity;

/**
 * A data entity that has a primary key.
 */
public abstract class DataEntityBase {

	public abstract Object getPkValue();
}
