/*
 * Stand-in for the billing client library, which cannot be had: the str field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.StrField;

public class FldResourceName extends StrField {
	private static final FldResourceName INST = new FldResourceName();

	public static FldResourceName getInst() {
		return INST;
	}
}
