/*
 * Stand-in for the billing client library, which cannot be had: the tstamp field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.TStampField;

public class FldModT extends TStampField {
	private static final FldModT INST = new FldModT();

	public static FldModT getInst() {
		return INST;
	}
}
