/*
 * Stand-in for the billing client library, which cannot be had: the value of a buffer field.
 */
package com.portal.pcm;

public class ByteBuffer {
	private byte[] bytes = new byte[0];

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public boolean equals(Object o) {
		return o instanceof ByteBuffer && java.util.Arrays.equals(bytes, ((ByteBuffer) o).bytes);
	}

	public int hashCode() {
		return java.util.Arrays.hashCode(bytes);
	}
}
