/*
 * Runs one GET per object: the constructor starts the thread, so creating one is the whole call.
 * On 200 the body stream goes to recGetRes and is closed once it returns, so the callback must
 * read it before returning. Any other status, or an exception, goes to recGetErr.
 */
package hz.dodo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** An HTTP GET on its own thread; the callback runs on that thread while the body is open. */
public class RC_GET implements Runnable {
	public interface NetGetCallBack {
		void recGetRes(InputStream res, int len, String code, String tag);

		void recGetErr(String respCode, String code, String tag);
	}

	static final int TIMEOUT = 10000;
	private final NetGetCallBack cb;
	private final String url, code, tag;

	public RC_GET(NetGetCallBack cb, String url, String code, String tag) {
		this.cb = cb;
		this.url = url;
		this.code = code;
		this.tag = tag;
		new Thread(this, "RC_GET").start();
	}

	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {
				try (InputStream is = conn.getInputStream()) {
					// len is the Content-Length header, or -1 when the server sends none.
					cb.recGetRes(is, conn.getContentLength(), code, tag);
				}
			} else {
				cb.recGetErr(String.valueOf(status), code, tag);
			}
		} catch (Exception e) {
			// An exception thrown inside recGetRes also ends up here.
			cb.recGetErr(e.toString(), code, tag);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
