package app.rtf.parse;

import java.util.Hashtable;

/**
 * The properties of one font or style table entry, by key ("name", "f", "b", "fs", "align"...).
 */
public class TableEntry {
	private final Hashtable<String, Object> values = new Hashtable<String, Object>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}

	int getInt(String key, int otherwise) {
		Object value = values.get(key);
		return value instanceof Integer ? ((Integer) value).intValue() : otherwise;
	}

	public int size() {
		return values.size();
	}
}
