/*
 * Stand-in for the billing client library, which cannot be had: the poid field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.PoidField;

public class FldToObj extends PoidField {
	private static final FldToObj INST = new FldToObj();

	public static FldToObj getInst() {
		return INST;
	}
}
