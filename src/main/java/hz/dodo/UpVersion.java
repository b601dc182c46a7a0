/*
 * Checks for a newer version in three steps across threads. update starts an RC_GET, and recGetRes
 * parses the answer on that network thread. offer is then posted to the main looper and shows the
 * DDialog. A failed request is only logged.
 */
package hz.dodo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import hz.dodo.controls.DDialog;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Asks the version server for this package's newest version; the answer is its versionCode on
 * the first line and its download address on the second. A newer one is offered in a dialog
 * whose 更新 opens that address.
 */
public class UpVersion implements RC_GET.NetGetCallBack {
	/**
	 * Taken from the system property dodo.version.url when it is set.
	 */
	static final String url_version = System.getProperty("dodo.version.url", "http://version-host.example/version");
	private final Context ctx;
	private final int fw, fh;

	public UpVersion(Context ctx, int fw, int fh) {
		this.ctx = ctx;
		this.fw = fw;
		this.fh = fh;
	}

	/** Checks at url, or at the version server when url is null. */
	public void update(String url) {
		new RC_GET(this, (url == null ? url_version : url) + "?pkg=" + ctx.getPackageName(), "version", null);
	}

	public void recGetRes(InputStream res, int len, String code, String tag) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(res, "UTF-8"));
			// A missing first line throws here, and the catch logs it like any other bad answer.
			int newest = Integer.parseInt(br.readLine().trim());
			final String address = br.readLine();
			int installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
			// For example, newest 12 against installed 11 offers the update; 11 or lower does
			// nothing.
			if (newest > installed && address != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						offer(address.trim());
					}
				});
			}
		} catch (Exception e) {
			Logger.e("UpVersion", e.toString());
		}
	}

	public void recGetErr(String respCode, String code, String tag) {
		Logger.w("UpVersion: " + respCode);
	}

	private void offer(final String address) {
		DDialog dd = new DDialog(ctx, fw, fh);
		dd.setTitle("发现新版本");
		dd.setContent("是否更新到最新版本");
		dd.setBtn("取消", "更新");
		dd.show(new DDialog.Callback() {
			public void onClick(int position, String tag) {
				// Position 1 is 更新; 取消 and Back do nothing. The new-task flag lets ctx be a
				// context that is not an activity.
				if (position == 1) {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		}, null);
	}
}
