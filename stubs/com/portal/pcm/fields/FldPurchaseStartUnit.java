/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldPurchaseStartUnit extends IntField {
	private static final FldPurchaseStartUnit INST = new FldPurchaseStartUnit();

	public static FldPurchaseStartUnit getInst() {
		return INST;
	}
}
