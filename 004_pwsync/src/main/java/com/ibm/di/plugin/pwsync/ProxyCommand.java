package com.ibm.di.plugin.pwsync;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * This class implements the protocol that communicates with the client
 * of the Password Synchronization Proxy.
 * The communication type is request and response.
 * If the connection is not closed by the client, 
 * a new request can be received by the server.	
 * 
 *
 */
public class ProxyCommand extends Thread {

	private static final String COPYRIGHT =
		"Licensed Materials - Property of IBM \n"+
		"(c) Copyright IBM Corp. 2003, 2003     All Rights Reserved. \n"+
		"US Government Users Restricted Rights - Use, duplication or \n"+
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n";


	// Opcodes
	private static final int OPCODE_RESERVED = 0;
	/**
	 * Request header: any bytes up to a 0, one more byte, the opcode byte, then two ignored bytes.
	 */
	private static final int OPCODE_READY_TO_SYNC = 1;
	private static final int OPCODE_SYNC_PASS = 2;
	private static final int OPCODE_ADD_PASS_VAL = 3;
	/**
	 * Data requests continue with a count byte, two ignored bytes, the DN and count password
	 * strings. Each string is ended by two 0 bytes.
	 */
	private static final int OPCODE_DEL_PASS_VAL = 4;
	// 250 will be used by STOP command

	private static final int OPCODE_TERMINATE = 250;

	/**
	 * Limit in UTF-8 bytes, not characters, per string. A longer string raises IOException, which
	 * closes the connection.
	 */
	private static final int BUF_LEN = 5000;
	private static final String UTF8_ENCODING = "UTF-8";

	/**
	 * Synchronizer interface to an object that will perform the synchronization.
	 */
	private IPasswordSynchronizer mSynchronizer = null;
	/**
	 * Socket that is used by the object to communicate with the client.
	 */
	private Socket mSocket = null;

	// variable with the data passed from the client
	private int mPassNum = 0;
	/**
	 * Per-connection request state, overwritten by each request; each connection has its own
	 * thread and object.
	 */
	private String mDN = null;
	private Vector mPassVector = null;


	/**
	 * Create new ProxyCommand object.
	 * 
	 * @param socket Object of the Socket class. The socket is already connected to the client.
	 * @param synchronizer The object to which the ProxyCommand passes request from the client.
	 */
	public ProxyCommand (Socket socket, IPasswordSynchronizer synchronizer) {
		mSocket = socket;
		mSynchronizer = synchronizer;
	}


	/**
	 * The extension of the Thread "runnable" method.
	 * Attempt to receive data from the socket and
	 * take a specific action based on the read opcode.
	 * 
	 * The actions include:	
	 * 		- OPCODE_READY_TO_SYNC = 1;
	 *      - OPCODE_SYNC_PASS = 2;
	 *      - OPCODE_ADD_PASS_VAL = 3;
	 *      - OPCODE_DEL_PASS_VAL = 4;
	 *      
	 * The response from these actions is a byte containing 0 or 1.
	 *   0 means 'no', i.e. 'no ready' ('not successful'), while 
	 *   1 means 'yes', i.e. 'ready' ('successful').
	 *      
	 * For every request the method reads the DN and a list of password values from
	 * byte stream and invokes the called method of the object that was passed to 
	 * the constructor.
	 * It writes the response from this object to the socket.
	 */
	public void run() {

		try {

			int readByte = 0;
			PWSyncLog.debug("Connection accepted from " + mSocket.getInetAddress() +
						":" + mSocket.getPort());

			// set read time-out for 3 seconds
			mSocket.setSoTimeout(3000);
			InputStream socketInputStream = mSocket.getInputStream();
			OutputStream socketOutputStream = mSocket.getOutputStream();

			// attempt to receive data from the client
			while (Proxy.proxyStopRequested() == false) {
				// A 3-second read timeout mid-request is caught below, and the next pass
				// resynchronizes on a 0 byte. The partly read request is dropped with no response.
				try {
					// read opcode
					int opcode = OPCODE_RESERVED;
					// skip any data up to and including the first NULL
					do {
						// Bytes before the first 0 are skipped, which resynchronizes after
						// garbage. End of stream here is the normal disconnect path: the outer
						// catch logs it and closes the socket.
						readByte = socketInputStream.read();
						if (readByte == -1)
							throw new EOFException("Connection closed by client.");
					} while (readByte != OPCODE_RESERVED);
					// read second NULL
					readByte = socketInputStream.read();
					opcode = socketInputStream.read();
					PWSyncLog.debug("Received opcode " + opcode + ".");
							
					// throw away the next two bytes (they should not contain data)
					readByte = socketInputStream.read();
					// These bytes are not checked to be zero.
					readByte = socketInputStream.read();
		
					// send the received data for processing
					switch (opcode) {
					// Opcode 0 is rejected like unknown opcodes: buffered input is drained and 0
					// is returned.
					case OPCODE_RESERVED:
						// log error, flush buffer, send failure, and loop to read again
						PWSyncLog.log("INVALID OPCODE: " + opcode);
						flushBuffer(socketInputStream, socketOutputStream);
						break;
					case OPCODE_READY_TO_SYNC:
						// process the READY TO SYNC command
						processReadyToSync(socketInputStream, socketOutputStream);
						break;
					case OPCODE_SYNC_PASS:
						// process the SYNC PASS command
						processSyncPass(socketInputStream, socketOutputStream);
						break;
					case OPCODE_ADD_PASS_VAL:
						// add the password value
						processAddPassVal(socketInputStream, socketOutputStream);
						break;
					case OPCODE_DEL_PASS_VAL:
						// delete the password value
						processDelPassVal(socketInputStream, socketOutputStream);
						break;
					// No response byte is sent. This stops the whole proxy, not just this
					// connection, and any connected client may send it.
					case OPCODE_TERMINATE:
						// request the proxy to stop
						Proxy.requestProxyStop();
						break;
					default:
						// log error, flush buffer, send failure, and loop to read again
						PWSyncLog.log("INVALID OPCODE: " + opcode);
						flushBuffer(socketInputStream, socketOutputStream);
						break;
					}

				} catch ( InterruptedIOException iioe ) {
					// do nothing - just check if we need to quit
				}
				
			}
		} catch (IOException e) {
			PWSyncLog.log("Proxy Command I/O Exception: " + e.toString());
		} finally {
			try {
				// Runs on every exit path, including a client disconnect.
				mSocket.close();
			} catch (IOException e) {
				PWSyncLog.log("Proxy Command I/O Exception on closing socket: " + e.toString());
			}
			mSocket = null;
		}

	}

