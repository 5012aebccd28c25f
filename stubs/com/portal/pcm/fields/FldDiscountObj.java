/*
 * Stand-in for the billing client library, which cannot be had: the poid field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.PoidField;

public class FldDiscountObj extends PoidField {
	private static final FldDiscountObj INST = new FldDiscountObj();

	public static FldDiscountObj getInst() {
		return INST;
	}
}
