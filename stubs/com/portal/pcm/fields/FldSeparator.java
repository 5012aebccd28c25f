/*
 * Stand-in for the billing client library, which cannot be had: the str field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.StrField;

public class FldSeparator extends StrField {
	private static final FldSeparator INST = new FldSeparator();

	public static FldSeparator getInst() {
		return INST;
	}
}
