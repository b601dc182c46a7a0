/*
 * Formats times in the default time zone and wraps text to a pixel width.
 */
package hz.dodo;

import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StrUtil {

	/** The day of ms, as yyyy-MM-dd. */
	public static String formatTime1(long ms) {
		// Locale.US keeps the digits ASCII whatever the device language.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
	}

	/** Date and time of ms, for log lines. */
	public static String formatTime2(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ms));
	}

	/** The text broken into lines that fit width with paint's text size. */
	public static String[] getDesArray(String text, int width, Paint paint) {
		List<String> lines = new ArrayList<String>();
		if (text != null && width > 0) {
			// Only the whole text is trimmed, so a later line may start with a space.
			String rest = text.trim();
			while (rest.length() > 0) {
				// breakText gives 0 when not even one character fits; at least one character is
				// taken so the loop always ends.
				int n = Math.max(1, paint.breakText(rest, true, width, null));
				lines.add(rest.substring(0, n));
				rest = rest.substring(n);
			}
		}
		return lines.toArray(new String[0]);
	}
}
