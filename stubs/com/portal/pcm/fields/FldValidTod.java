/*
 * Stand-in for the billing client library, which cannot be had: the array field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.ArrayField;

public class FldValidTod extends ArrayField {
	private static final FldValidTod INST = new FldValidTod();

	public static FldValidTod getInst() {
		return INST;
	}
}
