/*
 * Writes log lines under one tag; d and i depend on the debug flag, while w and e always log.
 */
package hz.dodo;

import android.content.Context;
import android.util.Log;

/** The app's log lines, under the package's tag; debug and info only when init asked for them. */
public class Logger {
	private static String tag = "dodo";
	/**
	 * True until init is called, so debug lines show before it.
	 */
	private static boolean debug = true;

	public static void init(Context ctx, boolean isDebug) {
		// After init, the tag is the package name.
		tag = ctx.getPackageName();
		debug = isDebug;
	}

	public static void d(String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	public static void i(String msg) {
		if (debug) {
			Log.i(tag, msg);
		}
	}

	public static void i(String where, String msg) {
		i(where + ": " + msg);
	}

	public static void w(String msg) {
		Log.w(tag, msg);
	}

	public static void e(String msg) {
		Log.e(tag, msg);
	}

	public static void e(String where, String msg) {
		e(where + ": " + msg);
	}
}
