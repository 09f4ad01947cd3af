package com.ibm.di.plugin.pwsync.domino;

import com.ibm.di.plugin.pwsync.IPasswordSynchronizer;
import com.ibm.di.plugin.pwsync.PWSyncLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import lotus.notes.addins.JavaServerAddin;
import lotus.notes.internal.MessageQueue;

/**
* The IDI Domino Proxy is a Domino server add-in.
* It listens on a local TCP port for password synchronization
* requests and hands each connection to a DominoProxyCommand,
* which forwards the request to the configured password store.
* The add-in stops when the Domino message queue reports that the
* server is quitting or when a terminate command is received.
**/
public class DominoProxy extends JavaServerAddin {

	private static final String COPYRIGHT =
		"Licensed Materials - Property of IBM \n"
			+ "(c) Copyright IBM Corp. 2003, 2003     All Rights Reserved. \n"
			+ "US Government Users Restricted Rights - Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	// =============================================================================
	// Constants

	// general
	protected static final String ADDIN_NAME = "IDIPwSync";
	protected static final String ADDIN_DISPLAY_NAME = "IDI Password Sync";

	// Message Queue name
	protected static final String Q_NAME = "MQ$IDIPWSYNC";

	// Error-code Definitions:
	protected static final int PKG_MISC = 1024;
	/**
	 * Codes are offsets from PKG_MISC; for example ERR_MQ_QUITTING is 1024 + 102 = 1126, the value
	 * the connection loop compares mq.get results against.
	 */
	protected static final int ERR_MQ_POOLFULL = (PKG_MISC + 94);
	protected static final int ERR_MQ_TIMEOUT = (PKG_MISC + 95);
	protected static final int ERR_MQSCAN_ABORT = (PKG_MISC + 96);
	protected static final int ERR_DUPLICATE_MQ = (PKG_MISC + 97);
	protected static final int ERR_NO_SUCH_MQ = (PKG_MISC + 98);
	protected static final int ERR_MQ_EXCEEDED_QUOTA = (PKG_MISC + 99);
	protected static final int ERR_MQ_EMPTY = (PKG_MISC + 100);
	protected static final int ERR_MQ_BFR_TOO_SMALL = (PKG_MISC + 101);
	protected static final int ERR_MQ_QUITTING = (PKG_MISC + 102);
	// maximum size of the message queue messages
	protected static final int MQ_MAX_MSGSIZE = 256;
	protected static final int MQ_WAIT_FOR_MSG = 1;

	/**
	 * Default server port for this plugin.
	 */
	private static final int DEFAULT_SERVER_PORT = 19001;

	/**
	 * Default configuration folder and file name.
	 */
	protected static final String CONFIG_FOLDER = "./idipwsync";
	protected static final String CONFIG_FILE_NAME = "ididompwsync.props";
	/**
	 * A relative path, resolved against the server process's working directory.
	 */
	protected static final String FULL_CONFIG_FILE_NAME =
		CONFIG_FOLDER + "/" + CONFIG_FILE_NAME;

	/**
	 * Property Key: Java class name of the class that implements the
	 * IPasswordSynchronizer interface.
	 */
	public static final String PROP_STORE_CLASS_NAME = "proxy.storeClassName";

	/**
	 * Property Key: TCP Port that the Domino Proxy should listen on.
	 */
	public static final String PROP_PORT = "proxy.port";

	/**
	 * Property Key: Log file to be used.
	 */
	public static final String PROP_LOG_FILE_NAME = "proxy.logFileName";

	/**
	 * Property Key: Boolean property indicating if the password store would 
	 * be accessed only in a synchronized manner.
	 */
	public static final String PROP_SYNC_STORE_ACCESS =
		"proxy.syncStoreAccess";

	/**
	 * Property Key: Boolean debug information switch.
	 */
	public static final String PROP_DEBUG = "debug";

	// =============================================================================
	// Fields

	/**
	 * Java Fully Qualified Class Name of the Password Synchronizer.
	 * This class has to implement the IPasswordSynchronizer interface
	 * and is responsible for writing the password change through to
	 * the appropriate password store.
	 */
	private String mStoreClassName = null;

	/**
	 * TCP Port the Proxy is listening on.
	 */
	private int mPort = DEFAULT_SERVER_PORT;

	/**
	 * Log file name for the Domino Proxy.
	 */
	private String mLogFileName = null;

	/**
	 * Boolean property indicating whether the password store would be accessed
	 * in a synchronous manner.
	 */
	private boolean mSyncStoreAccess = false;

	/**
	 * Debug flag.
	 */
	private boolean mDebug = false;

	/**
	 * Password Store reference.
	 */
	private IPasswordSynchronizer mPasswordStore = null;

