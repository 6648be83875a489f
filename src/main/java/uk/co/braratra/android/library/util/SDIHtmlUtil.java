/*
 * Turns HTML-escaped server text into plain text.
 */
package uk.co.braratra.android.library.util;

import android.text.Html;

/**
 * Decodes the HTML entities that server texts carry (e.g. "&amp;amp;" in titles and names).
 */
public class SDIHtmlUtil {

	/**
	 * Returns text with its HTML entities decoded, or null for null.
	 */
	public static String unescapeHtml4(String text) {
		if (text == null) {
			return null;
		}
		// fromHtml also parses tags, so markup is dropped as well: "a &amp; <b>b</b>" gives "a &
		// b".
		return Html.fromHtml(text).toString();
	}
}
