/*
 * Stand-in for the billing client library, which cannot be had: the buf field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.BufField;

public class FldSelector extends BufField {
	private static final FldSelector INST = new FldSelector();

	public static FldSelector getInst() {
		return INST;
	}
}
