// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields a plug-in asks to be loaded; the stand-in loads whole records.
 */
public class PreparePropertysEventArgs {

	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
