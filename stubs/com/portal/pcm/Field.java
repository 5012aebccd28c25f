/*
 * Stand-in for the billing client library, which cannot be had: the base of every field
 * singleton under com.portal.pcm.fields. Written from the callers in this project.
 */
package com.portal.pcm;

public abstract class Field<T> {
	/** Type ids; the callers rely only on 10 meaning an array field. */
	public static final int TYPE_INT = 1;
	public static final int TYPE_STR = 2;
	public static final int TYPE_POID = 3;
	public static final int TYPE_DECIMAL = 4;
	public static final int TYPE_TSTAMP = 5;
	public static final int TYPE_BUF = 6;
	public static final int TYPE_ARRAY = 10;
	public static final int TYPE_SUBSTRUCT = 11;

	private static final String[] TYPE_NAMES = {"", "INT", "STR", "POID", "DECIMAL", "TSTAMP",
		"BUF", "", "", "", "ARRAY", "SUBSTRUCT"};

	private final int typeID;

	protected Field(int typeID) {
		this.typeID = typeID;
	}

	public int getTypeID() {
		return typeID;
	}

	/** The field's name as the text form writes it: FldResourceId is PIN_FLD_RESOURCE_ID. */
	public String getName() {
		String cls = getClass().getSimpleName().substring(3);
		return "PIN_FLD" + cls.replaceAll("([A-Z])", "_$1").toUpperCase();
	}

	String getTypeName() {
		return TYPE_NAMES[typeID];
	}

	static int typeFromName(String name) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].length() > 0 && TYPE_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The field singleton for a name such as PIN_FLD_NAME, or null when there is none. */
	public static Field fromPINName(String name) {
		if (name == null || !name.startsWith("PIN_FLD_")) {
			return null;
		}
		StringBuilder cls = new StringBuilder("com.portal.pcm.fields.Fld");
		for (String word : name.substring(8).split("_")) {
			if (word.length() > 0) {
				cls.append(word.charAt(0)).append(word.substring(1).toLowerCase());
			}
		}
		try {
			return (Field) Class.forName(cls.toString()).getMethod("getInst").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	public String toString() {
		return getName();
	}
}
