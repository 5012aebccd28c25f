/*
 * Stand-in for the billing client library, which cannot be had: a field whose values are
 * BigDecimal objects.
 */
package com.portal.pcm;

public abstract class DecimalField extends Field<java.math.BigDecimal> {
	protected DecimalField() {
		super(TYPE_DECIMAL);
	}
}
