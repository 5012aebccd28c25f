/*
 * Stand-in for the billing client library, which cannot be had: an object id made of a
 * database number, an object number and an object type such as /product.
 */
package com.portal.pcm;

public class Poid {
	private final long db;
	private final long id;
	private final String type;

	public Poid(long db, long id, String type) {
		this.db = db;
		this.id = id;
		this.type = type;
	}

	public long getDb() {
		return db;
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	/** The text form: database as four dotted parts, type, id and revision 0. */
	public String toString() {
		return (db >> 48 & 0xffff) + "." + (db >> 32 & 0xffff) + "." + (db >> 16 & 0xffff) + "."
			+ (db & 0xffff) + " " + type + " " + id + " 0";
	}

	/** Reads the text form back; the revision is ignored. */
	public static Poid valueOf(String text) throws EBufException {
		String[] parts = text.trim().split("\\s+");
		String[] dbParts = parts[0].split("\\.");
		if (parts.length < 3 || dbParts.length != 4) {
			throw new EBufException("bad poid: " + text);
		}
		long db = 0;
		for (String p : dbParts) {
			db = (db << 16) | Long.parseLong(p);
		}
		return new Poid(db, Long.parseLong(parts[2]), parts[1]);
	}

	public boolean equals(Object o) {
		if (!(o instanceof Poid)) {
			return false;
		}
		Poid p = (Poid) o;
		return db == p.db && id == p.id && type.equals(p.type);
	}

	public int hashCode() {
		return (int) (db * 31 + id) ^ type.hashCode();
	}
}
