/*
 * Stand-in for the billing client library, which cannot be had: the array field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.ArrayField;

public class FldCandidateRums extends ArrayField {
	private static final FldCandidateRums INST = new FldCandidateRums();

	public static FldCandidateRums getInst() {
		return INST;
	}
}