	/**
	 * Tells the Domino plugin to stop after handling of the
	 * current request.
	 */
	private boolean mStopProxy = false;

	// =============================================================================
	// Methods

	/**
	 * Constructor: Initializes the Proxy object and it name 
	 * for when the Agent is run.
	 */
	public DominoProxy() {
		// set the JavaServerAddin default name
		setName(ADDIN_NAME);
	}

	/**
	 * Overriden initialization, core and termination Agent routine.
	 * In this method, a message queue is created and opened,
	 * then the configuration is read from the local file
	 * <i>ididompwsync.props</i> and logging is initialized.
	 * Then the listener commences on the port chosen,
	 * the message queue is monitored for an exit and the
	 * connect requests are proxied and serviced.
	 */
	public void runNotes() {

		// register my status line
		int hstat = AddInCreateStatusLine(ADDIN_DISPLAY_NAME);
		AddInSetStatusLine(hstat, "Initialization in progress...");

		MessageQueue mq = new MessageQueue();
		int rc;

		// create the queue
		rc = mq.create(Q_NAME, 0, 0);
		// Passing null means no close is attempted on the queue that failed to be created.
		if (rc != 0) {
			// creation error
			consolePrint(
				"Error creating the Message Queue: " + rc);
			// bail out
			terminateDominoAddin(hstat, null);
			return;
		}

		// open the queue
		rc = mq.open(Q_NAME, 0);
		// Passing null here skips mq.close, although create succeeded.
		if (rc != 0) {
			// open error
			consolePrint("Error opening the Message Queue: " + rc);
			// bail out
			terminateDominoAddin(hstat, null);
			return;
		}

		// The nested try blocks unwind in a fixed order: the store is terminated, then the final
		// messages are logged and the log closed, then the queue and status line are released.
		// This keeps the log open while the store shuts down.
		try {
			// read added config information
			readConfiguration();

			// initialize logging
			initLog();

			try {
				// log the configuration
				PWSyncLog.log("Domino Proxy starting.");
				// readConfiguration has already run, so a missing or unreadable config file skips
				// logging entirely and surfaces through the console message in the outer catch.
				logConfiguration();

				// initialize the password store
				if (instantiatePasswordStore() == false) {
					// error, terminate
					PWSyncLog.log(
						"Could not instantiate Password Store. Will exit.");
					// Returning here still runs the outer finally blocks, which close the log and
					// the add-in; terminatePasswordStore is not reached because its try starts
					// further down.
					return;
				}

				// now open the TCP listener
				try {
					// ServerSocket and Socket objects
					ServerSocket ss = null;
					Socket socket = null;
					try {
						// Backlog of 5 pending connections. InetAddress.getByName(null) yields the
						// loopback address, so only local clients can connect.
						ss =
							new ServerSocket(
								mPort,
								5,
								InetAddress.getByName(null));
						// set 1.5 seconds blocking
						ss.setSoTimeout(1500);
					} catch (IOException ioe) {
						PWSyncLog.log(
							"Could not create server socket: "
								+ ioe.toString());
						// The inner finally still terminates the store before the log is closed.
						return;
					}

					// buffer for message queue
					StringBuffer outMsg = new StringBuffer();
					AddInSetStatusLine(
						hstat,
						"Listen for connect requests on TCP Port:"
							+ mPort);

					// connection loop
					while (rc != ERR_MQ_QUITTING
						&& proxyStopRequested() == false) {
						// Any result other than ERR_MQ_QUITTING, including an empty queue, goes on
						// to accept.
						rc = mq.get(outMsg, MQ_MAX_MSGSIZE, MQ_WAIT_FOR_MSG, 10);
						// check whether the server is shutting down
						if (rc == ERR_MQ_QUITTING) {
							// termination was requested
							consolePrint("Exit requested.");
							// Re-evaluates the loop condition, which now ends the loop.
							continue;
						}

						// Each connection gets its own thread, which owns the socket and closes
						// it. The loop does not wait for these threads.
						try {
							// accept the next connection
							socket = ss.accept();

							// start a thread to service this client
							new DominoProxyCommand(
								socket,
								mPasswordStore,
									this,
									mSyncStoreAccess)
								.start();
						} catch (java.io.InterruptedIOException iioe) {
							// we had a normal timeout in the blocking IO
							// proceed as normal
						} catch (IOException ioe) {
							// Other accept errors are logged and the loop keeps listening.
							PWSyncLog.log(
								"I/O Exception: " + ioe.toString());
						}
					} // while not quit request

					// close the server socket here
					try {
						ss.close();
					} catch (IOException ioe) {
						PWSyncLog.log(
							"I/O Exception on closing server socket: "
								+ ioe.toString());
					} 
					ss = null;
				} finally {
					// Runs even when the server socket could not be created.
					terminatePasswordStore();
				}

			} finally {
				PWSyncLog.log(
					"Domino Proxy terminates.");
				PWSyncLog.log(
					"------------------------");
				// Runs after the two final messages so that they still reach the file.
				closeLog();
			}

		} catch (Exception e) {
			// Log-independent, because this may be reached before initLog has run.
			consolePrint(
				"Exception: " + e.toString());
		} finally {
			terminateDominoAddin(hstat, mq);
		} // try

	} // method

