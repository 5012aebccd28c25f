/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldIncrUnit extends IntField {
	private static final FldIncrUnit INST = new FldIncrUnit();

	public static FldIncrUnit getInst() {
		return INST;
	}
}
