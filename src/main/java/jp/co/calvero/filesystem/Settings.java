/*
 * Holds one process-wide static flag, enabled, which starts false.
 */
package jp.co.calvero.filesystem;

public class Settings {
	public static boolean enabled;
}
