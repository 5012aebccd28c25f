/*
 * Stand-in for the billing client library, which cannot be had: the poid field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.PoidField;

public class FldPoid extends PoidField {
	private static final FldPoid INST = new FldPoid();

	public static FldPoid getInst() {
		return INST;
	}
}
