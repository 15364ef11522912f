/*
 * Cleans HTML text for display. It first strips fixed empty-paragraph markup by literal string
 * replacement, then converts the rest with Android's HTML parser and trims trailing whitespace
 * from the styled result. It also fills an HTML template asset with the theme's secondary color
 * and given text.
 */
package com.valrorio.appviewer.utils;

import android.content.Context;
import android.text.Spanned;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Html {

	private static final WhitelabelLogger LOG = WhitelabelLogger.forTag("Html");

	public static final String P_NBSP = "<p>&nbsp;</p>";
	/**
	 * In Java this string holds a literal backslash before the slash, so only text containing that
	 * escaped form is matched.
	 */
	public static final String P_BR = "<p><br><\\/p>";

	public static class Builder {
		private List<String> tags = new ArrayList<>();

		public Builder addTag(String tag) {
			tags.add(tag);
			return this;
		}

		public List<String> getList() {
			return tags;
		}
	}

	/**
	 * Plain substring removal in list order, not parsing; null or empty input returns an empty
	 * string.
	 */
	public static String removeTags(List<String> tags, String input) {
		String current = input;
		if (com.valrorio.meridian.internal.util.Strings.isNullOrEmpty(input)) {
			return "";
		}

		for (String tag: tags) {
			current = current.replace(tag, "");
		}
		return current;
	}

	public static String removeAllTags(String input) {
		if (com.valrorio.meridian.internal.util.Strings.isNullOrEmpty(input)) {
			return "";
		}

		// Strips only the two paragraph constants defined above.
		return removeTags(new Html.Builder().addTag(Html.P_NBSP).addTag(Html.P_BR).getList(), input);
	}

	public static CharSequence fromHtml(String source) {
		// The fixed markup is removed before parsing, because after fromHtml it would no longer
		// appear as tags.
		Spanned html = android.text.Html.fromHtml(removeAllTags(source));
		return trimTrailingWhitespace(html);
	}

	/**
	 * Example: "ab \n" has length 4, and the loop steps i past indexes 3 and 2, stopping at 1
	 * ('b'), so subSequence(0, 2) gives "ab". An all-whitespace input leaves i at -1 and gives an
	 * empty sequence.
	 */
	public static CharSequence trimTrailingWhitespace(CharSequence source) {

		if(source == null) {
			return "";
		}

		int i = source.length();

		// loop back to the first non-whitespace character
		while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
		}

		return source.subSequence(0, i+1);
	}

	public static String getFromFile(Context context, String text) {
        String html;
        try {
            InputStream is = context.getAssets().open("text_template.html");
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

			html = new String(buffer);
            html = html.replace("$color", MeridianApplication.getCurrentApp().getAppTheme().getSecondaryColorString());
            html = html.replace("$text", text);
        } catch (Throwable t) {
            LOG.e("Error trying to open asset", t);
            html = null;
        }
        return html;
    }

}
