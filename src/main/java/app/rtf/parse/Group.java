package app.rtf.parse;

/**
 * One {...} group of an RTF file: its items are ControlWords, text Strings and nested Groups, in
 * file order.
 */
public class Group {
	public final Object[] items;

	Group(Object[] items) {
		this.items = items;
	}

	/** The first item when it is a control word (the group's destination), else null. */
	public ControlWord getControl() {
		return items.length > 0 && items[0] instanceof ControlWord ? (ControlWord) items[0] : null;
	}
}
