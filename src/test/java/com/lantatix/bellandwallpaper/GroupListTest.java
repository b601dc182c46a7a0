/*
 * Opens one group's list (SortView) with change2SortView and taps a tile to bring up its action
 * dialog. It then taps one dialog row and checks wptext, the wallpaper pixel, the Collection
 * folder on the SD card and Main's three group maps. downloaded() fakes server group 9 on the SD
 * card and registers it in infos.txt and grouptable, so tests call it before open. act reads the
 * list's private layout fields by reflection, which keeps its taps on the view's own geometry.
 */
package com.lantatix.bellandwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import hz.dodo.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** A group's list (SortView) and its action dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupListTest {
	private final FileUtil fu = new FileUtil();
	private String sd, collection;
	private Main main;
	private SortView list;

	@Before
	public void mount() {
		sd = Host.mountSd();
		// The collection folder holds sub.txt, the collected full images (.jpg) and their
		// thumbnails (_s.ddg).
		collection = sd + "/dodo/DodoWallpaper/Collection/";
	}

	/** Group 9 downloaded from the server (its image 3), beside built-in group 1. */
	private void downloaded() throws Exception {
		// Downloaded images are stored as .ddg files, a full image and its _s thumbnail.
		Host.copyAsset("wallpaper/5/1.jpg", sd + "/.dodo/wallpaper/9/3.ddg");
		Host.copyAsset("wallpaper/5/1_s.jpg", sd + "/.dodo/wallpaper/9/3_s.ddg");
		fu.write("3,", sd + "/.dodo/wallpaper/9/subgrouptable");
		// infos.txt ends in the Qeek marker; RulesTest shows that without it the scan ignores the
		// downloaded table.
		fu.writePrivate(Host.app(), "infos.txt", "1_简约_3&9_星空_3&Qeek");
		fu.writePrivate(Host.app(), "grouptable", "1_简约&9_星空&");
	}

	private void open(String group) throws Exception {
		// main is kept between calls, so one test can open several groups in the same activity.
		if (main == null) {
			main = Host.openGrid();
		}
		// Group "0" is the collection, and only it is opened with the collected flag set.
		main.change2SortView(group, "0".equals(group));
		Host.idle();
		list = (SortView) Host.showing(main);
	}

	/** Taps tile i, then item k of the dialog (1 set, 2 collect or uncollect, 3 cancel). */
	private void act(int i, int k) {
		act(i, k, 0.5f);
	}

	/** The same, with the tile tapped at a share of its height. */
	private void act(int i, int k, float at) {
		float unith = ReflectionHelpers.getField(list, "unith"), margin = ReflectionHelpers.getField(list, "margin");
		// x is the column centre, as on the grid. y starts at tth, adds (i/2) row pitches of unith
		// + 3·margin, then adds unith·at; at = 1 lands on the tile's lower edge.
		Host.tap(list, (i % 2) * main.fw / 2 + main.fw / 4, list.tth + (i / 2) * (unith + 3 * margin) + unith * at);
		// A frame is drawn so that dialogRectf is laid out before it is read.
		Host.frame(list);
		RectF dialog = ReflectionHelpers.getField(list, "dialogRectf");
		float dialogtabh = ReflectionHelpers.getField(list, "dialogtabh");
		// Dialog rows are dialogtabh tall from dialog.top, and row k's centre is top + k·h + h/2.
		Host.tap(list, main.fw / 2, dialog.top + dialogtabh * k + dialogtabh / 2);
	}

	@Test
	public void setAsWallpaperSetsItAndCloses() throws Exception {
		open("2");
		// The list runs newest first, so tile 1 here is image 1.
		act(1, 1);
		assertEquals("2_&1_&wallpaper/2/1.jpg", Host.wptext());
		assertEquals(Host.pixelOf("wallpaper/2/1.jpg"), Host.wallpaperPixel());
		// Setting a wallpaper from the list ends the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void setDownloadedAsWallpaper() throws Exception {
		downloaded();
		open("9");
		act(0, 1);
		assertEquals("9_&3_&" + sd + "/.dodo/wallpaper/9/3.ddg", Host.wptext());
		assertEquals(Host.pixelOf("wallpaper/5/1.jpg"), Host.wallpaperPixel());
	}

	@Test
	public void lowTapOnATileFourRowsDownSetsThatWallpaper() throws Exception {
		String dl = sd + "/.dodo/wallpaper/9/";
		// Eight images, 3 to 10, fill four rows of two tiles.
		for (int n = 3; n <= 10; n++) {
			Host.copyAsset("wallpaper/5/1.jpg", dl + n + ".ddg");
			Host.copyAsset("wallpaper/5/1_s.jpg", dl + n + "_s.ddg");
		}
		fu.write("3,4,5,6,7,8,9,10,", dl + "subgrouptable");
		fu.writePrivate(Host.app(), "infos.txt", "9_星空_3,4,5,6,7,8,9,10&Qeek");
		fu.writePrivate(Host.app(), "grouptable", "9_星空&");
		open("9");
		// listed newest first: tile 6, in the fourth row, is image 4
		act(6, 1, 1f);
		assertEquals("9_&4_&" + dl + "4.ddg", Host.wptext());
	}

	@Test
	public void collectBuiltInAndDownloaded() throws Exception {
		downloaded();
		open("1");
		// Tile 0 is the newest image, so this collects group 1's image 2, then group 9's image 3.
		act(0, 2);
		open("9");
		act(0, 2);
		// sub.txt gains one group_sub entry per collect, in the order of collecting.
		assertEquals("1_2,9_3,", fu.read(collection + "sub.txt"));
		// A downloaded .ddg is copied into the collection byte for byte under a .jpg name.
		assertArrayEquals(Files.readAllBytes(new File(sd + "/.dodo/wallpaper/9/3.ddg").toPath()),
				Files.readAllBytes(new File(collection + "9_3.jpg").toPath()));
		for (String f : new String[] {"1_2.jpg", "1_2_s.ddg", "9_3_s.ddg"}) {
			assertTrue(f, new File(collection + f).isFile());
		}
		assertEquals("0", main.groupIds.get(1));
		assertEquals("收藏", main.groupMap.get("0"));
		// The collection group is inserted at index 1 of groupIds, and its list runs newest first.
		assertEquals("[0/9_3_s.ddg, 0/1_2_s.ddg]", main.groupIdMap.get("0").toString());
	}

	@Test
	public void uncollectDeletesAndTheLastRemovesTheCollection() throws Exception {
		Host.copyAsset("wallpaper/1/2.jpg", collection + "1_2.jpg");
		Host.copyAsset("wallpaper/1/2_s.jpg", collection + "1_2_s.ddg");
		Host.copyAsset("wallpaper/4/1.jpg", collection + "4_1.jpg");
		Host.copyAsset("wallpaper/4/1_s.jpg", collection + "4_1_s.ddg");
		// The two entries already collected, in sub.txt order, so the list shows 4_1 first.
		fu.write("1_2,4_1,", collection + "sub.txt");
		open("0");
		assertEquals("[0/4_1_s.ddg, 0/1_2_s.ddg]", main.groupIdMap.get("0").toString());
		// Uncollecting tile 0 (4_1) deletes both of its files and its sub.txt entry, but the group
		// stays while 1_2 remains.
		act(0, 2);
		assertEquals("1_2,", fu.read(collection + "sub.txt"));
		assertFalse(new File(collection + "4_1.jpg").exists());
		assertFalse(new File(collection + "4_1_s.ddg").exists());
		assertTrue(main.groupIds.contains("0"));
		// Removing the last entry empties sub.txt, drops group "0" and returns to the grid.
		act(0, 2);
		assertEquals("", fu.read(collection + "sub.txt"));
		assertFalse(main.groupIds.contains("0"));
		assertTrue(Host.showing(main) instanceof MainView);
	}

	@Test
	public void cancelChangesNothingAndBackReturnsToGrid() throws Exception {
		open("1");
		// Row 3 cancels: wptext keeps its launch value, no collection is made and the list stays.
		act(1, 3);
		assertEquals("1_&2_&wallpaper/1/2.jpg", Host.wptext());
		assertNull(fu.read(collection + "sub.txt"));
		assertTrue(Host.showing(main) instanceof SortView);
		SettingsPagesTest.back(main);
		assertTrue(Host.showing(main) instanceof MainView);
	}
}
