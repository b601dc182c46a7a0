/*
 * Drives the settings screens of a Robolectric-run Main with simulated taps and back-key presses,
 * and after each step checks which view Host.showing reports. Tap points are computed from main.fw
 * and main.fh in the same proportions as a layout 1845 units tall, so openSettings and rowY assume
 * the grid is already on screen (Host.openGrid). Switch results are read back through
 * ChangeService's static getters, and one test relaunches Main to show the values persist. A test
 * without Host.mountSd covers the no-SD-card refusal.
 */
package com.lantatix.bellandwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lantatix.bellandwallpaper.setting.VAbout;
import com.lantatix.bellandwallpaper.setting.VFeedback;
import com.lantatix.bellandwallpaper.setting.VFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Settings, about, function intro and feedback pages, reached by taps from the grid. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

	/** Opens settings with the grid's settings icon. */
	static SettingView openSettings(Main main) {
		// Taps 5 px in from the right edge and 10 px down on the current view; if that tap did not
		// bring up settings, the cast on the next line throws ClassCastException.
		Host.tap(Host.showing(main), main.fw - 5, 10);
		return (SettingView) Host.showing(main);
	}

	/** The middle of settings row n (0-3 the switches, 4 feedback, 5 about). */
	static float rowY(Main main, int n) {
		// Heights scale main.fh against a design height of 1845: tab 150, title 120, item 150;
		// with fh = 1845 they are exactly 150, 120 and 150.
		float tabh = main.fh * 150 / 1845, tith = main.fh * 120 / 1845, itemh = main.fh * 150 / 1845;
		// Rows 0-3 sit under one title and rows 4-5 under a second, so those rows add one more
		// title height; with fh = 1845, row 0 gives 150 + 120 + 0 + 75 = 345 and row 5 gives 150 +
		// 240 + 750 + 75 = 1215.
		return tabh + tith * (n < 4 ? 1 : 2) + itemh * n + itemh / 2;
	}

	/**
	 * Sends a full down/up pair, as a hardware back press does, then runs the main looper so the
	 * page change is done before the caller asserts.
	 */
	static void back(Main main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	@Test
	public void aboutLeadsToFunctionIntroAndBackChainReturnsToSettings() throws Exception {
		Host.mountSd();
		Main main = Host.openGrid();
		SettingView settings = openSettings(main);
		Host.tap(settings, main.fw / 2, rowY(main, 5));
		View about = Host.showing(main);
		assertTrue(about instanceof VAbout);
		// Aims half an item height (75/1845 of fh) below 45% of the screen height, which is about
		// 905 when fh = 1845.
		Host.tap(about, main.fw / 2, main.fh * 9 / 20 + main.fh * 75 / 1845);
		assertTrue(Host.showing(main) instanceof VFunction);
		back(main);
		assertTrue(Host.showing(main) instanceof VAbout);
		back(main);
		assertTrue(Host.showing(main) instanceof SettingView);
		// The third back leaves settings for the grid, and isFinishing shows this back press did
		// not close the activity.
		back(main);
		assertTrue(Host.showing(main) instanceof MainView);
		assertFalse(main.isFinishing());
	}

	@Test
	public void switchesAreStoredAndReadBackWhenThePageIsBuiltAgain() throws Exception {
		String sd = Host.mountSd();
		Main main = Host.openGrid();
		SettingView settings = openSettings(main);
		// Each tap flips one switch, and the assertions below give the result: rows 0 and 1 go
		// from on to off, rows 2 and 3 go from off to on.
		for (int row = 0; row < 4; row++) {
			Host.tap(settings, main.fw / 2, rowY(main, row));
		}
		assertFalse(ChangeService.isWpChange(main));
		assertFalse(ChangeService.isWifiOpen(main));
		// Turning on the mobile-update switch creates the UPDATETEXT marker under the mounted SD
		// root.
		assertTrue(new java.io.File(sd + ChangeService.UPDATETEXT).exists());
		assertTrue(ChangeService.isUpdate(main));
		assertTrue(ChangeService.isInAt(main));
		// The relaunch builds a new Main and a new SettingView, so the page can only start from
		// the stored values. If it started from defaults, the second round of taps would repeat
		// the first result instead of reversing it.
		main.finish();
		main = (Main) Host.launch(null).get();
		main.change2SettingView();
		Host.idle();
		settings = (SettingView) Host.showing(main);
		for (int row = 0; row < 4; row++) {
			Host.tap(settings, main.fw / 2, rowY(main, row));
		}
		assertTrue(ChangeService.isWpChange(main));
		assertTrue(ChangeService.isWifiOpen(main));
		assertFalse(ChangeService.isUpdate(main));
		assertFalse(ChangeService.isInAt(main));
	}

	@Test
	public void mobileUpdateSwitchNeedsAnSdCard() throws Exception {
		// No Host.mountSd here, so the SD card is absent and row 2 (mobile update) must be refused
		// with a toast.
		Main main = Host.openGrid();
		Host.tap(openSettings(main), main.fw / 2, rowY(main, 2));
		assertEquals("壁纸：没有检测到SD卡，无法设置", ShadowToast.getTextOfLatestToast());
		assertFalse(ChangeService.isUpdate(main));
	}

	@Test
	public void emptyFeedbackIsRefusedWithATip() throws Exception {
		Host.mountSd();
		Main main = Host.openGrid();
		Host.tap(openSettings(main), main.fw / 2, rowY(main, 4));
		ViewGroup feedback = (ViewGroup) Host.showing(main);
		assertTrue(feedback instanceof VFeedback);
		// Child 3 of the feedback view group is the send button; the tap uses that child's own
		// coordinates, at its centre.
		View send = feedback.getChildAt(3);
		Host.tap(send, send.getWidth() / 2, send.getHeight() / 2);
		assertEquals("壁纸:请输入反馈内容", ShadowToast.getTextOfLatestToast());
		// No MSG_FEEDBACK_TIMEROUT is pending, so the refused send queued no timeout.
		assertFalse(main.handler.hasMessages(Main.MSG_FEEDBACK_TIMEROUT));
		back(main);
		assertTrue(Host.showing(main) instanceof SettingView);
	}
}
