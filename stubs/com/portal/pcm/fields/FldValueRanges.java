/*
 * Stand-in for the billing client library, which cannot be had: the array field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.ArrayField;

public class FldValueRanges extends ArrayField {
	private static final FldValueRanges INST = new FldValueRanges();

	public static FldValueRanges getInst() {
		return INST;
	}
}
