/*
 * Returns the external storage root only while storage is mounted for reading and writing.
 */
package hz.dodo;

import android.content.Context;
import android.os.Environment;

public class SDCard {
	/** The external storage path while it is mounted, else null. */
	public static String getSDCardRootPath(Context ctx) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}
}
