/*
 * Holds shared colour constants as packed ARGB ints, plus one string key, for use by other
 * classes. Colours are built either as hex literals with a leading alpha byte or through
 * Color.argb and Color.rgb. A few fields are public but not final, so any code can reassign them
 * at run time.
 */
package hz.dodo;

import android.graphics.Color;

public class HZDR {
	public static int CLR_A = 0xff000000;
	public static int CLR_B = 0xff888888;
	public static int	clr_white 				= 0xffffffff;
	// ---------------------------------------------------------------------------------
	public static final int clr_dialog_bg = Color.argb(0xcc, 0x00, 0x00, 0x00);
	public static final int clr_dialog_rect = Color.rgb(0xff, 0xff, 0xff);
	public static final int clr_dialog_title_bg = (0xff474747);
	public static final int clr_txt_white = (0xfffefade);
	public static final int clr_txt_black = (0xff373737);
	public static final int clr_txt_blue = (0xff007Aff);
	public static final int clr_btn_sure_normal = (0xff46b9cc);
	public static final int clr_btn_sure_press = (0xff9b9b9b);
	public static final int clr_btn_cancel_normal = (0xff46b9cc);
	public static final int clr_btn_cancel_press = (0xff9b9b9b);
	/**
	 * Both item colours use alpha 0x7f, roughly half transparent: dark for normal items and light
	 * for selected ones.
	 */
	public static final int clr_item_normal = Color.argb(0x7f, 0x00, 0x00, 0x00);
	public static final int clr_item_select = Color.argb(0x7f, 0xff, 0xff, 0xff);
	// ---------------------------------------------------------------------------------
	
	/**更新完成*/
	public static String b_update_complete = "b_update_complete"; 
	
	public static final int CLR_AREA_VIEW_BG 	= Color.rgb(0xfa, 0xfa, 0xfa);
	/**
	 * Alpha 102 of 255 gives black at 40 percent opacity.
	 */
	public static final int CLR_AREA_VIEW_TRS_BG 	= Color.argb(102, 0, 0, 0);
	public static final int CLR_AREA_PRESS 	= Color.rgb(0xee, 0xee, 0xee);
	public static final int CLR_TXT_BLACK 	= Color.rgb(0x33, 0x33, 0x33);
	public static final int CLR_TXT_BLUE 	= Color.rgb(0x00, 0x80, 0xCC);
	public static final int CLR_TXT_GRAY 	= Color.rgb(0x99, 0x99, 0x99);
	public static final int CLR_DIVIDER_LINE= Color.rgb(200, 200, 200);
	
	
	
}
