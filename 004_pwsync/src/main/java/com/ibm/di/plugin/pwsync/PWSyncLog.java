package com.ibm.di.plugin.pwsync;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * Utility to control logging  
 *
 */

public class PWSyncLog {
	
	private static final String COPYRIGHT =
			"Licensed Materials - Property of IBM \n"+
			"(c) Copyright IBM Corp. 2003, 2003     All Rights Reserved. \n"+
			"US Government Users Restricted Rights - Use, duplication or \n"+
			"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	/**
	 * Debug flag.
	 */
	private static boolean mDebug = false;
	
	/**
	 * String manipulation objects.
	 */
	private static DateFormat mDateFormat = DateFormat.getDateTimeInstance();
	/**
	 * The output log stream.
	 */
	private static PrintStream mOut = null;
	/**
	 * Constant string to prepend to the log string.
	 */
	private static String mPrefix = "";
	/**
	 * The file name of the log file.
	 */
	private static String mLogFile = null;

	/**
	 * Set the name of the log file.
	 * @param logFile Name of the log file.
	 */
	public static void setLogFile(String logFile) {
		mLogFile = logFile;
	}

	/**
	 * Get the configured log file.
	 * @return Name of the log file.
	 */
	public static String getLogFile() {
		return mLogFile;
	}

	/**
	 * Open the log file.
	 * It must be specified using 'setLogFile' method.
	 * 
	 * @exception Exception
	 */
	public static void open() throws Exception {
		if (mLogFile == null)
			throw new Exception("Cannot open log. Log file is NULL.");
		// The file is opened in append mode, so earlier runs' output is kept.
		mOut = new PrintStream(new FileOutputStream(mLogFile, true));
	}

	/**
	 * Close the log file.
	 */
	public static void close() {
		if (mOut == null)
			return;
		mOut.close();
		// Clearing mOut makes a second close a no-op and turns later log calls into silent drops.
		mOut = null;
	}

	/**
	 * Set the prefix of log messages.
	 * @param prefix Constant prefix for all log messages.
	 */
	public static void setPrefix(String prefix) {
		mPrefix = prefix;
	}

	/**
	 * Obtain the date-time string suitable to prepend to a log message.
	 * Synchronized, as the one date formatter is shared by every thread.
	 * @return Date-time string for the current date and time.
	 */
	private static synchronized String getDate() {
		Date date = new Date();
		return mDateFormat.format(date);
	}

	/**
	 * Set the value of the debug flag.
	 * Note, debug messages are always logged if the value is {@code true}.
	 * @param debug Value of the flag.
	 */
	public static void setDebug(boolean debug) {
		mDebug = debug;
	}

	/**
	 * Log a message to the file opened as a log.
	 * @param message Message to log.
	 */
	public static void log(String message) {
		// Messages logged before open or after close are silently discarded.
		if (mOut == null)
			return;
		// Each line reads "<date-time>: <prefix><message>"; the prefix is empty unless setPrefix
		// was called.
		mOut.println(getDate() + ": " + mPrefix + message);
	}

	/**
	 * Log a debug message.
	 * These message are logged only if debug is turned on.
	 * @param message The message to log.
	 */
	public static void debug(String message) {
		// Callers build the message string even when debug is off; only the write is skipped.
		if (mDebug == true)
			log(message);
	}

/* end of PWSyncLog class */	
}
