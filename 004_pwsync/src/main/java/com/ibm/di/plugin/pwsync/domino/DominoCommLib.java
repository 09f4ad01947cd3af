package com.ibm.di.plugin.pwsync.domino;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

/**
* The Domino Communication Library contains the
* necessary methods to communicate with the IDI Domino Proxy
* as part of the Password Synchronization process.
* The Proxy is reached over TCP on the local host only.<p>
* The protocol to be used between the Communication Library and the IDI Domino
* Proxy is described here:<p>
* Every request starts with an availability byte (0), a reserved byte,
* the opcode and two more reserved bytes.<p>
* <b>DominoCommLib wants to ask if the directory is ready:</b>
* <ul>
* 	<li><b>1 sent by</b> DominoCommLib and <b>1 expected by</b> DominoProxyCommand
* </ul>
* and the response is a byte indicating whether the directory is ready or not.<br>
* <b>ready=1</b>; <br>not ready = <b>0</b><p>
* <b>DominoCommLib wants to tell the Proxy to attempt a synchronized password sync:<br>
* </b>
* <ul>
* 	<li><b>2 sent by</b> DominoCommLib and <b>2 expected by</b> DominoProxyCommand
* </ul>
* and this is followed by a direct write of the data:<br>
* 1 Byte # of passes<br>
* 1 Byte: Reserved <br>
* 1 Byte: Reserved<br>
* String: DN - terminated by two zero bytes<br>
* String: Password - terminated by two zero bytes<br>
* The response is <b>1</b> on success and <b>0</b> on failure.<p>
**/
public class DominoCommLib {

	// =============================================================================
	// Constants

	// general
	private static final String LOG_PREFIX = " [Communication Library]: ";
	/**
	 * Must equal DominoProxy's DEFAULT_SERVER_PORT (also 19001), so both sides meet when neither
	 * has a port configured.
	 */
	private static final int DEFAULT_PROXY_PORT = 19001;
	/**
	 * The Proxy binds its listener to the loopback address, so any other host address here would
	 * not reach it.
	 */
	private static final String PROXY_HOST_IP = "127.0.0.1"; /* local only */
	// opcodes
	private static final int OPCODE_READY_TO_SYNC = 1;
	private static final int OPCODE_SYNC_PASS = 2;

	// text encoding
	private static final String UTF8_ENCODING = "UTF-8";

	private static java.text.DateFormat mDateFormat =
		java.text.DateFormat.getDateTimeInstance();

	private PrintStream mOut = null;
	private boolean mDebug = false;

	/**
	 * TCP Port to use to talk to the Domino Proxy.
	 */
	private int mPort = DEFAULT_PROXY_PORT;

	/**
	 * Constructor: Creates an instance of this class, to be used later
	 * to communicate with the Domino Proxy.
	 * @param pDebug	if true, debug statements will be output. See <i>pOut</i>.
	 * @param pOut		PrintStream to output log and error information to.
	 *					If null, no log information will be output.
	 * @param pProxyPort String specifying the Proxy's TCP port.
	 *					If null or invalid, DEFAULT_PROXY_PORT will be used.
	 */
	public DominoCommLib(boolean pDebug, PrintStream pOut, String pProxyPort) {
		mDebug = pDebug;
		mOut = pOut;

		try {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing port also falls back to the default.
			mPort = Integer.parseInt(pProxyPort);
		} catch (NumberFormatException nfe) {
			mPort = DEFAULT_PROXY_PORT;
			log(
				"Invalid port specified: "
					+ pProxyPort
					+ "; will use default port: "
					+ mPort);
		}
	}

	// =============================================================================
	// Methods

	/**
	 * Invoked by the Domino PlugIn to perform password synchronization.
	 * @param pUserId Domino User ID. If <b>null</b> the <i>false</i>
	 *				will be returned.
	 * @param pPassword Value of the Domino Password field on the Person Document.
	 *					The contents of this field will be stored in possible
	 *					multiple target password fields.
	 * @return <i>false</i> if the synchronization failed, <i>true</i> otherwise.	
	 */
	public boolean syncPass(String pUserId, String pPassword) {
		// Only the sync request rejects a null id; readyToSync sends an empty DN field instead.
		if (pUserId == null) {
			log("Error: User identifier is NULL. Will not synchronize password.");
			return false;
		}

		// talk to the Proxy
		return executeProxyCommand(pUserId, pPassword, OPCODE_SYNC_PASS);
	}

