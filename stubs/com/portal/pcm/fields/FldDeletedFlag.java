/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldDeletedFlag extends IntField {
	private static final FldDeletedFlag INST = new FldDeletedFlag();

	public static FldDeletedFlag getInst() {
		return INST;
	}
}
