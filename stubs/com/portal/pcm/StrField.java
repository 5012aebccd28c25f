/*
 * Stand-in for the billing client library, which cannot be had: a field whose values are
 * String objects.
 */
package com.portal.pcm;

public abstract class StrField extends Field<String> {
	protected StrField() {
		super(TYPE_STR);
	}
}
