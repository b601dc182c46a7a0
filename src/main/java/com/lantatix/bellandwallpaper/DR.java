/*
 * Holds app-wide constants: channel and default group ids, key suffixes, message delays, ARGB
 * colour ints grouped by screen, the home directory under external storage and the Chinese help
 * text. Network joins HOME_PATH to the storage root to place downloaded images.
 */
package com.lantatix.bellandwallpaper;

import android.graphics.Color;

public class DR {

	/**
	 * These three are not final, so any class may reassign them at runtime, and readers always see
	 * the current value rather than a compile-time copy.
	 */
	public static String CHANNEL = "99";
	public static String DEFAULT_GROUP_ID = "1";// 默认组ID
	public static String DEFAULT_GROUP_SUB_ID = "2";// 默认组子ID
	
	/**
	 * 反馈内容
	 */
	public static final String feed_back_content=".feedbackcontent";
	/**
	 * 反馈电话
	 */
	public static final String feed_back_tel=".feedbacktel";
	/**
	 * 10秒延迟
	 */
	public static final int msg_delay_ten_second=10;
	/**
	 * 2秒延迟
	 */
	public static final int msg_delay_two_second=2;
	/**
	 * 通用颜色值，分隔线
	 */
	public static final int clr_line_gray = 0xffc8c8c8;
	/**
	 * Color.rgb sets alpha to 0xff, so this equals 0xff333333, an opaque dark grey.
	 */
	public static final int clr_txt_black_3 = Color.rgb(0x33, 0x33, 0x33);
 
	/**
	 * Alpha 0x7d is 125 of 255, so this is black at about 49% opacity.
	 */
	public static final int clr_bg_blcak_50 = 0x7d000000;// 透明蒙层
	/**
	 * 最近更新
	 */
	static final String TXT_UPDATETIEM = "updatetime";
 
	/**
	 * 基础功能路径
	 * */
	static final String HOME_PATH = "/.dodo/wallpaper/";
	 
	// ////////////////////////////////////////////////////////////////////////////////////////home颜色值/////////////////////////////////////
	static final int clr_item_8 = Color.rgb(0x6f, 0xb4, 0xfa);
	/**
	 * Not final, unlike its neighbours, and it holds the same value as color_td.
	 */
	static int clr_item_bgs = 0xffebebeb;
	static final int clr_second_bg = 0xfff7f7f7;
	static final int color_td = 0xffebebeb;
	
	// ////////////////////////////////////////////////////////////////////////////////////////SetActivity颜色值/////////////////////////////////////
	static final int clr_set_tit = 0xfff0eff4;
	/**
	 * Same value as the public clr_line_gray.
	 */
	static final int clr_line = 0xffc8c8c8;
	static final int clr_set_bg = 0xfffafafa;
	static final int clr_txt_white = 0xffffffff;
	public static final int clr_set_item_down = 0xffeeeeee;
	public static final int clr_set_item_two = 0xff999999;
	/**
	 * Public and not final, so these two text colours can be changed from outside this class.
	 */
	public static int clr_text_gray = 0xff656d78;
	public static int clr_text_blue = 0xff1a70ea;
	// ////////////////////////////////////////////////////////////////////////////////////////MyScrollListView颜色值/////////////////////////////////////
	static int color_scroll_end = Color.rgb(0xfb, 0xfb, 0xfb);
	/**
	 * Both scroll colours are opaque; only the RGB channels differ.
	 */
	static int color_scroll_start = Color.rgb(0x9d, 0x9d, 0x9d);
	// ////////////////////////////////////////////////////////////////////////////////////////DialogTemplate颜色值/////////////////////////////////////
	static int color_screen_bg = 0xffffffff;
	static int color_white = 0xffffffff;
	/**
	 * argb(0,0,0,0) is the int 0, fully transparent.
	 */
	static int color_tranparent = Color.argb(0, 0, 0, 0);
	static int color_text_orange = Color.rgb(0xc2, 0x42, 0x4a);
	static int color_text_black = Color.rgb(0x66, 0x66, 0x66);
	static int color_text_gray = Color.rgb(0x32, 0x32, 0x32);
	static int color_default_bg = Color.rgb(0x5a, 0x5a, 0x5a);
	/**
	 * Alpha 0x5a is 90 of 255, so this is white at about 35% opacity.
	 */
	static int color_transparent_white = Color.argb(0x5a, 0xff, 0xff, 0xff);
	static int color_tab = Color.rgb(0xf7, 0xf7, 0xf7);
	static int color_black = 0xff000000;
	/**
	 * 127 of 255 is about 50% and 204 of 255 is exactly 80% opacity black, matching the 5 and 8 in
	 * the names.
	 */
	static int color_transparent_black5 = Color.argb(127, 0, 0, 0);
	static int color_transparent_black8 = Color.argb(204, 0, 0, 0);
	static int color_dialog_n = Color.rgb(0x40, 0xb0, 0xed);
	static int color_dialog_s = Color.rgb(0xf7, 0xf7, 0xf7);

	// ////////////////////////////////////////////////////////////////////////////////////////广告颜色值/////////////////////////////////////
	public static int clr_not_introduce_title = 0xffa8a8a8;
	 
	// ////////////////////////////////////////////////////////////////////////////////////////应用介绍/////////////////////////////////////
	/**
	 * 功能介绍1
	 * */
	public static String function_str_1 = "壁纸是一款应用于Android智能手机的壁纸美化管理软件。";
	/**
	 * 功能介绍2
	 * */
	public static String function_str_2 = "在程序主界面，点击某一个分类上的“播放”按钮，"
			+ "之后每次点亮屏幕都会自动在此分类中选择一张图片作为手机壁纸；";
	/**
	 * 功能介绍3
	 * */
	public static String function_str_3 = "默认设置开启“WIFI下自动下载壁纸”，我们每天为每个分类准备两张新鲜壁纸，"
			+ "WIFI网络下会自动更新，并将替换每个分类中最早下载的两张壁纸，以便每个分类中保持10张壁纸。"
			+ "开启“允许移动网络下自动更新壁纸”设置项，移动数据开启下，也会自动更新当前自动切换的壁纸分类，如果没有开启自动切换则不会更新壁纸。";
	/**
	 * 功能介绍5
	 * */
	public static String function_str_5 = "可以将喜欢的壁纸添加到收藏，被收藏的壁纸将存储在SD卡中，可以在手机的图库中找到它们。被收藏的壁纸也可以实现自动切换。";
	/**
	 * 功能介绍6
	 * */
	public static String function_str_6 = "无论您在使用过程中发现此软件的缺陷，或喜爱我们的软件，"
			+ "欢迎通过问题反馈功能联系我们，也可以通过“关于”页面提供的更多方式联系我们，我们将不断优化，"
			+ "给您带来最好的体验，谢谢！";
	/**
	 * 功能介绍7
	 * */
	public static String function_str_7 = "壁纸部分资源来源于网络，版权归原作者所有，若有侵权问题敬请告知，我们会及时处理 。";
}
