package al.tsbs.qg.t;

import android.content.Context;

/**
 * Stand-in for a third-party SDK (an ad or statistics service) that cannot be had here. Main
 * starts it with d.d(this); this one does nothing.
 */
public class d {
	public static void d(Context ctx) {
	}
}
