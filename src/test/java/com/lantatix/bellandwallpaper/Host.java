/*
 * Stands in for the phone and system. Robolectric shadows set the storage and network state;
 * launch resolves and starts the launcher activity, then creates the ChangeService it asked for.
 * tap, touch and frame drive views directly, since nothing dispatches or draws on its own. The
 * static fields service and serviceIntent are replaced by every startServices call, and server
 * holds the stub-server process from startServer to stopServer. Most helpers end in idle, so work
 * queued on the main looper runs before the test checks.
 */
package com.lantatix.bellandwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import hz.dodo.FileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

/** The system's part: the phone's state, starting the app and its services, the stub server. */
public final class Host {
	/**
	 * The port comes from the dodo.stub.port system property, or 18765. The stub server and
	 * ServerTest's silent socket both use it.
	 */
	static final int PORT = Integer.getInteger("dodo.stub.port", 18765);
	private static Process server;
	/** The service created last, and the intent that asked for it. */
	static ChangeService service;
	static Intent serviceIntent;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A phone with its SD card in. */
	static String mountSd() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** TYPE_WIFI or TYPE_MOBILE as the active, connected network. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// ServerTest clears this extra info to model a mobile network that carries none.
		shadowOf(info).setExtraInfo("cmnet");
		// the names a phone's networks carry; Robolectric's NetworkInfo has none
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Starts the launcher activity as the launcher does, then the services it started. */
	static ActivityController<? extends Activity> launch(Intent extra) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
		// The first activity that answers the launcher intent is started; if none answers, get(0)
		// throws.
		ResolveInfo ri = app().getPackageManager().queryIntentActivities(intent, 0).get(0);
		intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
		// Extras are merged into the launcher intent, not sent as a separate one.
		if (extra != null) {
			intent.putExtras(extra);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(ri.activityInfo.name).asSubclass(Activity.class), intent).setup();
		startServices();
		idle();
		return c;
	}

	/** Creates each service that was asked for and is not running yet. */
	static void startServices() {
		Intent i;
		// Reset first, so a launch that starts no ChangeService leaves service null.
		service = null;
		// Every pending start request is drained. Only the first ChangeService request is created;
		// later ones are consumed and dropped.
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			if (service == null && ChangeService.class.getName().equals(i.getComponent().getClassName())) {
				serviceIntent = i;
				// startCommand(0, 1) delivers the intent with flags 0 and start id 1.
				service = Robolectric.buildService(ChangeService.class, i).create().startCommand(0, 1).get();
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app started with small-window mode off and the grid's first-run overlay seen: the grid shows. */
	static Main openGrid() throws Exception {
		// The ISINAT file present means small-window mode is off, and main_count 1 means the
		// overlay was seen.
		new FileUtil().writePrivate(app(), ChangeService.ISINAT, "");
		app().getSharedPreferences("comdodowallpaper", Context.MODE_PRIVATE).edit().putInt("main_count", 1).commit();
		return (Main) launch(null).get();
	}

	/** Runs the main looper until cond holds, for at most ms; answers cond. */
	static boolean idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		// The deadline uses the wall clock; the 20 ms sleep gives threads outside the main looper
		// time between checks. The do-while checks at least once even when ms is 0. On timeout it
		// returns false rather than throwing, so callers passing () -> false simply wait.
		long end = System.currentTimeMillis() + ms;
		do {
			idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** Copies an asset to a file, making its folders. */
	static void copyAsset(String asset, String to) throws IOException {
		// The target path must have a parent folder.
		new File(to).getParentFile().mkdirs();
		try (InputStream is = app().getAssets().open(asset); FileOutputStream os = new FileOutputStream(to)) {
			is.transferTo(os);
		}
	}

	/** Taps a DDialog's left or right button: the halves of the lower third of its box (3/8 to 5/8 of fh). */
	static void tapDialog(Dialog d, Main main, boolean right) {
		View face = ((ViewGroup) d.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		// x is fw/4 or 3fw/4. The box spans 3fh/8 to 5fh/8, so it is fh/4 tall, its lower third is
		// fh/12 tall and that third's centre lies fh/24 above the bottom.
		tap(face, main.fw * (right ? 3 : 1) / 4f, main.fh * 5 / 8f - main.fh / 24f);
	}

	/** The centre pixel of the system wallpaper. */
	static int wallpaperPixel() {
		// The system-flag bitmap is the one the app's wallpaper calls stored in the shadow.
		Bitmap b = shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** The centre pixel of an image in the assets or, for an absolute path, a file. */
	static int pixelOf(String path) throws IOException {
		// A leading "/" selects a file; any other path is read from the assets.
		try (InputStream is = path.startsWith("/") ? new FileInputStream(path) : app().getAssets().open(path)) {
			Bitmap b = BitmapFactory.decodeStream(is);
			return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		}
	}

	/** What the private file wptext holds: group_&sub_&path. */
	static String wptext() {
		return new FileUtil().readPrivate(app(), ChangeService.WPTEXT);
	}

	/** The view that shows in the activity. */
	static View showing(Activity a) {
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws a frame of the view, as the display does; Robolectric draws none by itself. */
	static Bitmap frame(View v) {
		// The bitmap takes the view's laid-out size; a zero width or height makes createBitmap
		// throw.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		// The looper is idled after drawing, so work posted during the draw, such as a dialog,
		// runs.
		idle();
		return bm;
	}

	/** A tap at (x, y) of the view, in its own coordinates. */
	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0; one event object is used per action and
		// recycled after dispatch.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** A copy of the sample folder of stubs/server in dir, for the stub server to serve and write in. */
	static File sample(File dir) throws IOException {
		// The relative path resolves against the working directory the tests run in.
		Path from = new File("stubs/server/wallpapers").toPath();
		try (Stream<Path> all = Files.walk(from)) {
			for (Path p : (Iterable<Path>) all::iterator) {
				// Each path is relativized and resolved again under dir, which mirrors the tree.
				// Files.walk visits a folder before its contents, so folders exist before their
				// files are copied.
				Path to = dir.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return dir;
	}

	/** The stub server of stubs/server, serving dir on 127.0.0.1. */
	static void startServer(File dir) throws Exception {
		// Any earlier server is stopped first, so two never compete for PORT.
		stopServer();
		// The server is a single Java source file run directly, and its output goes to the test's
		// console.
		server = new ProcessBuilder("java", "stubs/server/WallpaperServer.java", String.valueOf(PORT), dir.getPath())
				.inheritIO().start();
		// The server is polled by connecting every 100 ms for up to 30 s; it fails early if the
		// process has already died.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end || !server.isAlive()) {
					throw new IllegalStateException("stub server did not start", e);
				}
				Thread.sleep(100);
			}
		}
	}

	static void stopServer() throws InterruptedException {
		if (server != null) {
			// Waiting for the process to exit keeps the next startServer from racing the old
			// process for the port.
			server.destroy();
			server.waitFor();
			server = null;
		}
	}
}