	/**
	 * Helper method that sends a request to the registered Password Synchronizer object and
	 * sends the response to the socket.
	 * @param is InputStream to read the request from.
	 * @param os OutputStream to write the response to.
	 * @exception IOException
	 */
	private void processReadyToSync(InputStream is, OutputStream os) throws IOException {

		// The password strings are consumed even though readyToSync uses only the DN, so the
		// stream stays aligned.
		readDNPass(is);

		// if buffer is not empty, then data was read from
		// the socket and there were invalid NULLS embeded
		// within the read data, command is aborted
		if (bufferIsEmpty(is, os) == false)
			return;

		// call sample plug-in to read repository
		// bResponseByte will be sent back to client
		byte bResponseByte = 0;
		// The response is a single byte, 1 for true and 0 for false.
		if (mSynchronizer.readyToSync(mDN) == true)
			bResponseByte = 1;

		// return byte to client
		os.write(bResponseByte);
		PWSyncLog.debug("processReadyToSync: Response byte written: " + bResponseByte);
	}

	/**
	 * Helper method that sends a request to the registered Password Synchronizer object and
	 * sends the response to the socket.
	 * @param is InputStream to read the request from.
	 * @param os OutputStream to write the response to.
	 * @exception IOException
	 */
	private void processSyncPass(InputStream is, OutputStream os) throws IOException {

		readDNPass(is);

		// if buffer is not empty, then data was read from
		// the socket and there were invalid NULLS embeded
		// within the read data, command is aborted
		if (bufferIsEmpty(is, os) == false)
			return;

		// call sample plug-in to perform password synchronization
		// bResponseByte will be sent back to client
		byte bResponseByte = 0;
		// mPassVector is null, not empty, when the client sent a count of 0.
		if (mSynchronizer.syncPassword(mDN, mPassVector) == true)
			bResponseByte = 1;

		// return byte value to client
		os.write(bResponseByte);
		PWSyncLog.debug("processSyncPass: Response byte written: " + bResponseByte);

	}

	/**
	 * Helper method that sends a request to the registered Password Synchronizer object and
	 * sends the response to the socket.
	 * @param is InputStream to read the request from.
	 * @param os OutputStream to write the response to.
	 * @exception IOException
	 */
	private void processAddPassVal(InputStream is, OutputStream os) throws IOException {

		readDNPass(is);

		// if buffer is not empty, then data was read from
		// the socket and there were invalid NULLS embeded
		// within the read data, command is aborted
		if (bufferIsEmpty(is, os) == false)
			return;

		// call sample plug-in to perform password synchronization
		// bResponseByte will be sent back to client
		byte bResponseByte = 0;
		if (mSynchronizer.addPasswordValues(mDN, mPassVector) == true)
			bResponseByte = 1;

		// return byte value to client
		os.write(bResponseByte);
		PWSyncLog.debug("processAddPassVal: Response byte written: " + bResponseByte);

	}

