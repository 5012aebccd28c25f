/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldConsumptionRule extends IntField {
	private static final FldConsumptionRule INST = new FldConsumptionRule();

	public static FldConsumptionRule getInst() {
		return INST;
	}
}
