/*
 * Keyword whose emit stores one key/value pair in a table entry: the key is the keyword name, the
 * value its parameter as an Integer, or without one a default that is 0 unless given.
 */
package app.rtf.parse;

public class PropertyWord extends Keyword {
	final Object defaultValue;

	public PropertyWord(String n) {
		super(n);
		defaultValue = new Integer(0);
	}

	public PropertyWord(String n, Object defaultValue) {
		super(n);
		this.defaultValue = defaultValue;
	}

	String propertyName() {
		return getName();
	}

	@Override
	public boolean emit(ControlWord control, TableEntry entry) {
		entry.put(propertyName(), propertyValue(control));
		return true;
	}

	Object propertyValue(ControlWord control) {
		Object result;
		// "\b0" gives Integer 0 while a bare "\b" gives the default.
		if (control.hasParam()) result = new Integer(control.getParam());
		else
			result = defaultValue;
		return result;
	}
}
