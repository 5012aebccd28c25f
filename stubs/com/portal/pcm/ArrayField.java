/*
 * Stand-in for the billing client library, which cannot be had: a field whose values are
 * SparseArray objects.
 */
package com.portal.pcm;

public abstract class ArrayField extends Field<SparseArray> {
	protected ArrayField() {
		super(TYPE_ARRAY);
	}
}
