/*
 * Small helpers: joining strings and copying one file to another through FileUtil.
 */
package com.lantatix.bellandwallpaper;

import hz.dodo.FileUtil;

import java.io.FileInputStream;

public class Util {

	/** The arguments joined. */
	public static String concatStr(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			sb.append(s);
		}
		return sb.toString();
	}

	/** Copies the file at src to dest, making dest's folders; true when it was copied. */
	public static boolean writeSingleFile(String src, String dest, int len) {
		try {
			// FileUtil.write closes the stream; a missing src throws here and gives false, and a
			// copy shorter than len is deleted and also gives false.
			return new FileUtil().write(new FileInputStream(src), len, dest) == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
