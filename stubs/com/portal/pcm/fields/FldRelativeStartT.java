/*
 * Stand-in for the billing client library, which cannot be had: the tstamp field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.TStampField;

public class FldRelativeStartT extends TStampField {
	private static final FldRelativeStartT INST = new FldRelativeStartT();

	public static FldRelativeStartT getInst() {
		return INST;
	}
}
