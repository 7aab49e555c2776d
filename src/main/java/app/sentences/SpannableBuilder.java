/*
 * Implements Android's Spannable by keeping text in a StringBuilder and spans in an identity map
 * from each span object to its start, end and flags. Callers append text, set spans on ranges, and
 * query spans by type and position. Span positions are stored exactly as given and never shift
 * when text is appended or replaced. A set of every class ever used as a span lets type queries
 * return an empty array early when no stored class could match.
 */
package app.sentences;

import android.text.Spannable;
import android.text.Spanned;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SpannableBuilder implements Spannable, Appendable {
	/**
	 * Keyed by identity, not equals: the get and remove methods need the exact object that was
	 * set, and two equal but distinct spans can coexist.
	 */
	private final Map<Object, SpanInfo> spanInfos;
	private final StringBuilder textBuffer;
	/**
	 * Only grows, because removeSpan, removeSpansByType and clear leave it as is. A class found
	 * here does not prove that a matching span remains, so callers still scan spanInfos.
	 */
	private final Set<Class<?>> spanClasses;

	public SpannableBuilder() {
		this.spanInfos = new IdentityHashMap<>();
		this.textBuffer = new StringBuilder();
		this.spanClasses = new HashSet<>();
	}

	public SpannableBuilder(String text) {
		this();
		this.textBuffer.append(text);
	}

	public SpannableBuilder(CharSequence text) {
		this();
		this.textBuffer.append(text);
	}

	/**
	 * Tests the span object itself, so instances of subclasses of type match too.
	 */
	private static boolean matchesSpanClass(Class type, SpanInfo spanInfo) {
		return type.isInstance(SpanInfo.getSpan(spanInfo));
	}

	/**
	 * A span overlapping the query range counts; one only touching it counts when the span or the
	 * range is empty, as in Android's SpannableStringBuilder.
	 */
	private static boolean overlaps(SpanInfo info, int queryStart, int queryEnd) {
		int start = SpanInfo.getStart(info), end = SpanInfo.getEnd(info);
		// Example: a span 2..5 against query 5..8 passes the first two tests but fails the last
		// clause, because 5 > 5 is false, so it is excluded. An empty span 5..5 is included
		// through start == end.
		return start <= queryEnd && end >= queryStart
			&& (start == end || queryStart == queryEnd || (start < queryEnd && end > queryStart));
	}

	/**
	 * True when some stored span class is type or a subtype of it. Used as a cheap check before
	 * scanning every span.
	 */
	private boolean hasSpanClass(Class<?> type) {
		for (Class<?> spanClass : this.spanClasses) {
			if (type.isAssignableFrom(spanClass)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Appendable append(char character) {
		this.textBuffer.append(character);
		return this;
	}

	@Override
	public Appendable append(CharSequence csq) {
		// A null sequence is skipped; StringBuilder alone would append the text "null".
		if (csq != null) {
			this.textBuffer.append(csq);
		}
		return this;
	}

	/**
	 * Spans overlapping the range are clipped to it and copied at their positions relative to start
	 * plus the current length. currentLength is read before the text is appended.
	 */
	@Override
	public Appendable append(CharSequence csq, int start, int end) {
		if (csq != null) {
			if (csq instanceof Spanned) {
				Spanned spanned = (Spanned) csq;

				// Copy spans from appended CharSequence
				Object[] spans = spanned.getSpans(start, end, Object.class);
				int currentLength = this.textBuffer.length();
				// Example: with buffer length 10, appending range 3..8 of a text whose span covers
				// 1..5 stores that span at 10..12.
				for (Object span : spans) {
					int spanStart = spanned.getSpanStart(span);
					int spanEnd = spanned.getSpanEnd(span);
					int flags = spanned.getSpanFlags(span);

					// Clip to the range and adjust span positions relative to the current end of the buffer
					this.setSpan(span, Math.max(spanStart, start) - start + currentLength,
						Math.min(spanEnd, end) - start + currentLength, flags);
				}
			}

			// Append the text
			this.textBuffer.append(csq.subSequence(start, end));
		}
		return this;
	}

	/**
	 * Ignores positions and returns every stored span that is an instance of type. The array is
	 * created with type's runtime class. Order follows the identity map's iteration, which is
	 * unspecified.
	 */
	public <T> T[] getSpansByType(Class<T> type) {
		List<T> spansOfType = new LinkedList<>();

		if (type == Object.class) {
			// Object.class matches every span, so all keys are taken without an instance test.
			spansOfType.addAll((Collection<? extends T>) this.spanInfos.keySet());
		} else {
			// Lookup is by assignable class: a supertype or interface matches any set subclass.
			if (!this.hasSpanClass(type)) {
				// Returns an empty typed array, never null.
				return (T[]) Array.newInstance(type, 0);
			}

			// Gather matching spans by type
			for (SpanInfo spanInfo : this.spanInfos.values()) {
				if (type.isInstance(SpanInfo.getSpan(spanInfo))) {
					spansOfType.add((T) SpanInfo.getSpan(spanInfo));
				}
			}
		}

		T[] spansArray = (T[]) Array.newInstance(type, spansOfType.size());
		return spansOfType.toArray(spansArray);
	}

	public boolean isEmpty() {
		return this.textBuffer.length() == 0;
	}

	@Override
	public char charAt(int index) {
		return this.textBuffer.charAt(index);
	}

	/**
	 * Leaves spanClasses filled, so later type queries may still scan an empty map.
	 */
	public void clear() {
		this.spanInfos.clear();
		this.textBuffer.setLength(0);
	}

	/**
	 * Removing through the values view also removes the map entries. Object.class drops everything
	 * without a per-span test.
	 */
	public <T> void removeSpansByType(Class<T> type) {
		if (type == Object.class) {
			this.spanInfos.clear();
		} else {
			this.spanInfos.values()
				.removeIf((SpanInfo spanInfo) -> matchesSpanClass(type, spanInfo));
		}
	}

	// Only replaces when the new text has the same length as the replaced range
	public Appendable replaceText(int start, int end, String removed) {
		if (removed != null && removed.length() == end - start) {
			// The length is unchanged, so stored span offsets still point at the same characters.
			this.textBuffer.replace(start, end, removed);
		}
		return this;
	}

	public String substring(int start, int end) {
		return this.textBuffer.substring(start, end);
	}

	public void getChars(int start, int end, char[] dest, int destoff) {
		this.textBuffer.getChars(start, end, dest, destoff);
	}

	@Override
	public int getSpanEnd(Object tag) {
		// An unknown span gives -1 here and in getSpanStart, and getSpanFlags gives 0 for it.
		SpanInfo spanInfo = spanInfos.get(tag);
		return spanInfo == null ? -1 : SpanInfo.getEnd(spanInfo);
	}

	@Override
	public int getSpanFlags(Object tag) {
		SpanInfo spanInfo = spanInfos.get(tag);
		return spanInfo == null ? 0 : SpanInfo.getFlags(spanInfo);
	}

	@Override
	public int getSpanStart(Object tag) {
		SpanInfo spanInfo = spanInfos.get(tag);
		return spanInfo == null ? -1 : SpanInfo.getStart(spanInfo);
	}

	@Override
	public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> type) {
		// Shortcut: a query from 0 or before up to at least length minus one returns every span of
		// the type without the overlap test. Example: for length 10, query 0..9 takes this path.
		if (queryStart <= 0 && queryEnd >= this.textBuffer.length() - 1) {
			return this.getSpansByType(type);
		}

		List<T> spansOfType = new LinkedList<>();

		// Every span qualifies as an Object, so only the overlap test applies.
		if (type == Object.class) {
			for (SpanInfo info : this.spanInfos.values()) {
				if (overlaps(info, queryStart, queryEnd)) {
					spansOfType.add((T) SpanInfo.getSpan(info));
				}
			}
		} else {
			if (!this.hasSpanClass(type)) {
				return (T[]) Array.newInstance(type, 0);
			}

			for (SpanInfo spanInfo : this.spanInfos.values()) {
				if (overlaps(spanInfo, queryStart, queryEnd) && type.isInstance(SpanInfo.getSpan(spanInfo))) {
					spansOfType.add((T) SpanInfo.getSpan(spanInfo));
				}
			}
		}

		T[] spansArray = (T[]) Array.newInstance(type, spansOfType.size());
		return spansOfType.toArray(spansArray);
	}

	@Override
	public int length() {
		return this.textBuffer.length();
	}

	@Override
	public int nextSpanTransition(int start, int limit, Class type) {
		int next = limit;
		for (SpanInfo spanInfo : this.spanInfos.values()) {
			if (!(type.isInstance(SpanInfo.getSpan(spanInfo)))) {
				continue;
			}

			if (SpanInfo.getStart(spanInfo) > start && SpanInfo.getStart(spanInfo) < next) {
				next = SpanInfo.getStart(spanInfo);
			}


			if (SpanInfo.getEnd(spanInfo) > start && SpanInfo.getEnd(spanInfo) < next) {
				next = SpanInfo.getEnd(spanInfo);
			}
		}

		return next;
	}

	@Override
	public void removeSpan(Object tag) {
		this.spanInfos.remove(tag);
	}

	@Override
	public void setSpan(Object tag, int start, int end, int flags) {
		SpanInfo spanInfo = new SpanInfo(tag, start, end, flags);
		this.spanInfos.put(tag, spanInfo);

		// Records the runtime class for the type pre-checks in getSpans and getSpansByType.
		this.spanClasses.add(tag.getClass());
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		SpannableBuilder sub = new SpannableBuilder(this.textBuffer.subSequence(start, end));

		for (SpanInfo spanInfo : this.spanInfos.values()) {
			if (SpanInfo.getStart(spanInfo) >= start && SpanInfo.getEnd(spanInfo) <= end) {
				sub.setSpan(SpanInfo.getSpan(spanInfo), SpanInfo.getStart(spanInfo) - start,
					SpanInfo.getEnd(spanInfo) - start, SpanInfo.getFlags(spanInfo));
			}
		}

		return sub;
	}

	@Override
	public String toString() {
		return this.textBuffer.toString();
	}

	/**
	 * Immutable record of one span's object, range and flags, read through static accessors.
	 */
	private static class SpanInfo {
		private final Object span;
		private final int start;
		private final int end;
		private final int flags;

		public SpanInfo(Object span, int start, int end, int flags) {
			this.span = span;
			this.start = start;
			this.end = end;
			this.flags = flags;
		}

		static int getEnd(SpanInfo spanInfo) {
			return spanInfo.end;
		}

		static int getFlags(SpanInfo spanInfo) {
			return spanInfo.flags;
		}

		static Object getSpan(SpanInfo spanInfo) {
			return spanInfo.span;
		}

		static int getStart(SpanInfo spanInfo) {
			return spanInfo.start;
		}
	}
}
