/*
 * Stand-in for the billing client library, which cannot be had: a field whose values are
 * Poid objects.
 */
package com.portal.pcm;

public abstract class PoidField extends Field<Poid> {
	protected PoidField() {
		super(TYPE_POID);
	}
}
