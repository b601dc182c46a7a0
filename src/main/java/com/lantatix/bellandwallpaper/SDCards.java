/*
 * Picks the storage root for the app's .dodo directory: /storage/sdcard0 or /storage/sdcard1 when
 * it already exists there, else the inherited SD card root lookup.
 */
package com.lantatix.bellandwallpaper;

import android.content.Context;
import android.os.Build;

import hz.dodo.FileUtil;
import hz.dodo.Logger;
import hz.dodo.SDCard;

public class SDCards extends SDCard {

	/**
	 * 获取SD卡路径
	 * 先检查/storage/sdcard0与/storage/sdcard1下是否已有.dodo目录，都没有时使用默认的SD卡根路径
	 * **/
	public static String getSDCardPath(Context mContext){

		Logger.i(Build.MODEL);
		String sdcard = "/storage/sdcard0";
		
		// A non-null isExists result means present; any exception falls through to the fallback.
		try {
			if (FileUtil.isExists(sdcard + "/.dodo/") != null) {
				Logger.i("sdcard=" + sdcard);
				return sdcard;
			}
			sdcard = "/storage/sdcard1";
			if (FileUtil.isExists(sdcard + "/.dodo/") != null) {

				Logger.i("sdcard=" + sdcard);
				return sdcard;
			}
		} catch (Exception e) {
		}
		return getSDCardRootPath(mContext);
	}
}
