package com.ibm.di.plugin.pwsync.domino;

import com.ibm.di.plugin.pwsync.IPasswordSynchronizer;
import com.ibm.di.plugin.pwsync.PWSyncLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
* The DominoProxyCommand class is used to encapsulate the 2-way
* communication between the Domino PlugIn and the Domino Proxy.
* It is started by the Domino Proxy once
* for every connection by the partnering Password Sync plugin.
*
* <i>DominoPI wants to ask if the directory is ready:</i>
* <ul>
*	<li><b>1 sent by</b> DominoPI and <b>1 expected by</b> DominoProxyCommand</li>
* </ul>
* and the response is a byte indicating whether the directory is ready or not.<br>
* <b>ready=1</b>; <br>not ready = <b>0</b><p>
* <i>DominoPI wants to tell the Proxy to attempt a synchronized password sync:<br>
* </i>
* <ul>
* 	<li><b>2 sent by</b> DominoPI and <b>2 expected by</b> DominoProxyCommand
* </ul>
* and this is followed by a direct write of the data:<br>
* 1 Byte # of passes<br>
* 1 Byte: Reserved <br>
* 1 Byte: Reserved<br>
* String: DN - terminated by two zero bytes<br>
* String: Password - terminated by two zero bytes<br>
* This class in turn invokes the Password Synchronizer object
* to which it is connected in order to 
* do synchronized write operations.
*
**/
public class DominoProxyCommand extends Thread {

	private static final String COPYRIGHT =
		"Licensed Materials - Property of IBM \n"
			+ "(c) Copyright IBM Corp. 2003, 2003     All Rights Reserved. \n"
			+ "US Government Users Restricted Rights - Use, duplication or \n"
			+ "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";

	//
	//=============================================================================
	// Constants
	//

	/**
		 * OPCODE: Reserved
	     */
	private static final int OPCODE_RESERVED = 0;

	/**
	 * OPCODE: Ready to sync check.
	 */
	private static final int OPCODE_READY_TO_SYNC = 1;

	/**
	  * OPCODE: Sync Pass
	  */
	private static final int OPCODE_SYNC_PASS = 2;

	/**
	 * OPCODE: Terminates the Domino Proxy.
	 */
	private static final int OPCODE_TERMINATE = 250;

	/**
		 * Maximum length in bytes of a string read from the stream.
		 */
	private static final int BUF_LEN = 5000;

	// text encoding
	private static final String UTF8_ENCODING = "UTF-8";

	//
	//=============================================================================
	// Internal variables
	//
	/**
	 * Password Store reference.
	 */
	private IPasswordSynchronizer mPasswordStore = null;

	/**
	 * Socket to be used for the communication.
	 * It is "owned" entirely by this DominoProxyCommand object.
	 */
	private Socket mSocket = null;

	/**
	 * Reference to the Domino Proxy Agent.
	 */
	private DominoProxy mProxy = null;

	/**
	 * Boolean property indicating whether the password store would be accessed
	 * in a synchronous manner.
	 */
	private boolean mSyncStoreAccess = false;

	/**
	 * Number of password fields sent with this request.
	 */
	private int mPassNum = 0;

	/**
	 * User Identifier from the last request.
	 */
	private String mUserId = null;

	/**
	 * Target passwords from the last request.
	 */
	private Vector mPassVector = null;

	/**
	 * Lock object to synchronize store access, in case the store cannot
	 * handle synchronized access itself.
	 */
	private static Object mStoreLock = new Object();

	//
	//=============================================================================
	// Methods
	//

	/**
	 * Creates a new command object to handle password-related
	 * requests coming from the Domino Agent.
	 * @param pSocket Socket to be used to communicate with the plugin.
	 *			It is "owned" entirely by this DominoProxyCommand object
	 *			and will be used to transmit all password related
	 *			communication.
	 *			This socket is <b>closed</b> after successful or
	 *			unsuccessful completion of the Thread method.
	 * @param pPasswordStore Reference to the Password Synchronizer object.
	 * @param pProxy Reference to the Domino Proxy, which is told to stop
	 *			when a terminate command is received.
	 * @param pSyncStoreAccess If set to <i>true</i>, this Domino Proxy Command
	 *		Handler would be accessing the Store in a synchronous way.
	 */
	public DominoProxyCommand(
		Socket pSocket,
		IPasswordSynchronizer pPasswordStore,
		DominoProxy pProxy,
		boolean pSyncStoreAccess) {

		mSocket = pSocket;
		mPasswordStore = pPasswordStore;
		mProxy = pProxy;
		mSyncStoreAccess = pSyncStoreAccess;
	}

