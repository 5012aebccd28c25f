/*
 * Stand-in for the billing client library, which cannot be had: the poid field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.PoidField;

public class FldDealObj extends PoidField {
	private static final FldDealObj INST = new FldDealObj();

	public static FldDealObj getInst() {
		return INST;
	}
}