	/**
	 * Invoked to inquire from the Store whether it in sync condition.
	 * @param pUserId Domino User ID. If <b>null</b> no user id is sent.
	 * @param pPassword Value of the Domino Password field on the Person Document.
	 *					It is sent to the Proxy if not <b>null</b>.
	 * @return <i>true</i> if the Store reported it is ready, <i>false</i> otherwise.	
	 */
	public boolean readyToSync(String pUserId, String pPassword) {
		// talk to the Proxy
		return executeProxyCommand(pUserId, pPassword, OPCODE_READY_TO_SYNC);
	}

	/**
	 * Acts as the real communication engine of the Domino Communication
	 * Library.
	 * @param pUserId	Domino User ID. If <b>null</b> no user id is sent.
	 * @param pPassword Value of the Domino Password field on the Person Document.
	 *					It can be <b>null</b>
	 * @param pOpCode	OpCode to be sent to the Proxy.
	 * @return true if the Proxy answered with 1, false otherwise.					
	 */
	protected boolean executeProxyCommand(
		String pUserId,
		String pPassword,
		int pOpCode) {
		Socket localSocket = null;
		InputStream inStream = null;
		OutputStream outStream = null;

		// get the communication pipes
		try {
			// A refused connection is reported as false, the same result as a "not ready" or "not
			// stored" answer.
			localSocket = new Socket(PROXY_HOST_IP, mPort);
		} catch (IOException ioe) {
			log(
				"Could not connect to " + PROXY_HOST_IP + ":" + mPort);
			log("Domino Proxy probably not started !");
			return false;
		}

		try {

			// Write the Data
			outStream = localSocket.getOutputStream();
			// 1 Byte: Availability check comm flag
			outStream.write(0x0);
			// 1 Byte: Reserved
			outStream.write(0x0);
			// 1 Byte: Opcode
			outStream.write(pOpCode);
			// 1 Byte: Reserved
			outStream.write(0x0);
			// 1 Byte: Reserved
			outStream.write(0x0);
			// 1 Byte: Number of passes
			if (pPassword != null) {
				// The pass count is 1 exactly when a password follows, because the Proxy reads
				// that many zero-terminated strings after the DN. Example: DN "ab" with password
				// "x" is sent as 0,0,2,0,0,1,0,0,'a','b',0,0,'x',0,0.
				outStream.write(0x1);
			} else {
				outStream.write(0x0);
			}
			// 1 Byte: Reserved
			outStream.write(0x0);
			// 1 Byte: Reserved
			outStream.write(0x0);
			// String: DN
			if (pUserId != null) {
				// The receiver ends the field at the first zero byte, so a null id still produces
				// a well-formed empty field from the two terminators below.
				outStream.write(pUserId.getBytes(UTF8_ENCODING));
			}
			// String terminator
			outStream.write(0x0);
			// String terminator
			outStream.write(0x0);
			// String: password
			if (pPassword != null) {
				// With a null password the count byte is 0 and nothing follows the DN terminators.
				outStream.write(pPassword.getBytes(UTF8_ENCODING));
				// String terminator
				outStream.write(0x0);
				// String terminator
				outStream.write(0x0);
			}

			// Read the response byte
			inStream = localSocket.getInputStream();
			// read() returns -1 if the Proxy closes without answering, which falls through to
			// false.
			int response = inStream.read();

			// OPCODE_READY_TO_SYNC has the value 1, which is the success byte for both opcodes.
			if (response == OPCODE_READY_TO_SYNC)
				return true;
			else
				return false;
		} catch (IOException ioe) {
			// Also covers UnsupportedEncodingException from getBytes, which is an IOException.
			log(
				"Error in communication with Domino Proxy: " + ioe.toString());
			return false;
		} finally {
			try {
				// localSocket is non-null here because a failed connect returned before this try.
				// Closing the socket also closes both streams.
				localSocket.close();
			} catch (IOException ioe) {
				log("Could not close socket: " + ioe.toString());
			}
			localSocket = null;
			inStream = null;
			outStream = null;
		}
	}

	/**
	 * Returns the current date and time formatted for the log.
	 * @return Printable current date.
	 */
	private String getDate() {
		Date currentDate = new Date();
		return mDateFormat.format(currentDate);
	}

	/**
	 * Writes a basic Logging Statement.
	 */
	private void log(String pMessage) {
		// Without a PrintStream every log and debug message is dropped.
		if (mOut == null) {
			return; // no log defined
		}

		mOut.println(
			getDate() + LOG_PREFIX + pMessage);
	}

	/**
	 * Writes a log statement if the Debug flag is on.
	 * See log().
	 */
	private void debug(String pMessage) {
		if (mDebug) {
			log(pMessage);
		}
	}

}
