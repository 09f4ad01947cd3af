package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Stand-in for the toolkit's Base64 encoder: hands on to java.util.Base64.
 */
public class BASE64Encoder {

	public void encode(byte[] data, OutputStream out) throws IOException {
		out.write(Base64.getEncoder().encode(data));
	}
}
