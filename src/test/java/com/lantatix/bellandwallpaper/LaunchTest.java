/*
 * With only the SD card mounted, launching loads the seven built-in groups (no group 6), lists
 * group 1's thumbnails newest first and creates ChangeService. It checks that the service intent
 * carries start_service and that the small window, WpView, shows.
 */
package com.lantatix.bellandwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherLoadsBuiltInGroupsStartsServiceAndShowsSmallWindow() throws Exception {
		Host.mountSd();
		Main main = (Main) Host.launch(null).get();
		assertEquals("[1, 2, 3, 4, 5, 7, 8]", main.groupIds.toString());
		String[] names = {"简约", "风景", "美女", "视觉", "机械", "动物", "浪漫"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], main.groupMap.get(main.groupIds.get(i)));
		}
		assertEquals("[1/2_s.jpg, 1/1_s.jpg]", main.groupIdMap.get("1").toString());
		assertTrue(Host.serviceIntent.getBooleanExtra("start_service", false));
		assertTrue(Host.service != null);
		assertTrue(Host.showing(main) instanceof WpView);
	}
}
