/*
 * Stand-in for the billing client library, which cannot be had: a field whose values are
 * FList objects.
 */
package com.portal.pcm;

public abstract class SubStructField extends Field<FList> {
	protected SubStructField() {
		super(TYPE_SUBSTRUCT);
	}
}
