/*
 * Builds the shared Paint, a draw filter and five text sizes with their centring offsets, all from
 * the screen's shorter side. getInstance must run before any view reads these fields.
 */
package hz.dodo;

import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The shared paint and the text sizes, scaled from a 1080 px wide screen. fontHH_n is what a
 * baseline adds to a y so that a line of size fontS_n is centred on it.
 */
public class PaintUtil {
	public static Paint paint;
	public static PaintFlagsDrawFilter pfd;
	public static float fontS_1, fontS_2, fontS_3, fontS_4, fontS_5;
	public static float fontHH_1, fontHH_2, fontHH_3, fontHH_4, fontHH_5;
	private static PaintUtil instance;

	public static PaintUtil getInstance(WindowManager wm) {
		if (instance == null) {
			instance = new PaintUtil();
		}
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int w = Math.min(dm.widthPixels, dm.heightPixels);
		// Each call makes a new Paint; views that kept the old one, as VAbout does, keep drawing
		// with it.
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// On a 1080 wide screen fontS_1 is 54; on a 720 wide one it is 36.
		fontS_1 = w * 54 / 1080f;
		fontS_2 = w * 48 / 1080f;
		fontS_3 = w * 42 / 1080f;
		fontS_4 = w * 36 / 1080f;
		fontS_5 = w * 30 / 1080f;
		fontHH_1 = centre(fontS_1);
		fontHH_2 = centre(fontS_2);
		fontHH_3 = centre(fontS_3);
		fontHH_4 = centre(fontS_4);
		fontHH_5 = centre(fontS_5);
		return instance;
	}

	private static float centre(float size) {
		paint.setTextSize(size);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative: with ascent -40 and descent 10 the offset is 15, so a baseline at y
		// + 15 spans y - 25 to y + 25.
		return -(fm.ascent + fm.descent) / 2;
	}
}
