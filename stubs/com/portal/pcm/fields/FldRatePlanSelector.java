/*
 * Stand-in for the billing client library, which cannot be had: the substruct field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.SubStructField;

public class FldRatePlanSelector extends SubStructField {
	private static final FldRatePlanSelector INST = new FldRatePlanSelector();

	public static FldRatePlanSelector getInst() {
		return INST;
	}
}
