/*
 * Checks the rules that the app's jobs rest on, each through public ChangeService and Main calls.
 * Every screen-off broadcast advances wptext one wallpaper, following different rules for
 * built-in, downloaded and collection groups. The SD scan takes the downloaded group table only
 * when infos.txt carries the server marker. The flags are private or SD files, read by whether
 * they exist. getDesArray splits text into lines that fit a width.
 */
package com.lantatix.bellandwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import hz.dodo.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules the jobs rest on: the next wallpaper's order, the group scan, the flags. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	private final FileUtil fu = new FileUtil();
	private String sd;

	@Before
	public void mount() {
		sd = Host.mountSd();
	}

	private void screenOff() {
		SystemTest.broadcast(Intent.ACTION_SCREEN_OFF);
	}

	@Test
	public void nextWallpaperOrderForBuiltInDownloadedAndCollection() throws Exception {
		SystemTest.booted();
		ChangeService.saveWp(Host.app(), "4", "1", "wallpaper/4/1.jpg");
		screenOff();
		// Built-in group 4 steps forward: image 1 becomes image 2.
		assertEquals("4_&2_&wallpaper/4/2.jpg", Host.wptext());

		// downloaded: the one before in subgrouptable, the last after the first
		String dl = sd + "/.dodo/wallpaper/9/";
		Host.copyAsset("wallpaper/5/1.jpg", dl + "3.ddg");
		Host.copyAsset("wallpaper/5/2.jpg", dl + "4.ddg");
		fu.write("3,4,", dl + "subgrouptable");
		ChangeService.saveWp(Host.app(), "9", "4", dl + "4.ddg");
		screenOff();
		// With subgrouptable "3,4," and current image 4, the one before is 3; the next screen-off
		// wraps from 3 back to 4.
		assertEquals("9_&3_&" + dl + "3.ddg", Host.wptext());
		assertEquals(Host.pixelOf("wallpaper/5/1.jpg"), Host.wallpaperPixel());
		screenOff();
		assertEquals("9_&4_&" + dl + "4.ddg", Host.wptext());

		// collection: the one after in sub.txt, the first after the last
		String col = sd + "/dodo/DodoWallpaper/Collection/";
		Host.copyAsset("wallpaper/7/1.jpg", col + "7_1.jpg");
		Host.copyAsset("wallpaper/8/2.jpg", col + "8_2.jpg");
		fu.write("7_1,8_2,", col + "sub.txt");
		ChangeService.saveWp(Host.app(), "0", "7_1", col + "7_1.jpg");
		screenOff();
		// With sub.txt "7_1,8_2," the step goes from 7_1 to 8_2, and the next wraps back to 7_1.
		assertEquals("0_&8_2_&" + col + "8_2.jpg", Host.wptext());
		assertEquals(Host.pixelOf("wallpaper/8/2.jpg"), Host.wallpaperPixel());
		screenOff();
		assertEquals("0_&7_1_&" + col + "7_1.jpg", Host.wptext());
	}

	@Test
	public void scanUsesTheDownloadedGroupTableOnlyWithTheServerMarker() throws Exception {
		String dl = sd + "/.dodo/wallpaper/9/";
		Host.copyAsset("wallpaper/5/1.jpg", dl + "3.ddg");
		Host.copyAsset("wallpaper/5/1_s.jpg", dl + "3_s.ddg");
		Host.copyAsset("wallpaper/5/2.jpg", dl + "5.ddg");
		fu.write("3,5,", dl + "subgrouptable");
		// The grouptable includes a malformed row with id "x", next to groups 1 and 9.
		fu.writePrivate(Host.app(), "grouptable", "1_简约&9_星空&x_坏&");
		// No marker in infos.txt, so launch ignores the table and lists only the built-in groups.
		fu.writePrivate(Host.app(), "infos.txt", "no marker");
		ChangeService.saveWp(Host.app(), "4", "2", "wallpaper/4/2.jpg");
		Main main = (Main) Host.launch(null).get();
		assertEquals("[1, 2, 3, 4, 5, 7, 8]", main.groupIds.toString());

		fu.writePrivate(Host.app(), "infos.txt", "1_简约_3&9_星空_3,5&Qeek");
		// Once the marker is present, a rescan replaces the groups with 1 and 9 only.
		main.scanSDCard();
		assertEquals("[1, 9]", main.groupIds.toString());
		assertEquals("星空", main.groupMap.get("9"));
		assertEquals("[1/2_s.jpg, 1/1_s.jpg]", main.groupIdMap.get("1").toString());
		// 5 lacks its thumbnail, so only 3 is listed
		assertEquals("[9/3_s.ddg]", main.groupIdMap.get("9").toString());
		// wptext's group 4 is gone: it points at the first group's last wallpaper
		assertEquals("1_&1_&wallpaper/1/1.jpg", Host.wptext());
	}

	@Test
	public void desArrayBreaksTextIntoLinesThatFit() throws Exception {
		Main main = (Main) Host.launch(null).get();
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setTextSize(20);
		String text = "壁纸是一款应用于Android智能手机的壁纸美化管理软件。";
		// The width fits the first ten characters plus one pixel; the text is longer, so it needs
		// at least three lines.
		int width = (int) paint.measureText(text.substring(0, 10)) + 1;
		String[] lines = main.getDesArray(text, paint, width);
		assertEquals(text, String.join("", lines));
		for (String line : lines) {
			assertTrue(line, paint.measureText(line) <= width);
		}
		assertTrue(lines.length >= 3);
		// A width of 0 gives null instead of lines.
		assertNull(main.getDesArray(text, paint, 0));
	}

	@Test
	public void flagsArePresentOrAbsentFiles() {
		// Without the isauto file, auto change counts as on; closeWpChange writes the file empty,
		// and openWpChange deletes it again.
		FileUtil.deletePrivate(Host.app(), "isauto");
		assertTrue(ChangeService.isWpChange(Host.app()));
		assertTrue(ChangeService.closeWpChange(Host.app()));
		assertEquals("", fu.readPrivate(Host.app(), "isauto"));
		assertFalse(ChangeService.isWpChange(Host.app()));
		assertTrue(ChangeService.openWpChange(Host.app()));
		assertNull(fu.readPrivate(Host.app(), "isauto"));

		// The ISINAT file is absent at first, so isInAt is true; closeInAt writes the file and
		// makes it false.
		assertTrue(ChangeService.isInAt(Host.app()));
		ChangeService.closeInAt(Host.app());
		assertNotNull(fu.readPrivate(Host.app(), ChangeService.ISINAT));
		assertFalse(ChangeService.isInAt(Host.app()));

		assertFalse(ChangeService.isUpdate(Host.app()));
		// isUpdate turns true once the UPDATETEXT file exists on the SD card.
		fu.write("", sd + ChangeService.UPDATETEXT);
		assertTrue(ChangeService.isUpdate(Host.app()));
	}
}
