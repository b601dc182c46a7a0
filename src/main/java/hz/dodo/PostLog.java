/*
 * Sends one form-encoded POST per call on a new thread, then reports the result on the main
 * looper.
 */
package hz.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a log line (type, info, the package) to the log server on its own thread; the callback,
 * if any, hears on the main looper 0 when the server took it, 1 otherwise.
 */
public class PostLog {
	public interface Callback {
		void rscMsg(int flag, String action);
	}

	/**
	 * The address comes from the system property dodo.log.url when it is set, else from the
	 * built-in default.
	 */
	static final String url_log = System.getProperty("dodo.log.url", "http://log-host.example/log");
	private final Callback cb;
	private final Context ctx;

	public PostLog(Callback cb, Context ctx) {
		this.cb = cb;
		this.ctx = ctx;
	}

	public void post(final int type, final String info, final String action) {
		new Thread("PostLog") {
			public void run() {
				// Any failure, including an answer other than 200, gives 1.
				final int flag = send(type, info) ? 0 : 1;
				if (cb != null) {
					// The callback is posted to the main looper so it can touch views.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							cb.rscMsg(flag, action);
						}
					});
				}
			}
		}.start();
	}

	private boolean send(int type, String info) {
		HttpURLConnection conn = null;
		try {
			// Only info is URL-encoded; type is a number and the package name is used as it
			// stands.
			byte[] body = ("type=" + type + "&pkg=" + ctx.getPackageName() + "&info=" + URLEncoder.encode(info, "UTF-8"))
					.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url_log).openConnection();
			// Uses RC_GET's 10 second timeouts for both connecting and reading.
			conn.setConnectTimeout(RC_GET.TIMEOUT);
			conn.setReadTimeout(RC_GET.TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = conn.getOutputStream()) {
				os.write(body);
			}
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			Logger.e("PostLog", e.toString());
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
