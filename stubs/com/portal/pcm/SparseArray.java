/*
 * Stand-in for the billing client library, which cannot be had: the value of an array field,
 * elements kept by element id in ascending order.
 */
package com.portal.pcm;

import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeMap;

public class SparseArray {
	private final TreeMap<Integer, FList> elems = new TreeMap<Integer, FList>();

	public void add(int id, FList elem) {
		elems.put(id, elem);
	}

	/** Adds after the highest element id. */
	public void add(FList elem) {
		elems.put(elems.isEmpty() ? 0 : elems.lastKey() + 1, elem);
	}

	public FList elementAt(int id) {
		return elems.get(id);
	}

	public Enumeration getKeyEnumerator() {
		return Collections.enumeration(elems.keySet());
	}

	public Enumeration getValueEnumerator() {
		return Collections.enumeration(elems.values());
	}

	public Enumeration elements() {
		return getValueEnumerator();
	}

	public int getSize() {
		return elems.size();
	}

	public int size() {
		return elems.size();
	}

	public boolean equals(Object o) {
		return o instanceof SparseArray && elems.equals(((SparseArray) o).elems);
	}

	public int hashCode() {
		return elems.hashCode();
	}
}
