package com.ibm.bim.gui;

/**
 * National language support settings of the application.
 */
public class NLS {

	/**
	 * Null until setApplicationHome is called.
	 */
	private static String applicationHome = null;

	/**
	 * Sets the application home, the folder that holds the config folder.
	 */
	public static void setApplicationHome(String home) {
		applicationHome = home;
	}
}
