/*
 * Stand-in for the billing client library, which cannot be had: the array field singleton
 * that the text form names by its class name.
 */
package com.portal.pcm.fields;

import com.portal.pcm.ArrayField;

public class FldProdProvisioningTags extends ArrayField {
	private static final FldProdProvisioningTags INST = new FldProdProvisioningTags();

	public static FldProdProvisioningTags getInst() {
		return INST;
	}
}
