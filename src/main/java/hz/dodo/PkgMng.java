/*
 * Reads a meta-data value from a package's manifest by key.
 */
package hz.dodo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PkgMng {
	/** The manifest's meta-data value under key, or null. */
	public static String getApplicationMetaData(Context ctx, String pkg, String key) {
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
			// Values stored as numbers come back through toString; a missing package or key gives
			// null.
			Object v = ai.metaData == null ? null : ai.metaData.get(key);
			return v == null ? null : v.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
