/*
 * Stand-in for the billing client library, which cannot be had: the substruct field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.SubStructField;

public class FldEvent extends SubStructField {
	private static final FldEvent INST = new FldEvent();

	public static FldEvent getInst() {
		return INST;
	}
}
