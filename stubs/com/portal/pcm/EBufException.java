/*
 * Stand-in for the billing client library, which cannot be had: the error that flist
 * operations, connections and opcodes throw.
 */
package com.portal.pcm;

public class EBufException extends Exception {
	public EBufException(String msg) {
		super(msg);
	}
}
