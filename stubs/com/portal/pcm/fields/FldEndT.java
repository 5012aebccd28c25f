/*
 * Stand-in for the billing client library, which cannot be had: the tstamp field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.TStampField;

public class FldEndT extends TStampField {
	private static final FldEndT INST = new FldEndT();

	public static FldEndT getInst() {
		return INST;
	}
}
