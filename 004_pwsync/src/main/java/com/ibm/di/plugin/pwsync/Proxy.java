package com.ibm.di.plugin.pwsync;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Main class for the Password Synchronization Proxy.
 * It creates the Password Synchronizer configured in the 'syncClass' property
 * and wait for its clients to send request.
 * It passes these requests to the Password Synchronizer.
 * 
 *
 */

public class Proxy {

	private static final String COPYRIGHT =
		"Licensed Materials - Property of IBM \n"+
		"(c) Copyright IBM Corp. 2003, 2003     All Rights Reserved. \n"+
		"US Government Users Restricted Rights - Use, duplication or \n"+
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	/**
	 * Used when the serverPort property is missing or is not a number.
	 */
	private static final int DEFAULT_SERVER_PORT = 18001;


	/**
	 * The {@code Class.forName() } parameter that specifies the name of the class
	 * to be used for synchronization.	
	 */
	private static String mSyncClassName = null;

	/**
	 * Synchronization instance
	 */
	private static IPasswordSynchronizer mSynchronizer = null;
	/**
	 * The socket port to listen on.
	 */
	private static int mPort = DEFAULT_SERVER_PORT;

	/**
	 * Variable that is set to true to request a safe stop of the proxy.
	 * It is set by a class that had received command to stop the proxy
	 * and causes this object to stop.
	 */
	private static boolean mStopProxy = false;

	/**
	 * Request that the proxy stops.
	 */
	synchronized static public void requestProxyStop() {
		// The flag is not volatile; this method and proxyStopRequested are both synchronized, so
		// the accept loop and every connection thread see the change.
		mStopProxy = true;
		PWSyncLog.debug("Proxy Stop Requested");
	}

	/**
	 * Test if it had been requested by a operation that the proxy stopes.
	 */
	synchronized static public boolean proxyStopRequested() {
		return mStopProxy;
	}

	/**
	 * Main method of the application. Must be called within a JVM.
	 */
	static public void main(String[] args) {

		// initialize the log file
		initLog();

		// The class needs a public no-argument constructor and must implement
		// IPasswordSynchronizer. Otherwise the cast or lookup fails, is caught below, and the
		// process exits.
		mSyncClassName = System.getProperty("syncClass");
		if (mSyncClassName == null) {
			PWSyncLog.log("Synchronization class not specified.");
			closeLog();
			System.exit(-1);
		}
		try {
			Class syncClass = Class.forName(mSyncClassName);
			Class[] emptyParamList = {};
			Constructor c = syncClass.getConstructor(emptyParamList);
			Object[] emptyObjectArray = {};
			mSynchronizer = (IPasswordSynchronizer) c.newInstance(emptyObjectArray);
		} catch (InvocationTargetException ite) {
			String errorString = ite.toString();
			// The constructor's own exception is wrapped, so it is appended to show the real
			// cause.
			Throwable targetException = ite.getTargetException();
			if (targetException != null) {
				errorString += " (targetException: " + targetException.toString() + ")";
			}
			PWSyncLog.log("Error while creating Synchronizer: " + errorString);
			closeLog();
			System.exit(-1);
		} catch (Throwable t) {
			PWSyncLog.log("Error while creating Synchronizer: " + t.toString());
			closeLog();
			System.exit(-1);
		}

		try {
			mSynchronizer.initialize(null);
		} catch (Exception e) {
			PWSyncLog.log("Error while initializing Synchronizer: " + e.toString());
			closeLog();
			System.exit(-1);
		}

		try {
			// Integer.parseInt(null) throws NumberFormatException, so an unset property also falls
			// back to the default.
			mPort = Integer.parseInt(System.getProperty("serverPort"));
		} catch (NumberFormatException nfe) {
			PWSyncLog.log("Invalid value for 'serverPort' using default: " +
							String.valueOf(DEFAULT_SERVER_PORT));
			mPort = DEFAULT_SERVER_PORT;
		}

		// start the server that will communicate with the
		// password store
		runProxy();

		// Proxy is terminating
		mSynchronizer.terminate();
		closeLog();

	}

	/**
	 * Create a server socket and a loop that listen on it.  
	 * It creates a {@link ProxyCommand ProxyCommand} object for every accepted connection.
	 *
	 */
	private static void runProxy() {
		ServerSocket serverSocket = null;
		try {
			// Backlog is 5. A null host resolves to the loopback address, so only local clients
			// can connect.
			serverSocket = new ServerSocket( mPort, 5, InetAddress.getByName( null )/*null=localhost*/ );
			// accept then throws SocketTimeoutException, an InterruptedIOException, once a second.
			// That lets the loop notice a stop request within about one second.
			serverSocket.setSoTimeout(1000); // 1 second so we periodically check if we need to stop
		}
		catch (IOException se) {
			PWSyncLog.log("Could not create server socket: " + se.toString());
			return;
		}
		// Only an OPCODE_TERMINATE request from a client ends this loop.
		while (proxyStopRequested() == false) {
			try {
				Socket clientSocket = serverSocket.accept();
				ProxyCommand uc = new ProxyCommand(clientSocket, mSynchronizer);
				// One thread per connection; these threads are not joined before main terminates
				// the synchronizer.
				uc.start();
			} catch ( InterruptedIOException iioe ) {
				// do nothing - just check if we need to quit
			} catch (IOException e) {
				PWSyncLog.log("I/O Exception: " + e.toString());
			}
		}
		try {
			serverSocket.close();
			serverSocket = null;
		} catch (IOException e) {
			PWSyncLog.log("I/O Exception on closing server socket: " + e.toString());
		}
	}

	/**
	 * Uitility to initialize the log file. 
	 */
	private static void initLog() {

		// Enable debug output if set by system property
		boolean debug = Boolean.getBoolean("debug");

		// obtain the log file and attempt to create it
		String logFile = System.getProperty("javaLogFile");
		try {
			PWSyncLog.setLogFile(logFile);
			PWSyncLog.open();
		} catch (Exception e) {
			// The log is not open yet, so standard output is the only place to report this. An
			// unset javaLogFile ends up here too.
			System.out.println("Could not create log file '" + logFile + "'. Exception: " + e.toString());
			System.exit(-1);
		}

		// Enable log debug (which defaults to false)
		PWSyncLog.setDebug(debug);
		// setDebug runs after open, so this line is written only when -Ddebug=true.
		PWSyncLog.debug("Log file initialized.");

	}

	/**
	 * Close the log file before existing.
	 */
	private static void closeLog() {
		PWSyncLog.close();
	}

}
