/*
 * Removes accent marks from text by Unicode decomposition.
 */
package uk.co.braratra.android.library.util;

import java.text.Normalizer;

/**
 * Character helpers for searchable database columns.
 */
public class SDICharacterUtil {

	/**
	 * Returns text without its diacritics, e.g. "Beyoncé" gives "Beyonce".
	 */
	public static String stripDiacritics(String text) {
		// NFD splits an accented letter into its base letter and combining marks, and the regex
		// then deletes the marks, so "ñ" keeps only "n". Characters with no decomposition, such as
		// "ø", are left as they are.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
