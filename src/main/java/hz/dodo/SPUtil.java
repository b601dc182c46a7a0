/*
 * Reads and writes strings in a named private SharedPreferences file.
 */
package hz.dodo;

import android.content.Context;

public class SPUtil {
	public static String getString(Context ctx, String prefsName, String key, String def) {
		return ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void saveString(Context ctx, String prefsName, String key, String value) {
		// commit writes synchronously before returning.
		ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
