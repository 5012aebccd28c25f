/*
 * Stand-in for the billing client library, which cannot be had: a list of fields and their
 * values, with the text form that the import writes and the export reads. One field a line:
 * nesting level, field name, type, [element id], value. Arrays and substructs give a line of
 * their own, followed by their fields one level deeper. Strings are quoted; a quote, a
 * backslash, a tab and a line break are escaped, other bytes outside printable ASCII are
 * written as three-digit octal escapes of their UTF-8 bytes.
 */
package com.portal.pcm;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class FList {
	private final LinkedHashMap<Field, Object> fields = new LinkedHashMap<Field, Object>();

	public <T> void set(Field<T> field, T value) {
		fields.put(field, value);
	}

	/** Sets the field with no value, as search results templates ask for it. */
	public void set(Field field) {
		fields.put(field, null);
	}

	public <T> T get(Field<T> field) throws EBufException {
		if (!fields.containsKey(field)) {
			throw new EBufException("field not found: " + field.getName());
		}
		return (T) fields.get(field);
	}

	/** The value of a field of any type. */
	public Object getField(Field field) throws EBufException {
		return get(field);
	}

	public boolean hasField(Field field) {
		return fields.containsKey(field);
	}

	public void setElement(ArrayField field, int id, FList elem) {
		SparseArray array = (SparseArray) fields.get(field);
		if (array == null) {
			array = new SparseArray();
			fields.put(field, array);
		}
		array.add(id, elem);
	}

	/** Copies every field of the other list into this one, replacing fields of the same name. */
	public void append(FList other) throws EBufException {
		if (other == null) {
			throw new EBufException("null flist");
		}
		fields.putAll(other.fields);
	}

	public void removeAllFields() {
		fields.clear();
	}

	int size() {
		return fields.size();
	}

	/** The fields in the order they were set; the stand-in server walks requests with it. */
	java.util.Set<Field> fieldSet() {
		return java.util.Collections.unmodifiableSet(fields.keySet());
	}

	public boolean equals(Object o) {
		return o instanceof FList && fields.equals(((FList) o).fields);
	}

	public int hashCode() {
		return fields.hashCode();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, 0);
		return sb.toString();
	}

	private void write(StringBuilder sb, int level) {
		for (Map.Entry<Field, Object> e : fields.entrySet()) {
			Field f = e.getKey();
			Object v = e.getValue();
			String head = level + " " + indent(level) + f.getName() + " " + f.getTypeName() + " ";
			if (v instanceof SparseArray) {
				SparseArray a = (SparseArray) v;
				for (Enumeration k = a.getKeyEnumerator(); k.hasMoreElements();) {
					int id = ((Integer) k.nextElement()).intValue();
					FList elem = a.elementAt(id);
					sb.append(head).append("[").append(id).append("] ");
					if (elem == null) {
						sb.append("NULL\n");
					} else {
						sb.append("allocated ").append(elem.size()).append(", used ").append(elem.size()).append("\n");
						elem.write(sb, level + 1);
					}
				}
			} else if (v instanceof FList) {
				FList sub = (FList) v;
				sb.append(head).append("[0] allocated ").append(sub.size()).append(", used ").append(sub.size()).append("\n");
				sub.write(sb, level + 1);
			} else {
				sb.append(head).append("[0] ").append(valueText(v)).append("\n");
			}
		}
	}

	private static String indent(int level) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < level; i++) {
			sb.append("    ");
		}
		return sb.toString();
	}

	private static String valueText(Object v) {
		if (v == null) {
			return "NULL";
		}
		if (v instanceof String) {
			return "\"" + escape(((String) v).getBytes(StandardCharsets.UTF_8)) + "\"";
		}
		if (v instanceof ByteBuffer) {
			return "\"" + escape(((ByteBuffer) v).getBytes()) + "\"";
		}
		if (v instanceof Date) {
			return "(" + ((Date) v).getTime() + ")";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	private static String escape(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			int c = b & 0xff;
			if (c == '"' || c == '\\') {
				sb.append('\\').append((char) c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\t') {
				sb.append("\\t");
			} else if (c < 0x20 || c > 0x7e) {
				sb.append('\\').append((char) ('0' + (c >> 6))).append((char) ('0' + (c >> 3 & 7)))
					.append((char) ('0' + (c & 7)));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/** Reads the text form back; lines that are blank are skipped. */
	public static FList createFromString(String text) throws EBufException {
		FList top = new FList();
		FList[] parents = new FList[64];
		parents[0] = top;
		int lineNo = 0;
		for (String line : text.split("\r?\n")) {
			lineNo++;
			if (line.trim().length() == 0) {
				continue;
			}
			try {
				String[] p = line.trim().split("\\s+", 5);
				int level = Integer.parseInt(p[0]);
				Field f = Field.fromPINName(p[1]);
				int type = Field.typeFromName(p[2]);
				if (f == null || f.getTypeID() != type || parents[level] == null) {
					throw new EBufException("line " + lineNo + ": " + line);
				}
				int id = Integer.parseInt(p[3].substring(1, p[3].length() - 1));
				String rest = p.length > 4 ? p[4].trim() : "";
				FList parent = parents[level];
				parents[level + 1] = null;
				if (type == Field.TYPE_ARRAY) {
					FList elem = rest.equals("NULL") ? null : new FList();
					SparseArray a = (SparseArray) parent.fields.get(f);
					if (a == null) {
						a = new SparseArray();
						parent.fields.put(f, a);
					}
					a.add(id, elem);
					parents[level + 1] = elem;
				} else if (type == Field.TYPE_SUBSTRUCT) {
					FList sub = new FList();
					parent.fields.put(f, sub);
					parents[level + 1] = sub;
				} else {
					parent.fields.put(f, parseValue(type, rest));
				}
			} catch (RuntimeException e) {
				throw new EBufException("line " + lineNo + ": " + line);
			}
		}
		return top;
	}

	private static Object parseValue(int type, String text) throws EBufException {
		if (text.equals("NULL")) {
			return null;
		}
		switch (type) {
		case Field.TYPE_INT:
			return Integer.valueOf(text);
		case Field.TYPE_DECIMAL:
			return new BigDecimal(text);
		case Field.TYPE_TSTAMP:
			return new Date(Long.parseLong(text.substring(1, text.indexOf(')'))));
		case Field.TYPE_POID:
			return Poid.valueOf(text);
		case Field.TYPE_STR:
			return new String(unescape(text), StandardCharsets.UTF_8);
		default:
			ByteBuffer buf = new ByteBuffer();
			buf.setBytes(unescape(text));
			return buf;
		}
	}

	private static byte[] unescape(String quoted) throws EBufException {
		if (quoted.length() < 2 || quoted.charAt(0) != '"' || quoted.charAt(quoted.length() - 1) != '"') {
			throw new EBufException("bad string: " + quoted);
		}
		byte[] in = quoted.substring(1, quoted.length() - 1).getBytes(StandardCharsets.UTF_8);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < in.length; i++) {
			if (in[i] != '\\' || i + 1 == in.length) {
				out.write(in[i]);
				continue;
			}
			byte c = in[++i];
			if (c == 'n') {
				out.write('\n');
			} else if (c == 't') {
				out.write('\t');
			} else if (c >= '0' && c <= '7' && i + 2 < in.length) {
				out.write((c - '0') * 64 + (in[i + 1] - '0') * 8 + (in[i + 2] - '0'));
				i += 2;
			} else {
				out.write(c);
			}
		}
		return out.toByteArray();
	}
}
