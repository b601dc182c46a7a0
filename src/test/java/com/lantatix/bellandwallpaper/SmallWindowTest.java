/*
 * Tests the small wallpaper window (WpView) that Main shows at launch with an SD card mounted.
 * open seeds the first-run hint count in preferences before launch, then reads WpView's private
 * layout sizes by reflection so that taps follow the real layout. Results are checked through
 * Host.wptext, which holds the stored selection as group, image and path joined by "_&", and
 * through the pixel of the wallpaper that was actually set.
 */
package com.lantatix.bellandwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The small window (WpView) as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallWindowTest {
	private Main main;
	private WpView wp;
	/**
	 * Layout sizes copied from WpView by open; they are only valid after open has run.
	 */
	private int toph, gh, unith, margin;

	@Before
	public void mount() {
		// Every test here runs with the SD card mounted.
		Host.mountSd();
	}

	/** Starts the app with wp_count first-run hints already seen. */
	private void open(int hintsSeen) throws Exception {
		// commit writes synchronously, so Main reads this count when it starts. A value of 3 is
		// used as "all hints seen", while 0 and 1 exercise the first and second hints.
		Host.app().getSharedPreferences("comdodowallpaper", Context.MODE_PRIVATE).edit().putInt("wp_count", hintsSeen).commit();
		main = (Main) Host.launch(null).get();
		wp = (WpView) Host.showing(main);
		toph = ReflectionHelpers.getField(wp, "toph");
		gh = ReflectionHelpers.getField(wp, "gh");
		unith = ReflectionHelpers.getField(wp, "unith");
		margin = ReflectionHelpers.getField(wp, "margin");
	}

	/** Taps thumbnail cell i (0-9) of the page. */
	private void tapCell(int i) {
		// Cells form 5 columns and 2 rows, each row unith + 2 tall starting at toph + margin; for
		// example, cell 7 is column 2, row 1, giving x = fw/2 and y = toph + margin + unith + 2 +
		// unith/2.
		Host.tap(wp, (i % 5) * main.fw / 5 + main.fw / 10, toph + margin + (i / 5) * (unith + 2) + unith / 2);
	}

	@Test
	public void thumbnailTapSetsThatWallpaper() throws Exception {
		open(3);
		tapCell(1);
		assertEquals("1_&1_&wallpaper/1/1.jpg", Host.wptext());
		assertEquals(Host.pixelOf("wallpaper/1/1.jpg"), Host.wallpaperPixel());
		assertFalse(main.isFinishing());
	}

	@Test
	public void groupPanelSwitchesGroups() throws Exception {
		open(3);
		// This point lies in the bar of height gh just above toph, at 3/10 of the width, and it
		// opens the group panel.
		Host.tap(wp, main.fw * 3 / 10, toph - gh / 2);
		assertTrue(wp.showGroup);
		// third group of the panel's first row
		Host.tap(wp, main.fw / 2, toph - gh - margin - 2 * gh + gh / 2);
		assertFalse(wp.showGroup);
		tapCell(0);
		assertEquals("3_&2_&wallpaper/3/2.jpg", Host.wptext());
		assertEquals(Host.pixelOf("wallpaper/3/2.jpg"), Host.wallpaperPixel());
	}

	@Test
	public void playPauseTurnsAutoChangeOffAndOn() throws Exception {
		open(3);
		assertTrue(wp.auto);
		// The bar's centre toggles ChangeService's auto-change flag and wp.auto together, so two
		// taps restore both.
		Host.tap(wp, main.fw / 2, toph - gh / 2);
		assertFalse(ChangeService.isWpChange(main));
		assertFalse(wp.auto);
		Host.tap(wp, main.fw / 2, toph - gh / 2);
		assertTrue(ChangeService.isWpChange(main));
		assertTrue(wp.auto);
	}

	@Test
	public void tapAboveThePanelCloses() throws Exception {
		open(3);
		// y = 10 lies above the panel.
		Host.tap(wp, main.fw / 2, 10);
		assertTrue(main.isFinishing());
	}

	@Test
	public void firstRunHintsCountTapsAndFirstGoesToGrid() throws Exception {
		open(0);
		tapCell(0);
		// The first hint tap raises wp_count from 0 to 1 and moves to the grid.
		assertEquals(1, main.sp.getInt("wp_count", 0));
		assertTrue(Host.showing(main) instanceof MainView);
		assertEquals("1_&2_&wallpaper/1/2.jpg", Host.wptext());
	}

	@Test
	public void secondRunHintTapIsCountedAndSetsNothing() throws Exception {
		open(1);
		tapCell(1);
		// At the second hint the tap only raises the count to 2; the selection stays as launched
		// and the window stays open.
		assertEquals(2, main.sp.getInt("wp_count", 0));
		assertEquals("1_&2_&wallpaper/1/2.jpg", Host.wptext());
		assertTrue(Host.showing(main) instanceof WpView);
	}

	@Test
	public void longPressThenSwipeUpGoesToGrid() throws Exception {
		open(3);
		int y = toph + margin + unith / 2;
		Host.touch(wp, MotionEvent.ACTION_DOWN, main.fw / 10, y);
		// The looper is paused, so the long press is recognised only once 150 ms of looper time
		// have run after ACTION_DOWN.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertTrue(wp.longpressed);
		// Only DOWN and UP are sent, with no MOVE between them; the UP is at the same x, a third
		// of the screen height higher.
		Host.touch(wp, MotionEvent.ACTION_UP, main.fw / 10, y - main.fh / 3);
		assertTrue(Host.showing(main) instanceof MainView);
	}

	@Test
	public void wpsmallIntentOpensSmallWindowWithModeOff() throws Exception {
		// An empty ISINAT file is written before launch, the state the test name calls mode off,
		// and the intent then carries wpsmall=1.
		new hz.dodo.FileUtil().writePrivate(Host.app(), ChangeService.ISINAT, "");
		Main m = (Main) Host.launch(new Intent().putExtra("wpsmall", "1")).get();
		assertTrue(Host.showing(m) instanceof WpView);
	}

	@Test
	public void screenOffWhileSmallWindowShowsFinishesMain() throws Exception {
		open(3);
		Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.idle();
		assertTrue(main.isFinishing());
	}
}
