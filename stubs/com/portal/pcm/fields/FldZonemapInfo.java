/*
 * Stand-in for the billing client library, which cannot be had: the substruct field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.SubStructField;

public class FldZonemapInfo extends SubStructField {
	private static final FldZonemapInfo INST = new FldZonemapInfo();

	public static FldZonemapInfo getInst() {
		return INST;
	}
}