	/**
	 * Terminates the Domino Plugin by closing the message queue and
	 * removing the status line. 
	 */
	private void terminateDominoAddin(int hstat, MessageQueue mq) {
		try {
			// and terminate
			AddInSetStatusLine(hstat, "Terminating...");
			consolePrint("Terminating...");
			// remove the status line
			AddInDeleteStatusLine(hstat);
			// close the MQ
			if (mq != null)
				mq.close(0);

			consolePrint("Terminated.");
		} catch (Exception e) {
			consolePrint(
				"Exception on termination: " + e.toString());
		}
	}

	/**
	 * Logs the string received to the Domino console.
	 * @param pMessage String containing the message to be logged.
	 */
	private void consolePrint(String pMessage) {
		AddInLogMessageText("IDIPwSync: " + pMessage, 0);
	}

	/**
	 * Instantiates the IPasswordSyncronizer Password Store.
	 * @return false is any error occurs, true otherwise;
	 */
	private boolean instantiatePasswordStore() {

		// Instantiation needs a class name; the store is left null, which terminatePasswordStore
		// tolerates.
		if (mStoreClassName == null) {
			PWSyncLog.log(
				"Cannot instantiate Password Store: 'proxy.storeClassName' property is NULL.");
			return false;
		}

		// Alright, we'll need to add the CONFIG_FOLDER to the java.class.path
		// so that the store plugins can load everything that they need; the
		// store class is loaded through a class loader that reads that folder too.
		configureClassPath();

		// instantiate the correct class
		PWSyncLog.debug("Instantiating Password Store...");
		try {
			// The class needs a public no-argument constructor and must implement
			// IPasswordSynchronizer. The loader's parent is this class's loader, so classes it
			// already sees take precedence over those in CONFIG_FOLDER.
			mPasswordStore =
				(IPasswordSynchronizer) Class
					.forName(mStoreClassName, true, new URLClassLoader(
						new URL[] { new File(CONFIG_FOLDER).toURI().toURL() },
						getClass().getClassLoader()))
					.getConstructor((Class[]) null)
					.newInstance((Object[]) null);
		} catch (java.lang.reflect.InvocationTargetException ite) {
			// The constructor's own exception is wrapped as the target exception and is added to
			// the message.
			String logString = ite.toString();
			Throwable tge = ite.getTargetException();
			if (tge != null) {
				logString += " (targetException: " + tge.toString() + ")";
			}
			PWSyncLog.log("Error while creating Store: " + logString);
			return false;
		} catch (Throwable t) {
			PWSyncLog.log("Error while creating Store: " + t.toString());
			return false;
		}
		PWSyncLog.debug("Password Store instantiated.");

		// Ok, we managed to instantiate the store. Now initialize it.
		PWSyncLog.debug("Initializing Password Store...");
		try {
			// The store is initialized with a null argument.
			mPasswordStore.initialize(null);
		} catch (Exception e) {
			PWSyncLog.log("Error while initializing Store: " + e.toString());
			return false;
		}
		PWSyncLog.debug("Password Store initialized.");

		return true;
	}

	/**
	 * Goes out to the <i>java.class.path</i> System Property
	 * and appends the Configuration Folder to it.
	 */
	private void configureClassPath() {
		// Only the property value changes. The system class loader's search path is fixed at
		// startup, so class loading from the folder relies on the URLClassLoader in
		// instantiatePasswordStore.
		String oldPath = System.getProperty("java.class.path");
		PWSyncLog.debug("java.class.path: " + oldPath);
		// create the new path
		String newPath = "";
		// When the property is absent, the folder becomes the whole path instead of being appended
		// after a separator.
		if (oldPath == null) {
			// just update the path
			newPath = CONFIG_FOLDER;
		} else {
			newPath =
				oldPath
					+ System.getProperty("path.separator")
					+ CONFIG_FOLDER;
		}
		// assign
		System.setProperty("java.class.path", newPath);
		PWSyncLog.debug("java.class.path updated to: " + newPath);
	}

