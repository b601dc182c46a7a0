/*
 * Shows a fixed, scrollable page of four titled text sections under a pinned title bar with a back
 * icon. The constructor wraps six description strings into line arrays at the current font size,
 * and onDraw lays them out top to bottom, recording the total height in totalh. Touches on the
 * left fifth of the title bar and the back key both return to the about view through Main. Touch
 * handling tracks accumulated movement so that a drag does not count as a tap.
 */
package com.lantatix.bellandwallpaper.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lantatix.bellandwallpaper.DR;
import com.lantatix.bellandwallpaper.Main;
import com.lantatix.bellandwallpaper.R;

import hz.dodo.DSView;
import hz.dodo.ImgMng;
import hz.dodo.Logger;
import hz.dodo.PaintUtil;
import hz.dodo.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class VFunction extends DSView {

	/**
	 * Set to 1 while a press is held on the back area so the pressed icon is drawn; -1 otherwise.
	 */
	int selIndex = -1;

	int clr_text_1 = 0xffA8A8A8;
	int clr_text_2 = 0xff666666;
	int clr_text_3 = 0xff333333;

	int clr_line_gray = 0xffC8C8C8;
	int clr_second_bg = 0xfff7f7f7;
	int clr_second_bg_1 = 0xfff0eff4;
	int clr_text_gray = 0xff656d78;

	int dy;
	Paint paint;
	ImgMng im;
	Rect rect;
	int fh, fw;
	Main at;
	int tth;// view-title-height
	/**
	 * Total finger travel in pixels, on either axis, beyond which an up event is treated as a drag
	 * and not a tap.
	 */
	float sill;// slide-int-length
	int line, index, section;
	int margin;
	int padding;
	int unith;
	int divide_10;
	int divide_16;
	int divide_30;
	int widthfw36;
	int w45;
	int sunith;
	String[] contents;
	public VFunction(Context context) {
		super(context);
	}

	public VFunction(Main at, int fw, int fh) {
		// The view is made slightly wider than the screen; drawing still uses fw.
		super(at, fw + fw / 110, fh);
		paint = PaintUtil.paint;
		im = ImgMng.getInstance(at);
		rect = new Rect();

		this.fh = fh;
		this.fw = fw;
		this.at = at;

		// Sizes scale with screen height against reference heights; for example, fh = 1845 gives
		// tth = 150 and fh = 1200 gives unith = 92.
		tth = fh * 150 / 1845;
		sill = 30;
		unith = fh * 92 / 1200;
		divide_10 = fh * 10 / 1200;
		divide_16 = fh * 16 / 1200;
		divide_30 = fh * 30 / 1200;
		widthfw36 = fw / 36;
		w45 = fw * 60 / 1080;
		sunith = fh * 258 / 7200;

		functionInfos = new ArrayList<String[]>();
		functionInfosTitle = new ArrayList<String>();
		paint.setTextSize(PaintUtil.fontS_4);
		// Each paragraph is wrapped at the text width between the two w45 margins, measured at
		// fontS_4, the same size the body lines are drawn with. functionInfos ends up holding six
		// arrays, indices 0 to 5.
		functionStr1 = StrUtil.getDesArray(DR.function_str_1, fw - w45 * 2,
				paint);
		functionInfos.add(functionStr1);
		functionInfos.add(StrUtil.getDesArray(DR.function_str_2, fw - w45 * 2,
				paint));
		functionInfos.add(StrUtil.getDesArray(DR.function_str_3, fw - w45 * 2,
				paint));
		functionInfos.add(StrUtil.getDesArray(DR.function_str_5, fw - w45 * 2,
				paint));
		
		functionInfos.add(StrUtil.getDesArray(DR.function_str_6, fw - w45 * 2,
				paint));
		functionInfos.add(StrUtil.getDesArray(DR.function_str_7, fw - w45 * 2,
				paint));
		functionInfosTitle.add("1.自动更换壁纸");
		functionInfosTitle.add("2.自动下载壁纸");
		functionInfosTitle.add("3.收藏");
	}

	List<String[]> functionInfos;
	List<String> functionInfosTitle;
	String[] functionStr1;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(PaintUtil.pfd);
		canvas.drawColor(Color.WHITE);
		// The page is drawn first and the title bar last, so the bar paints over any content that
		// reaches its band.
		dy = 0;
		drawFunctionPage(canvas);
		drawTitleBar(canvas);
	}

	private void drawFunctionPage(Canvas canvas) {
		try {
			dy = 0;
			dy += tth;
			// Each section has a header band 120/1845 of fh tall, outlined above and below, then
			// its body lines, then a fixed gap.
			for (section =0; section < 4; section++) {
				paint.setColor(clr_second_bg_1);
				rect.set(0, dy, fw, dy + fh * 120 / 1845);
				canvas.drawRect(rect, paint);
				paint.setTextSize(PaintUtil.fontS_3);
				paint.setColor(clr_text_3);
				if (section == 0)
					canvas.drawText("一、简介", w45, dy + fh * 60 / 1845
							+ PaintUtil.fontHH_3, paint);
				else if (section == 1)
					canvas.drawText("二、功能介绍", w45, dy + fh * 60 / 1845
							+ PaintUtil.fontHH_3, paint);
				else if (section == 2)
					canvas.drawText("三、期待建议", w45, dy + fh * 60 / 1845
							+ PaintUtil.fontHH_3, paint);
				else if (section == 3)
					canvas.drawText("四、免责声明", w45, dy + fh * 60 / 1845
							+ PaintUtil.fontHH_3, paint);

				paint.setColor(clr_line_gray);
				canvas.drawLine(0, dy + fh * 120 / 1845, fw, dy + fh * 120 / 1845,
						paint);
				canvas.drawLine(0, dy , fw, dy, paint);
				dy += fh * 120 / 1845 + divide_30;
				paint.setColor(clr_text_2);
				paint.setTextSize(PaintUtil.fontS_4);
				if (section == 0) {
					for (index = 0; index < functionInfos.get(section).length; index++) {
						canvas.drawText(functionInfos.get(section)[index], w45,
								dy + PaintUtil.fontHH_3 * 2, paint);
						if (index != functionInfos.get(section).length - 1)
							dy += PaintUtil.fontHH_3 * 2 + divide_10
									+ PaintUtil.fontHH_4;
					}
				} else if (section == 1) {
					for (index = 0; index < functionInfosTitle.size(); index++) {// 三个
						paint.setColor(clr_text_3);
						if (index > 0) {
							dy += fh * 20 / 1845;
						}
						canvas.drawText(functionInfosTitle.get(index), w45, dy
								+ PaintUtil.fontHH_4 * 2, paint);
						dy += fh * 70 / 1845;
						paint.setColor(clr_text_2);
						for (line = 0; line < functionInfos.get(index + 1).length; line++) {
							canvas.drawText(
									functionInfos.get(index + 1)[line], w45, dy
											+ PaintUtil.fontHH_3 * 2, paint);
							dy += PaintUtil.fontHH_3 * 2 + divide_10
									+ PaintUtil.fontHH_4;
							// The advance after the very last line is undone, so the gap below
							// this section matches the sections that skip their final advance.
							if ((index == functionInfosTitle.size() - 1)
									 && line == functionInfos.get(index + 1).length - 1) {
								dy -= (PaintUtil.fontHH_3 * 2 + divide_10
										+ PaintUtil.fontHH_4);
							}
						}
					}
				} else if (section == 2) {
					// This relies on index still being 3 from section 1, so it draws paragraph 4;
					// the increment below makes section 3 draw paragraph 5. Changing the section
					// order or the title count would shift these.
					for (line = 0; line < functionInfos.get(index + 1).length; line++) {
						canvas.drawText(functionInfos.get(index + 1)[line], w45, dy
										+ PaintUtil.fontHH_3 * 2, paint);
						if (line != functionInfos.get(index + 1).length - 1)
							dy += PaintUtil.fontHH_3 * 2 + divide_10
									+ PaintUtil.fontHH_4;
					}
					index++;
				} else if (section == 3) {
					for (line = 0; line < functionInfos.get(index + 1).length; line++) {
						canvas.drawText(functionInfos.get(index + 1)[line], w45, dy
										+ PaintUtil.fontHH_3 * 2, paint);
						if (line != functionInfos.get(index + 1).length - 1)
							dy += PaintUtil.fontHH_3 * 2 + divide_10
									+ PaintUtil.fontHH_4;
					}
				}
				dy += PaintUtil.fontHH_3 * 2 + divide_30;
			}
			// The bottom of the last section becomes the content height.
			totalh = dy;
		} catch (Exception e) {
			Logger.e(" " + e.toString());
		}

	}

	private void drawTitleBar(Canvas canvas) {
		try {
			// 画标题栏
			paint.setColor(clr_second_bg);
			canvas.drawRect(0, topy, fw, tth + topy, paint);
			paint.setColor(clr_line_gray);
			canvas.drawLine(0, tth + topy, fw, tth + topy, paint);
			paint.setColor(DR.clr_txt_black_3);
			paint.setTextSize(PaintUtil.fontS_1);
			canvas.drawText("功能介绍", fw / 2
					- paint.measureText("功能介绍") / 2, tth / 2
					+ PaintUtil.fontHH_1 + topy, paint);
			// Switches between the pressed and normal back bitmaps according to selIndex, which is
			// set by touch handling.
			if (selIndex == 1) {
				back = im.getBmId(R.drawable.fanhuidianji);
			} else {
				back = im.getBmId(R.drawable.fanhui);
			}
			canvas.drawBitmap(back, w45, (tth - back.getHeight()) / 2
					+ topy, paint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			super.touch_event(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				tdx = event.getX();
				tdy = event.getY();
				tlx = tdx;
				tly = tdy;
				movedx = 0;
				movedy = 0;

				// Only a press inside the title bar's left fifth arms the back icon.
				if (tdy < tth && tdx < (fw / 5)) {
					selIndex = 1;
				}

				break;
			case MotionEvent.ACTION_MOVE:
				tmx = event.getX();
				tmy = event.getY();
				// Distance adds up in absolute steps on each axis, so jitter back and forth also
				// counts toward sill.
				movedx += Math.abs(tmx - tlx);
				movedy += Math.abs(tmy - tly);
				tlx = tmx;
				tly = tmy;
				// If a gesture that began in the title bar slides below it, the pressed look is
				// cleared.
				if ((tdy < tth && tmy > tth)) {
					selIndex = -1;
				}
				break;
			case MotionEvent.ACTION_UP:
				selIndex = -1;
				tux = event.getX();
				tuy = event.getY();
				// Taps are accepted only when both accumulated distances stay within sill; for
				// example, 20 px right then 15 px left totals 35 and counts as a drag.
				if (movedx > sill || movedy > sill) {
					break;
				} else {
					if ((tuy < tth && tux < (fw / 5))) {
						at.change2AboutView();
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every event causes a redraw and is reported as consumed.
		postInvalidate();
		return true;
	}

	float tdx, tdy, tmx, tmy, tux, tuy;
	float tlx, tly;
	float movedx, movedy;
	String strTemp;
	Bitmap back;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Logger.i("VFunction key back");
			at.change2AboutView();
			result = true;
			break;
		}
		// Keys other than back fall through to the superclass.
		if (!result)
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	public void updateFocus(boolean focus) {
		// Passing false does nothing; focus is not cleared.
		if (focus) {
			setFocusable(true);
			setFocusableInTouchMode(true);
			requestFocus();
		}
	}
}
