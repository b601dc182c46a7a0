/*
 * Drives the main grid by tapping computed screen points and checking what follows: the view that
 * shows, the auto-change flag, the private wptext record and the wallpaper's centre pixel. Every
 * test mounts the SD card first. Most tests then open the grid through Host.openGrid, which marks
 * the first-run overlay as seen; one test launches directly so the overlay takes the first tap.
 * resumeDialog sets up an outside wallpaper change during auto change and returns to the grid, so
 * its resume dialog shows; the last two tests tap confirm or cancel on that dialog.
 */
package com.lantatix.bellandwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import hz.dodo.FileUtil;
import hz.dodo.controls.DDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

/** The main grid (MainView): a tile per group, two a row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridTest {
	private Main main;
	private MainView grid;

	@Before
	public void mount() {
		Host.mountSd();
	}

	private void open() throws Exception {
		main = Host.openGrid();
		grid = (MainView) Host.showing(main);
	}

	/** Taps tile i: its body, or its play/pause band (the lower third of the row). */
	private void tapTile(int i, boolean button) {
		// One row's pitch is the tile height plus three margins, the same spacing the grid lays
		// out.
		int pitch = grid.unith + 3 * grid.margin;
		// Rows start 0.078·fh plus two margins down, and row i/2 adds whole pitches; tile 3 is in
		// row 1, so its top is one pitch below tile 0's.
		int top = (int) (0.078f * main.fh) + 2 * grid.margin + (i / 2) * pitch;
		// x is the centre of column i%2 (i%2·fw/2 + fw/4, so 3fw/4 for tile 3). y is a quarter
		// pitch into the row for the body, or five sixths for the band.
		Host.tap(grid, (i % 2) * main.fw / 2 + main.fw / 4, top + (button ? pitch * 5 / 6 : pitch / 4));
	}

	@Test
	public void tileOpensItsGroupList() throws Exception {
		open();
		// Tiles follow groupIds order (1, 2, 3, 4, …), so tile 3 opens group "4".
		tapTile(3, false);
		SortView list = (SortView) Host.showing(main);
		assertEquals("4", list.groupId);
		assertFalse(list.isCollected);
	}

	@Test
	public void playStartsAutoChangeOnThatGroupWithItsFirstWallpaper() throws Exception {
		open();
		// Tile 2 is group "3"; play switches to that group and sets its image 2.
		tapTile(2, true);
		assertTrue(ChangeService.isWpChange(main));
		assertEquals("3_&2_&wallpaper/3/2.jpg", Host.wptext());
		assertEquals(Host.pixelOf("wallpaper/3/2.jpg"), Host.wallpaperPixel());
	}

	@Test
	public void pauseOnTheLoopingGroupStopsAutoChange() throws Exception {
		open();
		// Auto change is on after launch and tile 0's group is the one looping, so the first tap
		// pauses it and the second resumes it.
		tapTile(0, true);
		assertFalse(ChangeService.isWpChange(main));
		tapTile(0, true);
		assertTrue(ChangeService.isWpChange(main));
	}

	@Test
	public void playOnAGroupWithNoImagesSaysSoAndKeepsTheLoop() throws Exception {
		open();
		// Emptying group 3's image list makes play refuse with a toast, leaving the loop and the
		// private wpi index at 0.
		main.groupIdMap.get("3").clear();
		tapTile(2, true);
		assertEquals("壁纸:没有图片,不能循环", ShadowToast.getTextOfLatestToast());
		assertTrue(ChangeService.isWpChange(main));
		assertEquals(0, (int) ReflectionHelpers.getField(grid, "wpi"));
	}

	@Test
	public void firstRunOverlayTakesTheFirstTap() throws Exception {
		// main_count 0 means the overlay has not been seen; the ISINAT file keeps small-window
		// mode off.
		Host.app().getSharedPreferences("comdodowallpaper", Context.MODE_PRIVATE).edit().putInt("main_count", 0).commit();
		new FileUtil().writePrivate(Host.app(), ChangeService.ISINAT, "");
		main = (Main) Host.launch(null).get();
		grid = (MainView) Host.showing(main);
		// The first tap only dismisses the overlay and raises main_count to 1; the grid stays, and
		// only the second tap opens the list.
		tapTile(3, false);
		assertEquals(1, main.sp.getInt("main_count", 0));
		assertTrue(Host.showing(main) instanceof MainView);
		tapTile(3, false);
		assertTrue(Host.showing(main) instanceof SortView);
	}

	@Test
	public void emptyCollectionTileSaysSo() throws Exception {
		open();
		// Inserting the collection group "0" at index 1 makes it tile 1, here with an empty list.
		main.groupIds.add(1, "0");
		main.groupMap.put("0", "收藏");
		main.groupIdMap.put("0", new ArrayList<String>());
		tapTile(1, false);
		assertEquals("壁纸:没有收藏", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.showing(main) instanceof MainView);
	}

	/** Another app sets a wallpaper while auto change runs on group 3; then the grid opens. */
	private Dialog resumeDialog() throws Exception {
		// Auto change is recorded on group 3, image 1.
		ChangeService.saveWp(Host.app(), "3", "1", "wallpaper/3/1.jpg");
		main = (Main) Host.launch(null).get();
		// The wallpaper-changed broadcast turns auto change off and stores the group in
		// wallpaper_group, as the next two asserts check.
		Host.app().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		Host.idle();
		assertFalse(ChangeService.isWpChange(main));
		assertEquals("3", new FileUtil().readPrivate(main, "wallpaper_group"));
		main.change2MainView(false);
		Host.idle();
		// The dialog is looked for only after a drawn frame, because Robolectric draws nothing by
		// itself.
		Host.frame(Host.showing(main));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof DDialog && d.isShowing());
		return d;
	}

	@Test
	public void resumeDialogConfirmResumesTheGroup() throws Exception {
		Dialog d = resumeDialog();
		// The right button confirms: auto change resumes on group 3 with the next image, 2, and
		// wallpaper_group is cleared.
		Host.tapDialog(d, main, true);
		assertFalse(d.isShowing());
		assertTrue(ChangeService.isWpChange(main));
		assertEquals("3_&2_&wallpaper/3/2.jpg", Host.wptext());
		assertNull(new FileUtil().readPrivate(main, "wallpaper_group"));
		assertEquals("壁纸：选择美女分类切换", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resumeDialogCancelKeepsAutoChangeOff() throws Exception {
		Dialog d = resumeDialog();
		// The left button cancels: the flag stays off and wptext still points at image 1.
		Host.tapDialog(d, main, false);
		assertFalse(d.isShowing());
		assertFalse(ChangeService.isWpChange(main));
		assertNull(new FileUtil().readPrivate(main, "wallpaper_group"));
		assertEquals("3_&1_&wallpaper/3/1.jpg", Host.wptext());
	}
}
