/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldOperator extends IntField {
	private static final FldOperator INST = new FldOperator();

	public static FldOperator getInst() {
		return INST;
	}
}
