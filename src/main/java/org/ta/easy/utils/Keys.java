/*
 * Holds string key constants, with the push-related keys grouped in a nested interface.
 */
package org.ta.easy.utils;

public final class Keys {

	public static final String SETTINGS = "settingService";

	public interface PUSH {
		public static final String ID = "pushid";
		public static final String TOKEN = "messages";
	}

}
