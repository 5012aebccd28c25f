/*
 * Stand-in for the billing client library, which cannot be had: the decimal field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.DecimalField;

public class FldStepMax extends DecimalField {
	private static final FldStepMax INST = new FldStepMax();

	public static FldStepMax getInst() {
		return INST;
	}
}
