/*
 * Stand-in for the billing client library, which cannot be had: the str field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.StrField;

public class FldPasswdClear extends StrField {
	private static final FldPasswdClear INST = new FldPasswdClear();

	public static FldPasswdClear getInst() {
		return INST;
	}
}
