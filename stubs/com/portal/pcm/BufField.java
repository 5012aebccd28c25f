/*
 * Stand-in for the billing client library, which cannot be had: a field whose values are
 * ByteBuffer objects.
 */
package com.portal.pcm;

public abstract class BufField extends Field<ByteBuffer> {
	protected BufField() {
		super(TYPE_BUF);
	}
}
