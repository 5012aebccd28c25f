/*
 * Stand-in for the billing client library, which cannot be had: a field whose values are
 * Integer objects.
 */
package com.portal.pcm;

public abstract class IntField extends Field<Integer> {
	protected IntField() {
		super(TYPE_INT);
	}
}
