/*
 * Stand-in for the billing client library, which cannot be had: the decimal field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.DecimalField;

public class FldCreditLimit extends DecimalField {
	private static final FldCreditLimit INST = new FldCreditLimit();

	public static FldCreditLimit getInst() {
		return INST;
	}
}
