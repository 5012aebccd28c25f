/*
 * Stand-in for the billing client library, which cannot be had: a field whose values are
 * Date objects.
 */
package com.portal.pcm;

public abstract class TStampField extends Field<java.util.Date> {
	protected TStampField() {
		super(TYPE_TSTAMP);
	}
}
