// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * The options of one operation: named text variables that a caller and the plug-ins share.
 */
public class OperateOption {

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}
}