	/**
		 * Run method for the DominoProxyCommand.
		 * Started by the Domino Proxy when the connect is accepted.
		 * It supports the following operations:
		 * <ul>
		 *	<li>Terminate Proxy</li>
		 *  <li>Ready to sync check</li>
		 *  <li>Password sync request handling</li>
		 * </ul>
		 * The communication for all of the above is complemented by
		 * DominoCommLib.executeProxyCommand().
		 * At the end of the Thread execution (successful or unsuccessful),
		 * the socket is closed.
	     */
	public void run() {
		// =========================================
		// read the communication request from the
		// Domino PlugIn

		InputStream inStream = null;
		OutputStream outStream = null;
		int readByte = 0;

		try {
			debug(
				"Connection accepted from "
					+ mSocket.getInetAddress()
					+ ":"
					+ mSocket.getPort());

			// Every read and write on this socket times out after 10 s, so a stalled client cannot
			// hold the thread. The timeout arrives as an InterruptedIOException, caught below.
			mSocket.setSoTimeout(10000);

			inStream = mSocket.getInputStream();
			outStream = mSocket.getOutputStream();

			try {

				// read up to and including the zero availability byte;
				// stop as well at the end of the stream
				while ((readByte = inStream.read()) > 0);
				// flush the reserved flag
				readByte = inStream.read();
				// Get the opcode
				readByte = inStream.read();
				// The header is 5 bytes: 0, reserved, opcode, reserved, reserved. The skip loop
				// above discards any nonzero bytes before the zero. At end of stream read() keeps
				// returning -1, so the opcode becomes -1 and falls to default.
				debug(
					"Received opcode " + readByte + ".");

				// flush the two reserved bytes
				inStream.read();
				inStream.read();

				// readByte is the opcode received
				switch (readByte) {
					// reserved
					case (OPCODE_RESERVED) :
						// Opcode 0 is reserved and gets no response byte; the client then reads
						// end of stream, which it treats as false.
						log(
							"INVALID OPCODE: " + readByte);
						break;

					// ready to sync
					case (OPCODE_READY_TO_SYNC) :
						// for the opcode
						processReadyToSync(inStream, outStream);
						// ... done, terminate
						break;

					// sync pass
					case (OPCODE_SYNC_PASS) :
						processSyncPass(inStream, outStream);
						break;

					// close the proxy.
					case (OPCODE_TERMINATE) :
						// No response is written and the store is not called. The accept loop
						// stops at its next check.
						mProxy.requestProxyStop();
						// and terminate immediately
						break;

					// invalid request
					default :
						log(
							"INVALID OPCODE: " + readByte);
						break;
				}
			} catch (java.io.InterruptedIOException iioe) {
				// a timeout on read/write
				log(
					"Proxy Command input operation timed out: " + iioe.toString());
			}
		} catch (IOException ioe) {
			// Also reached by the "Invalid password sync string data" exception from readString.
			log(
				"Proxy Command I/O Exception: " + ioe.toString());
		} finally {
			// =========================================
			// clean up

			try {
				// mSocket is the accepted socket passed in, so it is non-null here. This close is
				// the only one for it.
				mSocket.close();
			} catch (IOException ioe) {
				log(
					"Proxy Command I/O Exception on closing socket: " + ioe.toString());
			}
			mSocket = null;
		}
	}

	/**
	 * Processing for the "Ready to sync" Proxy Command,
	 * as defined in OPCODE_READY_TO_SYNC. Use
	 * mUserId to get to the user.
	 * Note the helper routine: readDNPass().<p>
	 * Responds <b>1</b> if ready, <b>0</b> if not.
	 * @param pInStream Incoming data stream from the Domino Agent.
	 * @param pOutStream Data stream to be used to transmit response
	 *			data back to the Domino Agent.
	 */
	private void processReadyToSync(
		InputStream pInStream,
		OutputStream pOutStream)
		throws IOException {
		// read the credentials of the person affected
		readDNPass(pInStream);

		// readDNPass has consumed the whole payload, including the password DominoCommLib sends
		// with this opcode when one is given. Only the user id is passed to the store.
		debug(
			"processReadyToSync: User id '" + mUserId + "'.");

		// this is the "real" ready to sync code
		// did we get a result?
		boolean isReady = false;

		// should we access the store in a synchronized manner?
		if (mSyncStoreAccess) {
			// yes, synchronize it
			synchronized (mStoreLock) {
				// invoke
				isReady = mPasswordStore.readyToSync(mUserId);
			}
		} else {
			// otherwise, do it unsynched
			isReady = mPasswordStore.readyToSync(mUserId);
		}

		// is ready: return 1
		int responseByte = 0;
		// The response byte is 1 for ready and 0 otherwise, matching DominoCommLib's check for 1.
		if (isReady) {
			log("Store is ready.");
			responseByte = 1;
		} else {
			log("Store is NOT ready.");
			responseByte = 0;
		}

		// and output the response byte
		pOutStream.write(responseByte);
		debug(
			"processReadyToSync: Response byte written: " + responseByte);
	}

