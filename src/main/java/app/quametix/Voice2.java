/*
 * Holds a voice's id, names, tags and locale data. It derives an ISO language code and display
 * names from the listed locale tag, after optionally replacing that tag through localeOverrides.
 * QuameTixEngine matches getIsoLanguage against its language tag to filter voices.
 */
package app.quametix;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TreeSet;

/**
 * A voice definition with its voice ID.
 */
public class Voice2 {
	/**
	 * A sorted copy of the given tags; getTags returns this set itself.
	 */
	private final TreeSet<String> tags = new TreeSet<>();
	private final String name;
	private final String shortName;
	private final String voiceId;
	private final String languageTag;
	private final String languageName;
	private final String countryName;
	private String isoLanguage;

	public Voice2(final String voiceId, final String name, final String shortName, final Collection<String> tags,
				  final String locale, final HashMap<String, String> localeOverrides) {
		this.voiceId = voiceId;
		this.name = name;
		this.shortName = shortName;
		this.languageTag = locale;
		this.tags.addAll(tags);
		// The override replaces the tag only for parsing the Locale; languageTag keeps the tag the
		// voice was listed with.
		final Locale l = Locale.forLanguageTag(resolveLanguageTag(locale, localeOverrides));
		try {
			// getISO3Language throws MissingResourceException when no three-letter code exists,
			// and the plain language code is used instead.
			isoLanguage = l.getISO3Language();
		} catch (final MissingResourceException e) {
			isoLanguage = l.getLanguage();
		}
		// Display names use the device's default display locale.
		languageName = l.getDisplayLanguage();
		countryName = l.getDisplayCountry();
	}

	/** @return The language tag the voice was listed with. */
	public String getLanguage() {
		return languageTag;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getLanguageName() {
		return languageName;
	}

	public String getVoiceId() {
		return voiceId;
	}

	public String getIsoLanguage() {
		return isoLanguage;
	}

	protected String resolveLanguageTag(String t, HashMap<String, String> mis) {
		// Returns the override for the tag if one exists, otherwise the tag unchanged; the map
		// itself must not be null.
		final String r = mis.get(t);
		if (r != null)
			return r;
		return t;
	}

	public String getName() {
		return name;
	}

	public TreeSet<String> getTags() {
		return tags;
	}

	public boolean hasTag(final String t) {
		return tags.contains(t);
	}
}
