/*
 * Draws a fixed about screen and turns taps into callbacks. All sizes are fractions of fw and fh,
 * so the layout scales with the screen. onDraw and hit share tabh, itemTop and itemh, so the drawn
 * rows and the touch areas stay in line. Touches go first through DSView.touch_event, which
 * records the points and the moved flag. selIndex then tracks which area is pressed, and a release
 * on the same area without movement calls the callback; the back key calls onClickBack as well.
 */
package com.lantatix.bellandwallpaper.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lantatix.bellandwallpaper.DR;

import hz.dodo.DSView;
import hz.dodo.ImgMng;
import hz.dodo.Logger;
import hz.dodo.PaintUtil;

/**
 * 关于: the app's name and version, the producer line and one item row that leads to the
 * function intro.
 */
public class VAbout extends DSView {

	public interface Callback {
		void onClickItem();

		void onClickBack();
	}

	private Callback callback;
	private final String name, producer;
	private String version = "";
	private Bitmap backBmp, backSelBmp, itemBmp;
	private final Paint paint;
	/**
	 * Sizes come from a 1080 x 1845 layout: on such a screen margin is 60, the title bar and item
	 * row are 150 high, and the row starts at 830.
	 */
	private final int fw, fh, margin;
	/** Title bar height, the item row's top and height. */
	final int tabh, itemTop, itemh;
	/** -1 nothing pressed, 0 back, 1 the item row. */
	private int selIndex = -1;

	public VAbout(Context ctx, int fw, int fh, String name, String producer, int backSelId, int backId, int itemId,
			Callback callback) {
		super(ctx, fw, fh);
		this.fw = fw;
		this.fh = fh;
		this.name = name;
		this.producer = producer;
		this.callback = callback;
		paint = PaintUtil.paint;
		ImgMng im = ImgMng.getInstance(ctx);
		backSelBmp = im.getBmId(backSelId);
		backBmp = im.getBmId(backId);
		itemBmp = im.getBmId(itemId);
		margin = fw * 60 / 1080;
		tabh = fh * 150 / 1845;
		itemh = fh * 150 / 1845;
		itemTop = fh * 9 / 20;
		try {
			// When the package info cannot be read, version stays empty and the line reads only
			// 版本.
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.e("VAbout", e.toString());
		}
	}

	/**
	 * Scrolls back to the top, clears any press and takes focus so the back key reaches onKeyDown.
	 */
	public void setFocus() {
		update(0);
		selIndex = -1;
		requestFocus();
	}

	public void destory() {
		callback = null;
		// onDraw checks backBmp, so after this only the background is painted.
		backBmp = backSelBmp = itemBmp = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(PaintUtil.pfd);
		canvas.drawColor(0xfffafafa);
		if (backBmp == null) {
			return;
		}
		paint.setColor(0xfff7f7f7);
		canvas.drawRect(0, 0, fw, tabh, paint);
		paint.setColor(DR.clr_line_gray);
		canvas.drawLine(0, tabh, fw, tabh, paint);
		centre(canvas, "关于", tabh / 2f, PaintUtil.fontS_1, PaintUtil.fontHH_1, DR.clr_txt_black_3);
		// The back image changes while the back area is pressed.
		Bitmap back = selIndex == 0 ? backSelBmp : backBmp;
		canvas.drawBitmap(back, margin, (tabh - back.getHeight()) / 2f, null);

		centre(canvas, name, fh / 4f, PaintUtil.fontS_1, PaintUtil.fontHH_1, DR.clr_txt_black_3);
		centre(canvas, "版本 " + version, fh * 3 / 10f, PaintUtil.fontS_4, PaintUtil.fontHH_4, DR.clr_text_gray);
		centre(canvas, producer, fh * 7 / 20f, PaintUtil.fontS_4, PaintUtil.fontHH_4, DR.clr_text_gray);

		paint.setColor(selIndex == 1 ? DR.clr_set_item_down : 0xffffffff);
		canvas.drawRect(0, itemTop, fw, itemTop + itemh, paint);
		paint.setColor(DR.clr_line_gray);
		canvas.drawLine(0, itemTop, fw, itemTop, paint);
		canvas.drawLine(0, itemTop + itemh, fw, itemTop + itemh, paint);
		paint.setTextSize(PaintUtil.fontS_3);
		paint.setColor(DR.clr_txt_black_3);
		canvas.drawText("功能介绍", margin, itemTop + itemh / 2f + PaintUtil.fontHH_3, paint);
		canvas.drawBitmap(itemBmp, fw - margin - itemBmp.getWidth(), itemTop + (itemh - itemBmp.getHeight()) / 2f, null);
	}

	private void centre(Canvas canvas, String s, float y, float size, float hh, int color) {
		paint.setTextSize(size);
		paint.setColor(color);
		// The baseline adds hh, taken from PaintUtil, to y so the line is centred on y; x centres
		// the measured width.
		canvas.drawText(s, (fw - paint.measureText(s)) / 2, y + hh, paint);
	}

	private int hit(float x, float y) {
		// The back area is the whole left fifth of the title bar, not just the image; the item
		// row's edges count as outside.
		if (y < tabh && x < fw / 5) {
			return 0;
		}
		return y > itemTop && y < itemTop + itemh ? 1 : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Must run first: it fills tdx to tuy and bmoved, which the cases below read.
		touch_event(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			selIndex = hit(tdx, tdy);
			break;
		case MotionEvent.ACTION_MOVE:
			// Sliding off the pressed area cancels the press for the rest of the gesture, since
			// coming back does not set it again.
			if (hit(tmx, tmy) != selIndex) {
				selIndex = -1;
			}
			break;
		case MotionEvent.ACTION_UP:
			int sel = selIndex;
			selIndex = -1;
			// A tap fires only when the finger moved no more than HZDodo.sill and was lifted over
			// the area pressed at the start.
			if (!bmoved && sel == hit(tux, tuy) && callback != null) {
				if (sel == 0) {
					callback.onClickBack();
				} else if (sel == 1) {
					callback.onClickItem();
				}
			}
			break;
		}
		postInvalidate();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && callback != null) {
			callback.onClickBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
