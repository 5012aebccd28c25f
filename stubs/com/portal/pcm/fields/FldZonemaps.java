/*
 * Stand-in for the billing client library, which cannot be had: the array field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.ArrayField;

public class FldZonemaps extends ArrayField {
	private static final FldZonemaps INST = new FldZonemaps();

	public static FldZonemaps getInst() {
		return INST;
	}
}
