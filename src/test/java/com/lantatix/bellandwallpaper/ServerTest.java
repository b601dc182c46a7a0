package com.lantatix.bellandwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import hz.dodo.FileUtil;
import hz.dodo.controls.DDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

/** Downloads, feedback and the version check against the stub server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() throws Exception {
		Host.stopServer();
	}

	private File served() throws Exception {
		File dir = Host.sample(tmp.newFolder("server"));
		Host.startServer(dir);
		return dir;
	}

	@Test
	public void wifiStartDownloadsCurrentGroupFirstAndRegistersIt() throws Exception {
		served();
		String sd = Host.mountSd();
		Host.network(ConnectivityManager.TYPE_WIFI);
		Main main = (Main) Host.launch(null).get();
		FileUtil fu = new FileUtil();
		// The private updatetime file appears once an update finishes.
		assertTrue(Host.idleUntil(() -> fu.readPrivate(main, "updatetime") != null, 20000));
		String dl = sd + "/.dodo/wallpaper/";
		for (String f : new String[] {"1/3.ddg", "1/3_s.ddg", "9/3.ddg", "9/3_s.ddg", "9/4.ddg", "9/4_s.ddg"}) {
			assertNotNull(f, FileUtil.isExists(dl + f));
		}
		// wptext names group 1, so its images come before group 9's
		assertTrue(Files.getLastModifiedTime(new File(dl + "1/3_s.ddg").toPath())
				.compareTo(Files.getLastModifiedTime(new File(dl + "9/3.ddg").toPath())) <= 0);
		// Each downloaded group's subgrouptable lists its fetched image ids, each followed by a
		// comma.
		assertEquals("3,", fu.read(dl + "1/subgrouptable"));
		assertEquals("3,4,", fu.read(dl + "9/subgrouptable"));
		// infos.txt holds id_name_subs rows joined by "&", with the Qeek marker last.
		assertEquals("1_简约_3&9_星空_3,4&Qeek", fu.readPrivate(main, "infos.txt"));
		assertEquals("1_简约&9_星空&", fu.readPrivate(main, "grouptable"));
		// groupMap is refreshed after the files are written, so the test waits again.
		assertTrue(Host.idleUntil(() -> "星空".equals(main.groupMap.get("9")), 5000));
		assertTrue(main.groupIds.contains("9"));
	}

	@Test
	public void wifiConnectDownloadsPostsStatisticsAndAppEndTrims() throws Exception {
		File dir = served();
		// a group with a negative id: its row is stored as its table, its entries are not fetched
		File special = new File(dir, "-1");
		special.mkdir();
		Files.write(new File(special, "name").toPath(), "推荐".getBytes("UTF-8"));
		Files.copy(new File(dir, "9/3.jpg").toPath(), new File(special, "5.jpg").toPath());
		Files.copy(new File(dir, "9/3_s.jpg").toPath(), new File(special, "5_s.jpg").toPath());
		String sd = Host.mountSd();
		// After boot, a connectivity broadcast on Wi-Fi starts the download without an activity
		// open.
		SystemTest.booted();
		Host.network(ConnectivityManager.TYPE_WIFI);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		FileUtil fu = new FileUtil();
		assertTrue(Host.idleUntil(() -> fu.readPrivate(Host.app(), "updatetime") != null, 20000));
		File log = new File(dir, "log.txt");
		// Two posts reach the log: a type=2 one and a type=1 one whose info is action=down.
		assertTrue(Host.idleUntil(() -> log.exists() && fu.read(log.getPath()).contains("action=down"), 5000));
		String posted = fu.read(log.getPath());
		assertTrue(posted, posted.contains("type=2&pkg=com.lantatix.bellandwallpaper&info="));
		assertTrue(posted, posted.contains("type=1&pkg=com.lantatix.bellandwallpaper&info=action=down&group="));
		// The negative group's row is stored as its table, but 5.ddg is never fetched.
		assertEquals("5", fu.read(sd + "/.dodo/wallpaper/-1/subgrouptable"));
		assertNull(FileUtil.isExists(sd + "/.dodo/wallpaper/-1/5.ddg"));
		// a file the group table does not list goes when the app ends
		File stray = new File(sd + "/.dodo/wallpaper/9/7.ddg");
		fu.write("x", stray.getPath());
		// The activity_end broadcast deletes files the tables do not list and keeps the listed
		// 4.ddg.
		SystemTest.broadcast("activity_end");
		assertFalse(stray.exists());
		assertNotNull(FileUtil.isExists(sd + "/.dodo/wallpaper/9/4.ddg"));
	}

	@Test
	public void forcedUpdateRunsWithin24HoursAndSaysSo() throws Exception {
		served();
		String sd = Host.mountSd();
		SystemTest.booted();
		Host.network(ConnectivityManager.TYPE_WIFI);
		FileUtil fu = new FileUtil();
		// A fresh updatetime makes the plain update broadcast do nothing within 24 hours.
		fu.writePrivate(Host.app(), "updatetime", String.valueOf(System.currentTimeMillis()));
		SystemTest.broadcast("update_wallpaper");
		Host.idleUntil(() -> false, 1000);
		assertNull(FileUtil.isExists(sd + "/.dodo/wallpaper/9/3.ddg"));
		// at_update_wallpaper forces the update at once, shows a toast and downloads despite the
		// fresh time.
		SystemTest.broadcast("at_update_wallpaper");
		assertEquals("壁纸:更新壁纸", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.idleUntil(() -> FileUtil.isExists(sd + "/.dodo/wallpaper/9/4_s.ddg") != null, 20000));
	}

	@Test
	public void mobileUpdateFetchesOnlyTheCurrentGroupWhenSwitchedOn() throws Exception {
		served();
		String sd = Host.mountSd();
		SystemTest.booted();
		Host.network(ConnectivityManager.TYPE_MOBILE);
		// a mobile network may carry no extra info (its APN name)
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm.getActiveNetworkInfo()).setExtraInfo(null);
		FileUtil fu = new FileUtil();
		// On a mobile network, the manual update does nothing until the UPDATETEXT switch file
		// exists.
		SystemTest.broadcast("man_update_wallpaper");
		Host.idleUntil(() -> false, 1000);
		assertNull(fu.readPrivate(Host.app(), "infos.txt"));
		fu.write("", sd + ChangeService.UPDATETEXT);
		SystemTest.broadcast("man_update_wallpaper");
		assertTrue(Host.idleUntil(() -> fu.readPrivate(Host.app(), "updatetime") != null, 20000));
		// With the switch on, only group 1 is fetched; group 9's folder never appears.
		assertNotNull(FileUtil.isExists(sd + "/.dodo/wallpaper/1/3.ddg"));
		assertNull(FileUtil.isExists(sd + "/.dodo/wallpaper/9"));
	}

	@Test
	public void serverDownLeavesUpdateTimeUnsavedAndAppRunning() throws Exception {
		// No server is started, so the update's connection fails.
		Host.mountSd();
		Host.network(ConnectivityManager.TYPE_WIFI);
		Main main = (Main) Host.launch(null).get();
		Host.idleUntil(() -> false, 2000);
		assertNull(new FileUtil().readPrivate(main, "updatetime"));
		assertNull(new FileUtil().readPrivate(main, "infos.txt"));
		assertFalse(main.isFinishing());
		assertTrue(Host.showing(main) instanceof WpView);
	}

	/** Types text and phone on the feedback page and taps send. */
	private Main sendFeedback(String text) throws Exception {
		Host.mountSd();
		Main main = Host.openGrid();
		// Settings row 4 opens the feedback page. Its children are taken by index: 1 and 2 are the
		// text fields, 3 is the send button.
		Host.tap(SettingsPagesTest.openSettings(main), main.fw / 2, SettingsPagesTest.rowY(main, 4));
		ViewGroup feedback = (ViewGroup) Host.showing(main);
		((EditText) feedback.getChildAt(1)).setText(text);
		((EditText) feedback.getChildAt(2)).setText("13800000000");
		View send = feedback.getChildAt(3);
		Host.tap(send, send.getWidth() / 2, send.getHeight() / 2);
		return main;
	}

	@Test
	public void feedbackReachesServerLogAndReturnsToSettings() throws Exception {
		File dir = served();
		Main main = sendFeedback("壁纸很好看");
		// A successful send returns to settings and removes the pending timeout message.
		assertTrue(Host.idleUntil(() -> Host.showing(main) instanceof SettingView, 10000));
		assertEquals("壁纸:发送成功", ShadowToast.getTextOfLatestToast());
		String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()), "UTF-8");
		assertTrue(log, log.contains("content=壁纸很好看&tel=13800000000"));
		assertFalse(main.handler.hasMessages(Main.MSG_FEEDBACK_TIMEROUT));
	}

	@Test
	public void feedbackWithServerDownSaysSendingFailed() throws Exception {
		Main main = sendFeedback("壁纸很好看");
		assertTrue(Host.idleUntil(() -> "壁纸:发送失败".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// On failure, the feedback page stays.
		assertFalse(Host.showing(main) instanceof SettingView);
	}

	@Test
	public void feedbackWithNoAnswerShowsTheTimeoutTipAfterTenSeconds() throws Exception {
		// a server that takes the connection and never answers
		ServerSocket silent = new ServerSocket(Host.PORT, 50, InetAddress.getByName("127.0.0.1"));
		Main main = sendFeedback("壁纸很好看");
		// The timeout message is queued when sending starts; idleFor moves the looper clock 10 s
		// forward so it fires.
		assertTrue(main.handler.hasMessages(Main.MSG_FEEDBACK_TIMEROUT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("壁纸:壁纸：网络连接超时,请稍后再试", ShadowToast.getTextOfLatestToast());
		// the post fails once the server goes; its answer comes within this test
		silent.close();
		assertTrue(Host.idleUntil(() -> "壁纸:发送失败".equals(ShadowToast.getTextOfLatestToast()), 15000));
	}

	private Main main;

	private Dialog versionDialog(String version) throws Exception {
		File dir = Host.sample(tmp.newFolder("server"));
		// version.txt holds the version on the first line and the download address on the second.
		Files.write(new File(dir, "version.txt").toPath(), (version + "\nhttp://version-host.example/new.apk\n").getBytes());
		Host.startServer(dir);
		Host.mountSd();
		Host.network(ConnectivityManager.TYPE_MOBILE);
		main = Host.openGrid();
		// Waits up to 3 s for any dialog; getLatestDialog stays null if none showed.
		Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 3000);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionIsOfferedAndUpdateOpensItsAddress() throws Exception {
		Dialog d = versionDialog("2");
		assertTrue(d instanceof DDialog && d.isShowing());
		// The right button accepts, closes the dialog and starts an activity whose data is the
		// address from version.txt.
		Host.tapDialog(d, main, true);
		assertFalse(d.isShowing());
		Intent open = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("http://version-host.example/new.apk", open.getDataString());
	}

	@Test
	public void sameVersionShowsNothing() throws Exception {
		// Version "1" brings up no dialog at all.
		assertNull(versionDialog("1"));
	}
}
