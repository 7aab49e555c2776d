package app.rtf.parse;

import java.util.Hashtable;

/**
 * The meaning of one RTF control word. apply runs when the parser meets the word (true keeps it out
 * of the items), build runs when a group that starts with the word closes (true consumes the
 * group), emit stores the word's value in a font or style entry. Unknown words are GenericWords.
 */
public abstract class Keyword {
	private final String name;

	Keyword(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean apply(ControlWord control, RtfParser parser) {
		return false;
	}

	public boolean build(Group group, RtfParser parser) {
		return false;
	}

	public boolean emit(ControlWord control, TableEntry entry) {
		return false;
	}

	private static final Hashtable<String, Keyword> words = new Hashtable<String, Keyword>();

	private static void add(Keyword word) {
		words.put(word.getName(), word);
	}

	/** A property word stored under another key, e.g. "qc" as align = "center". */
	private static void property(String word, String key, Object value) {
		add(new PropertyWord(word, value) {
			@Override
			String propertyName() {
				return key;
			}
		});
	}

	/** A control symbol that stands for literal text, e.g. "\{". */
	private static void symbol(String word, String text) {
		add(new Keyword(word) {
			@Override
			public boolean apply(ControlWord control, RtfParser parser) {
				parser.appendText(text);
				return true;
			}
		});
	}

	static {
		add(new Keyword("'") {
			@Override
			public boolean apply(ControlWord control, RtfParser parser) {
				parser.readHexChar();
				return true;
			}
		});
		add(new CharSymbol("u"));
		add(new ColorTable("colortbl"));
		add(new FontWord("f"));
		add(new TableWord("fonttbl", true));
		add(new TableWord("stylesheet", false));
		add(new CharsetWord("ansicpg", null));
		add(new CharsetWord("ansi", "Cp1252"));
		add(new CharsetWord("mac", "MacRoman"));
		add(new CharsetWord("pc", "Cp437"));
		add(new CharsetWord("pca", "Cp850"));
		add(new GenericWord("red"));
		add(new GenericWord("green"));
		add(new GenericWord("blue"));
		symbol("\\", "\\");
		symbol("{", "{");
		symbol("}", "}");
		symbol("~", "\u00a0");
		String[] families = { "froman", "fswiss", "fmodern", "fscript", "fdecor", "ftech" };
		for (int i = 0; i < families.length; i++)
			property(families[i], "family", Integer.valueOf(i));
		property("fnil", "family", Integer.valueOf(-1));
		property("ql", "align", "left");
		property("qr", "align", "right");
		property("qc", "align", "center");
		property("qj", "align", "justify");
		String[] toggles = { "b", "i", "ul", "strike", "caps", "scaps", "outl", "shad", "v" };
		for (String word : toggles)
			add(new PropertyWord(word, Integer.valueOf(1)));
		String[] values = { "s", "cs", "ds", "ts", "fs", "cf", "cb", "highlight", "fcharset", "li", "ri", "fi", "sb", "sa", "sl",
				"sbasedon", "snext", "outlinelevel", "up", "dn" };
		for (String word : values)
			add(new PropertyWord(word));
	}

	/** Never null: a word missing from the table gets a GenericWord. */
	public static Keyword of(String word) {
		Keyword keyword = words.get(word);
		return keyword != null ? keyword : new GenericWord(word);
	}

	/**
	 * \fonttbl and \stylesheet: each entry (a subgroup, or a run ended by ';') becomes a TableEntry
	 * holding its emitted properties plus "name"; fonts also get a CharFormat. Ignorable subgroups
	 * are left out (\*\panose...) unless they start with a property (\*\cs10...).
	 */
	static final class TableWord extends Keyword {
		private final boolean fonts;

		TableWord(String word, boolean fonts) {
			super(word);
			this.fonts = fonts;
		}

		@Override
		public boolean build(Group group, RtfParser parser) {
			TableEntry last = collect(group.items, 1, new TableEntry(), new StringBuilder(), parser);
			if (last.size() > 0) store(last, "", parser);
			return true;
		}

		private TableEntry collect(Object[] items, int from, TableEntry entry, StringBuilder name, RtfParser parser) {
			for (int i = from; i < items.length; i++) {
				Object item = items[i];
				if (item instanceof Group) {
					Group g = (Group) item;
					ControlWord c = g.getControl();
					if (c == null || !c.isIgnorable() || c.getKeyword() instanceof PropertyWord) entry = collect(g.items, 0, entry, name, parser);
				} else if (item instanceof ControlWord) {
					ControlWord c = (ControlWord) item;
					c.getKeyword().emit(c, entry);
				} else {
					String text = item.toString();
					int semi = text.indexOf(';');
					name.append(semi < 0 ? text : text.substring(0, semi));
					if (semi >= 0) {
						store(entry, name.toString().trim(), parser);
						entry = new TableEntry();
						name.setLength(0);
					}
				}
			}
			return entry;
		}

		private void store(TableEntry entry, String name, RtfParser parser) {
			entry.put("name", name);
			if (fonts) {
				int id = entry.getInt("f", 0);
				CharFormat format = new CharFormat();
				format.family = entry.getInt("family", -1);
				format.fontName = name;
				format.charsetName = CharsetWord.charsetNameOf(entry.getInt("fcharset", 0));
				parser.putFont(id, entry);
				parser.putCharFormat(id, format);
			} else {
				String[] keys = { "s", "cs", "ds", "ts" };
				int id = 0;
				for (String key : keys)
					if (entry.get(key) != null) {
						id = entry.getInt(key, 0);
						break;
					}
				parser.putStyle(id, entry);
			}
		}
	}
}
