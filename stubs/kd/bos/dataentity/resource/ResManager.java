// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.dataentity.resource;

/**
 * Localised texts: the stand-in has one language and returns the text it is given.
 */
public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
