/*
 * Shows toasts through a Handler on the main looper, so callers on any thread can use it.
 */
package hz.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Toasts from any thread: they are shown on the main looper. */
public class TstUtil {
	private final Context ctx;
	private final int duration;

	public TstUtil(Context ctx, int duration) {
		this.ctx = ctx;
		// duration is passed to Toast as given, such as Toast.LENGTH_SHORT.
		this.duration = duration;
	}

	public void showTst(final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(ctx, text, duration).show();
			}
		});
	}
}
