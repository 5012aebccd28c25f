/*
 * Stand-in for the billing client library, which cannot be had: the substruct field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.SubStructField;

public class FldPlanListCode extends SubStructField {
	private static final FldPlanListCode INST = new FldPlanListCode();

	public static FldPlanListCode getInst() {
		return INST;
	}
}