	/**
	 * Terminates the Password Store process.
	 */
	private void terminatePasswordStore() {
		PWSyncLog.debug("Terminating Password Store...");
		// Null when the class name was missing or instantiation failed.
		if (mPasswordStore == null) {
			return;
		}

		mPasswordStore.terminate();

		PWSyncLog.debug("Password Store terminated.");
		return;
	}

	/**
	 * Returns if the Proxy has been asked to shut down.
	 * @return true if the Proxy has been asked to shut down,
	 *		false otherwise.
	 */
	protected synchronized boolean proxyStopRequested() {
		// Synchronized so that a stop set by a command thread is seen by the accept loop in
		// runNotes.
		return mStopProxy;
	}

	/**
	 * Tells the Proxy to stop after the current (or next)
	 * connection.
	 */
	protected synchronized void requestProxyStop() {
		// Takes effect at the next loop check, at most about one accept timeout (1.5 s) later.
		mStopProxy = true;
		PWSyncLog.debug("Proxy Stop requested.");
	}

	/**
	 * Reads the properties file which contains Proxy, Log and Store Configuration.
	 * The name of the properties file is determined by
	 * <i>FULL_CONFIG_FILE_NAME</i>.
	 * This file contains the following properties:
	 * <table><tr><td><b>Property (PROPERTY_xxx)</b></td><td><b>Information</b></td></tr>
	 * <tr><td><i>debug</i></td><td>Turns log output on/off.</td></tr>
	 * <tr><td><i>proxy.storeClassName</i></td><td>Class name of the password store interface provider class.</td></tr>
	 * <tr><td><i>proxy.port</i></td><td>TCP Port of the Domino Proxy.</td></tr>
	 * <tr><td><i>proxy.logFileName</i></td><td>Log file name.</td></tr>
	 * <tr><td><i>proxy.syncStoreAccess</i></td><td>If set to <i>true</i>, the Password Store would be accessed only in a synchronized manner.
	 * This setting should be used if the Password Store has no ways of
	 * synchronizing itself.</td></tr>
	 * </table>
	 * @throws Exception when the file does not exist or cannot be read.
	 */
	private void readConfiguration() throws Exception {
		// A missing file throws FileNotFoundException out of this method.
		Properties props = new Properties();
		FileInputStream inStream =
			new FileInputStream(FULL_CONFIG_FILE_NAME);
		try {
			props.load(inStream);
		} finally {
			inStream.close();
		}

		// class name for the PW store
		mStoreClassName = props.getProperty(PROP_STORE_CLASS_NAME);

		// port
		try {
			// getProperty returns null for a missing key, and parseInt(null) throws
			// NumberFormatException, so a missing port also gets the default.
			mPort = Integer.parseInt(props.getProperty(PROP_PORT));
		} catch (NumberFormatException nfe) {
			// missing or invalid port: use the default
			mPort = DEFAULT_SERVER_PORT;
		}

		// log file name
		mLogFileName = props.getProperty(PROP_LOG_FILE_NAME);

		// get store access type
		mSyncStoreAccess =
			(new Boolean(props.getProperty(PROP_SYNC_STORE_ACCESS)))
				.booleanValue();

		// debug flag
		mDebug = (new Boolean(props.getProperty(PROP_DEBUG))).booleanValue();

	}

	/**
	 * Writes the current configuration
	 * to the message log.
	 */
	private void logConfiguration() {
		// Written only when debug is on, since PWSyncLog.setDebug has been applied by initLog.
		PWSyncLog.debug(PROP_STORE_CLASS_NAME + ": " + mStoreClassName);
		PWSyncLog.debug(PROP_PORT + ": " + mPort);
		PWSyncLog.debug(PROP_LOG_FILE_NAME + ": " + mLogFileName);
		PWSyncLog.debug(PROP_DEBUG + ": " + mDebug);
		PWSyncLog.debug(PROP_SYNC_STORE_ACCESS + ": " + mSyncStoreAccess);
	}

	/**
	 * Initializes the log for this sync adapter
	 * based on settings read from the configuration file.
	 * On a normal close, the <i>closeLog()</i> method can be invoked.
	 */
	private void initLog() {
		// Failure to open the log is reported on the console only; startup continues.
		try {
			PWSyncLog.setLogFile(mLogFileName);
			// create the log file
			PWSyncLog.open();
		} catch (Exception e) {
			// report to the console but do not throw the exception
			consolePrint(
				"Could not create log file '"
					+ mLogFileName
					+ "'. Exception: "
					+ e.toString());
		}

		// set the debug flag now
		PWSyncLog.setDebug(mDebug);
	}

	/**
	 * Closes the log file gracefully.
	 */
	private void closeLog() {
		// close the log file
		PWSyncLog.close();
	}

} // class
