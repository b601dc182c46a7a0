/*
 * Serves as a manual run rather than a check. It serves a copy of the sample folder, mounts the SD
 * card, turns Wi-Fi on and launches the app. It then waits up to 20 s for the private updatetime
 * file that a finished update writes, saves one drawn frame as target/launch.png and prints the
 * view class. The wait's result is ignored, so the picture is saved even on timeout. The finally
 * block always stops the server.
 */
package com.lantatix.bellandwallpaper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is the host. With the stub server on the sample folder, a mounted SD
 * card and Wi-Fi, it starts the app from its launcher entry, lets it run, saves the window as
 * target/launch.png and prints which view shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Host.startServer(Host.sample(new File("target/stub-wallpapers")));
		try {
			Host.mountSd();
			Host.network(ConnectivityManager.TYPE_WIFI);
			Activity main = Host.launch(null).get();
			Host.idleUntil(() -> new File(main.getFilesDir(), "updatetime").exists(), 20000);
			View v = Host.showing(main);
			Bitmap bm = Host.frame(v);
			try (FileOutputStream os = new FileOutputStream("target/launch.png")) {
				bm.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("Showing: " + v.getClass().getSimpleName() + " (target/launch.png)");
		} finally {
			Host.stopServer();
		}
	}
}
