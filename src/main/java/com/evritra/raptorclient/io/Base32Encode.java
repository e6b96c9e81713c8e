/*
 * Decodes Base32 text into bytes, using a new commons-codec Base32 decoder for each call.
 */
package com.evritra.raptorclient.io;

import org.apache.commons.codec.binary.Base32;

/**
 * RFC 4648 Base32, as the reset keys are written.
 */
public class Base32Encode {

	public byte[] decode(String data) {
		return new Base32().decode(data);
	}
}