	/**
	    * Processing for the "Sync Pass" Adapter Command,
	    * as defined in OPCODE_SYNC_PASS. Use
	    * mUserId and mPassVector 
	    * to get to the user and the target passwords.
	    * Note the helper routine: readDNPass().<p>
	    * Responds <b>1</b> for success, <b>0</b> for failure.
	    * @param pInStream Incoming data stream from the Domino Agent.
	    * @param pOutStream Data stream to be used to transmit response
	    *			data back to the Domino Agent.
	    */
	private void processSyncPass(
		InputStream pInStream,
		OutputStream pOutStream)
		throws IOException {
		// read the credentials of the person affected
		readDNPass(pInStream);

		// mPassVector is null when the pass count byte was 0, or -1 at end of stream. The store
		// receives that null.
		debug(
			"processSyncPass: User id '" + mUserId + "'.");

		// this is the "real" sync password code
		// for the results of the password set
		boolean syncSuccess = false;

		// should we access the store in a synchronized manner?
		if (mSyncStoreAccess) {
			// yes, synchronize it
			synchronized (mStoreLock) {
				// invoke
				syncSuccess = mPasswordStore.syncPassword(mUserId, mPassVector);
			}
		} else {
			// otherwise, do it unsynched
			syncSuccess = mPasswordStore.syncPassword(mUserId, mPassVector);
		}

		// for success: return 1
		// for failure: return 0
		int responseByte = 0;
		if (syncSuccess) {
			// Only the user id is logged, never the passwords.
			log("processSyncPass: '" + mUserId + "' password successfully stored.");
			responseByte = 1;
		} else {
			log("processSyncPass: '" + mUserId + "' password NOT stored.");
			responseByte = 0;
		}

		// and output the response byte
		pOutStream.write(responseByte);
		debug(
			"processSyncPass: Response byte written: " + responseByte);
	}

	/**
		 * Helper method that reads users DN and any passwords
		 * from the input stream.
		 * The credentials are parsed and raw data is placed into
		 * mUserId and mPassVector.
		 * The format of the data on the input stream, in the
		 * order found on the input stream, is as follows:
		 * <ul>
	     *  <li>
	     *  1 Byte: # Passes</li>
	     *  <li>
	     *  1 Byte: Reserved</li>
	     *  <li>
	     *  1 Byte: Reserved</li>
	     *  <li>
	     *  String: DN</li>
	     *  <li>
	     *  String: PW 1</li>
	     *  ...</ul>
		 * @param pInStream Incoming data stream from the Domino Agent.
		 */
	private void readDNPass(InputStream pInStream) throws IOException {
		// read in the # of passes
		mPassNum = pInStream.read();

		// flush the reserved byte
		pInStream.read();	
		// flush the reserved byte
		pInStream.read();

		// get the DN
		mUserId = readString(pInStream);

		// loop on the mPassNum to get the passwords
		if (mPassNum > 0) {
			// create the vector
			mPassVector = new Vector();
			// now for pswd loop
			for (int iPass = 0; iPass < mPassNum; iPass++) {
				// create new
				String pass = readString(pInStream);
				// add it to the vector
				mPassVector.add(pass);
			}
		} else {
			// no passwords sent
			mPassVector = null;
		}
	}

	/**
		 * Helper method for readDNPass that reads a UTF-8 string
		 * terminated by two zero bytes from the input stream.
		 * @param pInStream Incoming data stream from the Domino Agent.
		 * @return String containing the bytes read from the stream.
		 */
	private String readString(InputStream pInStream) throws IOException {
		// read a byte at a time until we encounter a 0.
		byte[] buffer = new byte[BUF_LEN];
		// A field can hold at most BUF_LEN (5000) bytes before its terminator.
		int bufferIndex = 0;
		// read one
		int readInt = pInStream.read();
		// while byte > 0
		while (readInt > 0) {
			// Stops at the first zero byte, or at -1 on end of stream.
			buffer[bufferIndex++] = (byte) readInt;
			// and thus continue
			readInt = pInStream.read();
		}

		// read the next... this has to be zero!
		readInt = pInStream.read();
		// The field must end in two zero bytes; end of stream here (-1) is rejected too. Example:
		// "ab" arrives as 0x61 0x62 0x00 0x00.
		if (readInt != 0) {
			// not 0, something went wrong; we'll exit
			throw new IOException("Invalid password sync string data.");
		}
		// otherwise, create the string containing just the data
		String str = "";
		// An empty field yields "" rather than null, so mUserId is never null after readDNPass
		// returns.
		if (bufferIndex > 0) {
			byte[] newBuffer = new byte[bufferIndex];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferIndex);
			str = new String(newBuffer, UTF8_ENCODING);
		}

		return str;
	}

	/**
	  * Writes a log line to the Proxy log file.
	  */
	private void log(String pMessage) {
		PWSyncLog.log(pMessage);
	}

	/**
	  * Writes a debug line to the Proxy log file.
	  */
	private void debug(String pMessage) {
		PWSyncLog.debug(pMessage);
	}
	//=============================================================================
}
