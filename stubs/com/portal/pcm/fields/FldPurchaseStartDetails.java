/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldPurchaseStartDetails extends IntField {
	private static final FldPurchaseStartDetails INST = new FldPurchaseStartDetails();

	public static FldPurchaseStartDetails getInst() {
		return INST;
	}
}
