/*
 * Stand-in for the billing client library, which cannot be had: the poid field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.PoidField;

public class FldProductObj extends PoidField {
	private static final FldProductObj INST = new FldProductObj();

	public static FldProductObj getInst() {
		return INST;
	}
}
