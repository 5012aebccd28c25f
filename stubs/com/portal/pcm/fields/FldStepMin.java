/*
 * Stand-in for the billing client library, which cannot be had: the decimal field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.DecimalField;

public class FldStepMin extends DecimalField {
	private static final FldStepMin INST = new FldStepMin();

	public static FldStepMin getInst() {
		return INST;
	}
}
