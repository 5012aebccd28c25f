/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldRolloverCount extends IntField {
	private static final FldRolloverCount INST = new FldRolloverCount();

	public static FldRolloverCount getInst() {
		return INST;
	}
}
