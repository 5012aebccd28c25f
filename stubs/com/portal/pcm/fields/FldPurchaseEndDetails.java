/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldPurchaseEndDetails extends IntField {
	private static final FldPurchaseEndDetails INST = new FldPurchaseEndDetails();

	public static FldPurchaseEndDetails getInst() {
		return INST;
	}
}
