/*
 * Stand-in for the billing client library, which cannot be had: the decimal field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.DecimalField;

public class FldCreditFloor extends DecimalField {
	private static final FldCreditFloor INST = new FldCreditFloor();

	public static FldCreditFloor getInst() {
		return INST;
	}
}
