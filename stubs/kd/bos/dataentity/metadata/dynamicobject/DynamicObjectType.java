// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * The type of a record: the entity key, or the entry key for an entry row. It holds no schema.
 */
public class DynamicObjectType {

	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
