/*
 * Sends system broadcasts under Robolectric and checks their effects on the app's receivers and
 * ChangeService through shadows: recorded service starts, scheduled alarms, the system wallpaper
 * bitmap and the storage state. booted records the boot start and then has Host.startServices run
 * the service, so the broadcasts that follow it reach a running service. ThumbImg and
 * BootReceiver.isRunningService are called directly.
 */
package com.lantatix.bellandwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import hz.dodo.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the system drives: boot, screen off, wallpaper and time changes, SD card events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemTest {

	/** Broadcasts action as the system does and runs the main looper. */
	static void broadcast(String action) {
		Host.app().sendBroadcast(new Intent(action));
		Host.idle();
	}

	/** The service, started as after boot. */
	static void booted() {
		// The broadcast alone only records a service start, which the next test reads back;
		// Host.startServices then runs it.
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		Host.startServices();
	}

	@Test
	public void bootUnlockAndOwnActionStartTheService() {
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_PRESENT, "com.lantatix.bellandwallpaper"}) {
			broadcast(action);
			// getNextStartedService removes the oldest recorded start, so each loop pass checks
			// the start caused by its own action.
			Intent started = shadowOf(Host.app()).getNextStartedService();
			assertEquals(action, ChangeService.class.getName(), started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra("start_service", false));
		}
		Intent last = shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1);
		assertEquals("com.lantatix.wallpaper.ChangeService.onCreated", last.getAction());
	}

	@Test
	public void screenOffSetsTheGroupsNextWallpaper() throws Exception {
		Host.mountSd();
		booted();
		// Marks image 2 of group 4 as current; the screen-off assertion then expects image 1 of
		// the same group next.
		ChangeService.saveWp(Host.app(), "4", "2", "wallpaper/4/2.jpg");
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("4_&1_&wallpaper/4/1.jpg", Host.wptext());
		assertEquals(Host.pixelOf("wallpaper/4/1.jpg"), Host.wallpaperPixel());
	}

	@Test
	public void screenOffWithAutoChangeOffChangesNothing() throws Exception {
		Host.mountSd();
		booted();
		ChangeService.saveWp(Host.app(), "4", "2", "wallpaper/4/2.jpg");
		ChangeService.closeWpChange(Host.app());
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertEquals("4_&2_&wallpaper/4/2.jpg", Host.wptext());
		// A null FLAG_SYSTEM bitmap means no wallpaper was set at all.
		assertNull(shadowOf(WallpaperManager.getInstance(Host.app())).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void screenOffUnderALiveWallpaperClosesTheLoopAndRemembersTheGroup() throws Exception {
		Host.mountSd();
		booted();
		ChangeService.saveWp(Host.app(), "4", "2", "wallpaper/4/2.jpg");
		// The phone shows a live wallpaper: the system has a WallpaperInfo for it.
		java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object info = ((sun.misc.Unsafe) f.get(null)).allocateInstance(WallpaperInfo.class);
		ReflectionHelpers.setStaticField(ShadowWallpaperManager.class, "wallpaperInfo", info);
		broadcast(Intent.ACTION_SCREEN_OFF);
		// Auto change is switched off, group 4 is saved in the private file wallpaper_group, and
		// the selection is left unchanged.
		assertFalse(ChangeService.isWpChange(Host.app()));
		assertEquals("4", new FileUtil().readPrivate(Host.app(), "wallpaper_group"));
		assertEquals("4_&2_&wallpaper/4/2.jpg", Host.wptext());
	}

	@Test
	public void alarmIsSetAgainOnTimeChangeDateChangeAndClear() throws Exception {
		booted();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
		for (String action : new String[] {Intent.ACTION_TIME_CHANGED, Intent.ACTION_DATE_CHANGED, "clear_update_time"}) {
			long before = alarms.peekNextScheduledAlarm().getTriggerAtMs();
			// The 20 ms sleep makes the rescheduled trigger strictly later than the old one on a
			// millisecond clock.
			Thread.sleep(20);
			broadcast(action);
			long after = alarms.peekNextScheduledAlarm().getTriggerAtMs();
			// A single scheduled alarm shows that rescheduling replaced the old one. The new
			// trigger is within 1 s of now plus 86400000 ms, that is 24 hours, and it fires
			// update_wallpaper.
			assertEquals(1, alarms.getScheduledAlarms().size());
			assertTrue(action, after > before && Math.abs(System.currentTimeMillis() + 86400000 - after) < 1000);
			assertEquals("update_wallpaper", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
		}
	}

	@Test
	public void sdCardMountAndEjectRescanTheGroups() throws Exception {
		String sd = Environment.getExternalStorageDirectory().getPath();
		// Seeds group 9 on the SD card with image 3 and its _s thumbnail as .ddg files, plus a
		// subgroup table that lists 3.
		Host.copyAsset("wallpaper/5/1.jpg", sd + "/.dodo/wallpaper/9/3.ddg");
		Host.copyAsset("wallpaper/5/1_s.jpg", sd + "/.dodo/wallpaper/9/3_s.ddg");
		new FileUtil().write("3,", sd + "/.dodo/wallpaper/9/subgrouptable");
		new FileUtil().writePrivate(Host.app(), "infos.txt", "9_星空_3&Qeek");
		new FileUtil().writePrivate(Host.app(), "grouptable", "9_星空&");
		Main main = (Main) Host.launch(null).get();
		// Host.mountSd is not called, so Main starts with no SD card and no entry for group 9.
		assertNull(main.groupIdMap.get("9"));
		// The storage state is set before each broadcast so that the receiver sees it when it
		// reads Environment.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(sd))));
		Host.idle();
		// After mounting, group 9 maps to the path of its thumbnail only.
		assertEquals("[9/3_s.ddg]", main.groupIdMap.get("9").toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(new File(sd))));
		Host.idle();
		assertNull(main.groupIdMap.get("9"));
	}

	@Test
	public void thumbnailIsQueuedDecodedAndCalledBack() throws Exception {
		String path = Host.app().getFilesDir() + "/t.jpg";
		Host.copyAsset("wallpaper/2/1_s.jpg", path);
		CountDownLatch done = new CountDownLatch(1);
		ThumbImg.Callback cb = done::countDown;
		ThumbImg thumbs = ThumbImg.getInstance(Host.app());
		// The first call returns null and decodes asynchronously; the callback then releases the
		// latch, which waits up to 5 s.
		assertNull(thumbs.getBmpByPath(cb, path, 20, 40, false));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The second call returns the decoded bitmap, 40 px high, with a centre pixel that matches
		// the asset.
		Bitmap bm = thumbs.getBmpByPath(cb, path, 20, 40, false);
		assertEquals(40, bm.getHeight());
		assertEquals(Host.pixelOf("wallpaper/2/1_s.jpg"), bm.getPixel(bm.getWidth() / 2, bm.getHeight() / 2));
	}

	@Test
	public void isRunningServiceFindsOnlyThisAppsService() {
		ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName("other.app", ChangeService.class.getName());
		shadowOf(am).setServices(Collections.singletonList(info));
		// Matching requires this app's package as well as the class name, so the same class name
		// under another package gives false.
		assertFalse(BootReceiver.isRunningService(Host.app(), ChangeService.class.getName()));
		info.service = new ComponentName(Host.app(), ChangeService.class);
		assertTrue(BootReceiver.isRunningService(Host.app(), ChangeService.class.getName()));
		// A short name does not match, so the full class name is required.
		assertFalse(BootReceiver.isRunningService(Host.app(), "ChangeService"));
	}
}
