// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.validate;

/**
 * The level of an error; a warning does not stop its record.
 */
public enum ErrorLevel {
	Warning, Error, FatalError
}
