/*
 * Stand-in for the billing client library, which cannot be had: the int field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.IntField;

public class FldRolloverUom extends IntField {
	private static final FldRolloverUom INST = new FldRolloverUom();

	public static FldRolloverUom getInst() {
		return INST;
	}
}