	/**
	 * Helper method that sends a request to the registered Password Synchronizer object and
	 * sends the response to the socket.
	 * @param is InputStream to read the request from.
	 * @param os OutputStream to write the response to.
	 * @exception IOException
	 */
	private void processDelPassVal(InputStream is, OutputStream os) throws IOException {

		readDNPass(is);

		// if buffer is not empty, then data was read from
		// the socket and there were invalid NULLS embeded
		// within the read data, command is aborted
		if (bufferIsEmpty(is, os) == false)
			return;

		// call sample plug-in to perform password synchronization
		// bResponseByte will be sent back to client
		byte bResponseByte = 0;
		if (mSynchronizer.deletePasswordValues(mDN, mPassVector) == true)
			bResponseByte = 1;

		// return byte value to client
		os.write(bResponseByte);
		PWSyncLog.debug("processDelPassVal: Response byte written: " + bResponseByte);

	}

	/**
	 * Read the data from the InputStream.
	 * It reads the number of passwords; it reads the DN and the list of passwords,
	 * each terminated by NULLs.
	 * @param is InputStream to read the data from.
	 * @exception IOException
	 */
	private void readDNPass(InputStream is) throws IOException {

		// read number equal to the number of passwords
		mPassNum = is.read();

		// the next two bytes contain NULLS and will be
		// discarded
		is.read();
		is.read();
	
		// read in the DN from the
		// input stream, string will be null terminated
		mDN = readString(is);				

		// The count is one byte, 0 to 255. End of stream yields -1, which also produces a null
		// vector.
		if (mPassNum > 0) {
			mPassVector = new Vector();
			String currentPass = null;
			for (int i = 0; i < mPassNum; i++) {
				currentPass = readString(is);
				mPassVector.add(currentPass);
			}
		}
		else {
			mPassVector = null;
		}

	}

	/**
	 * Helper method that read the data string from the input stream.
	 * @param is InputStream to read data from.
	 * @return String built from the data.
	 * @exception IOException
	 */
	private String readString(InputStream is) throws IOException {

		// The buffer is allocated afresh for each string.
		byte[] buf = new byte[BUF_LEN];
		int index = 0;
		int bytesRead = 0;
		// Reading stops at the first 0 byte, or at end of stream, which then fails the second-zero
		// check. Example: "ab" arrives as 61 62 00 00.
		do {
			bytesRead = is.read();
			if (bytesRead > 0) {
				if (index >= BUF_LEN)
					throw new IOException("Password sync string data exceeds " + BUF_LEN + " bytes.");
				buf[index++] = (byte) bytesRead;
			}
		} while (bytesRead > 0);

		// verify that the terminator is followed by a second NULL
		if (is.read() != 0)
			throw new IOException("Invalid password sync string data.");

		// copy over the buffer to remove trailing NULLS and
		// return the string in UTF-8
		if (index > 0) {
			byte[] temp = new byte[index];
			System.arraycopy(buf, 0, temp, 0, index);

			// Malformed UTF-8 sequences are replaced, not rejected, by this String constructor.
			return new String(temp, UTF8_ENCODING);
		}
		// An immediate terminator yields "", never null, so synchronizer null-DN checks do not
		// fire.
		return "";

	}

	/**
	 * Helper method called after the data was read. This method checks if the InputStream buffer is empty.
	 * @param is InputStream to read
	 * @param os OutputStream to write
	 * @return {@code true} if the buffer is empty.
	 * @exception IOException
	 */
	private boolean bufferIsEmpty(InputStream is, OutputStream os) throws IOException {

		// available() counts only bytes already received. A client that sends its next request
		// before reading this response has that request treated as invalid data.
		if (is.available() == 0)
			return true;

		// this will happen if the string that we read in contains
		// a null character embedded within the valid data (e.g,. password=fOO/0bAr)
		// the operation will be aborted
		PWSyncLog.log("Invalid data received (data might contain null characters).");
		PWSyncLog.log("Operation will be rejected for: " + mDN);
		int skip = 0;
		// Only bytes buffered right now are drained; later bytes get rescanned by the header
		// resync loop.
		while ( (skip = is.available()) > 0)
			is.skip(skip);
		// The synchronizer is not called; the client is answered 0.
		os.write(0);
		PWSyncLog.debug("bufferIsEmpty: Response byte written: 0");
		return false;

	}

	/**
	 * Helper methos that discards the data at the InputStream, if there was
	 * a protocol error. Returns error to the client and waits for another request. 
	 * @param is InputStream to read the data from.
	 * @param os OutputStream to write the response to.
	 * @exception IOException
	 */
	private void flushBuffer(InputStream is, OutputStream os) throws IOException {

		PWSyncLog.log("Operation will be rejected.");
		int skip = 0;
		while ( (skip = is.available()) > 0)
			is.skip(skip);
		// Unlike TERMINATE, rejected opcodes always get a 0 response, so the client is never left
		// waiting.
		os.write(0);
		PWSyncLog.debug("flushBuffer: Response byte written: 0");

	}


}
