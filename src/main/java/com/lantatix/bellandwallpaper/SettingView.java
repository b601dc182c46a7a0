/*
 * Draws the settings screen (a tab bar with a back icon, a grey strip, four on/off toggle rows, a
 * second strip, then feedback and about rows) and turns taps into actions. setData loads the saved
 * toggle states and places each knob. A tap on a toggle row posts a message whose handler moves
 * that knob one step per message, re-posting itself until the knob passes its end, then saves the
 * new state. onDraw reads the knob offsets and flags, touch handling sets the pressed row and back
 * icon, and every touch ends in a redraw.
 */
package com.lantatix.bellandwallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import hz.dodo.DSView;
import hz.dodo.FileUtil;
import hz.dodo.ImgMng;
import hz.dodo.Logger;
import hz.dodo.PaintUtil;

import java.io.File;

/***
 * 设置界面
 * 
 */
public class SettingView extends DSView implements Handler.Callback {

	private Main main;
	private float fullWidth;
	/** 边距 */
	private float margin;
	/** 标签栏高度,间隔条高度 */
	private float tabh, tith, itemh, drawY;
	private Paint paint;
	/** 是否自动更换壁纸 */
	private boolean isAuto, openWifi, inAt, update;
	/** 自动更换壁纸，wifi开启 关闭 位移 */
	private float autox, wifix, updatex, inAtX, density;

	private Bitmap goBmp;

	private RectF dialogRectf;
	private ImgMng imgMng;

	private Bitmap backBmp;

	private Bitmap offBmp;

	private Bitmap onBmp;

	/**
	 * Sliding knob drawn over the on or off track; its x offset within the track is autox, wifix,
	 * updatex or inAtX, from 0 (off) to the track width minus the knob width (on).
	 */
	private Bitmap onoffBmp;

	/**
	 * SD card root path from setData; null blocks the 2/3/4G update toggle, whose marker file
	 * lives under this path.
	 */
	private String sdpath;

	/**
	 * Bound to this view's handleMessage on the thread that builds the view; it drives the knob
	 * slide animations.
	 */
	private Handler handler;

	public SettingView(Main con, int w, int h) {
		super(con, w, h);
		main = con;
		fullWidth = w;
		// Scales sizes from a 1080-pixel-wide design; for w = 720 it is about 0.667, so the
		// 43-pixel inset below becomes about 28.7.
		density = fullWidth / 1080f;
		// Heights scale from an 1845-pixel-tall design with integer division before the float
		// store: h = 1280 gives tabh and itemh 1280*150/1845 = 104 and tith 1280*120/1845 = 83.
		tabh = (h * 150 / 1845);
		itemh = h * 150 / 1845;
		margin = main.marginRL;
		tith = (h * 120 / 1845);
		handler = new Handler(this);

		// The shared PaintUtil paint object is used, so onDraw sets colour and text size before
		// each draw rather than relying on earlier state.
		paint = PaintUtil.paint;

		dialogRectf = new RectF();
		dialogRectf.left = 43 * density;
		dialogRectf.right = fullWidth - dialogRectf.left;

		imgMng = ImgMng.getInstance(main);

		backBmp = imgMng.getBmId(R.drawable.fanhui);

		offBmp = imgMng.getBmId(R.drawable.off);
		onBmp = imgMng.getBmId(R.drawable.on);

		onoffBmp = imgMng.getBmId(R.drawable.onoff);
	}

	/**
	 * Pressed link row: 2 is feedback, 3 is about, -1 is none; onDraw shades the matching row.
	 */
	private int touchDownIndex = -1;

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(PaintUtil.pfd);
		canvas.drawColor(DR.clr_set_bg);
		try {
			// 标签栏导航栏
			rectf.set(0, topy, fullWidth, topy + tabh);
			paint.setColor(DR.color_tab);
			canvas.drawRect(rectf, paint);
			paint.setColor(DR.clr_line);
			canvas.drawLine(0, topy + tabh, fullWidth, topy + tabh, paint);

			paint.setTextSize(PaintUtil.fontS_1);
			paint.setColor(DR.clr_txt_black_3);
			String tmpstr = "设置";
			canvas.drawText(tmpstr, (fullWidth - paint.measureText(tmpstr)) / 2, topy + tabh / 2 + PaintUtil.fontHH_1, paint);

			canvas.drawBitmap(backBmp, margin, topy + (((int) tabh) - backBmp.getHeight()) / 2, null);

			// drawY walks down the screen adding each section's height; the touch tests assume the
			// same order of tab bar, strip, four toggle rows, strip, feedback, about.
			drawY = topy + tabh;

			paint.setColor(DR.clr_set_tit);
			canvas.drawRect(0, drawY, fullWidth, drawY + tith, paint);
			paint.setColor(DR.clr_line);
			canvas.drawLine(0, drawY, fullWidth, drawY, paint);

			drawY = drawY + tith;
			canvas.drawLine(0, drawY, fullWidth, drawY, paint);
			paint.setColor(DR.clr_txt_black_3);
			paint.setTextSize(PaintUtil.fontS_3);
			canvas.drawText("自动切换壁纸", margin, drawY + itemh / 2 + PaintUtil.fontHH_3, paint);
			// The track is right-aligned at the margin and centred vertically in the row; the on
			// or off bitmap only picks its look, the knob is drawn separately.
			rectf.set(fullWidth - margin - onBmp.getWidth(), drawY + itemh / 2 - onBmp.getHeight() / 2, fullWidth - margin, drawY
					+ itemh / 2 + onBmp.getHeight() / 2);
			if (isAuto) {
				canvas.drawBitmap(onBmp, null, rectf, null);
			} else {
				canvas.drawBitmap(offBmp, null, rectf, null);
			}

			// The knob's left edge is the track's left edge plus autox, so 0 sits at the left
			// (off) and track width minus knob width sits flush right (on).
			rectf.left = (fullWidth - margin - onBmp.getWidth()) + autox;
			rectf.right = rectf.left + onoffBmp.getWidth();
			rectf.top = drawY + itemh / 2 - onoffBmp.getHeight() / 2;
			rectf.bottom = rectf.top + onoffBmp.getHeight();
			canvas.drawBitmap(onoffBmp, null, rectf, null);
			drawY += itemh;
			paint.setColor(DR.clr_line);
			canvas.drawLine(margin, drawY, fullWidth - margin, drawY, paint);

			paint.setColor(DR.clr_txt_black_3);
			canvas.drawText("WIFI下自动下载壁纸", margin, drawY + itemh / 2 + PaintUtil.fontHH_3, paint);
			rectf.set(fullWidth - margin - onBmp.getWidth(), drawY + itemh / 2 - onBmp.getHeight() / 2, fullWidth - margin, drawY
					+ itemh / 2 + onBmp.getHeight() / 2);
			if (openWifi) {
				canvas.drawBitmap(onBmp, null, rectf, null);
			} else {
				canvas.drawBitmap(offBmp, null, rectf, null);
			}
			rectf.left = (fullWidth - margin - offBmp.getWidth()) + wifix;
			rectf.right = rectf.left + onoffBmp.getWidth();
			rectf.top = drawY + itemh / 2 - onoffBmp.getHeight() / 2;
			rectf.bottom = rectf.top + onoffBmp.getHeight();
			canvas.drawBitmap(onoffBmp, null, rectf, null);
			drawY += itemh;
			paint.setColor(DR.clr_line);
			canvas.drawLine(margin, drawY, fullWidth - margin, drawY, paint);

			paint.setColor(DR.clr_txt_black_3);
			// This row has a two-line label placed 52 and 102 design pixels down the row on the
			// 1845 scale instead of being centred.
			canvas.drawText("2/3/4G网络自动更新壁纸", margin, drawY + 52 * vh / 1845 + PaintUtil.fontHH_3, paint);
			paint.setColor(DR.clr_set_item_two);
			paint.setTextSize(PaintUtil.fontS_5);
			canvas.drawText("开启后仅更新当前类别的壁纸", margin, drawY + 102 * vh / 1845 + PaintUtil.fontHH_5, paint);
			paint.setTextSize(PaintUtil.fontS_3);
			rectf.set(fullWidth - margin - onBmp.getWidth(), drawY + itemh / 2 - onBmp.getHeight() / 2, fullWidth - margin, drawY
					+ itemh / 2 + onBmp.getHeight() / 2);
			if (update) {
				canvas.drawBitmap(onBmp, null, rectf, null);
			} else {
				canvas.drawBitmap(offBmp, null, rectf, null);
			}

			rectf.left = (fullWidth - margin - offBmp.getWidth()) + updatex;
			rectf.right = rectf.left + onoffBmp.getWidth();
			rectf.top = drawY + itemh / 2 - onoffBmp.getHeight() / 2;
			rectf.bottom = rectf.top + onoffBmp.getHeight();
			canvas.drawBitmap(onoffBmp, null, rectf, null);

			drawY += itemh;
			paint.setColor(DR.clr_line);
			canvas.drawLine(margin, drawY, fullWidth - margin, drawY, paint);

			paint.setColor(DR.clr_txt_black_3);
			canvas.drawText("开启进入小窗口模式", margin, drawY + itemh / 2 + PaintUtil.fontHH_3, paint);
			rectf.set(fullWidth - margin - onBmp.getWidth(), drawY + itemh / 2 - onBmp.getHeight() / 2, fullWidth - margin, drawY
					+ itemh / 2 + onBmp.getHeight() / 2);
			if (inAt) {
				canvas.drawBitmap(onBmp, null, rectf, null);
			} else {
				canvas.drawBitmap(offBmp, null, rectf, null);
			}

			rectf.left = (fullWidth - margin - offBmp.getWidth()) + inAtX;
			rectf.right = rectf.left + onoffBmp.getWidth();
			rectf.top = drawY + itemh / 2 - onoffBmp.getHeight() / 2;
			rectf.bottom = rectf.top + onoffBmp.getHeight();
			canvas.drawBitmap(onoffBmp, null, rectf, null);
			drawY += itemh;
			paint.setColor(DR.clr_set_tit);
			canvas.drawRect(0, drawY, fullWidth, drawY + tith, paint);
			paint.setColor(DR.clr_line);
			canvas.drawLine(0, drawY, fullWidth, drawY, paint);
			drawY = drawY + tith;
			canvas.drawLine(0, drawY, fullWidth, drawY, paint);
			paint.setColor(DR.clr_txt_black_3);
			paint.setColor(DR.clr_line);
			canvas.drawLine(margin, drawY, fullWidth - margin, drawY, paint);
			// Both the pressed and idle states use the same arrow drawable, so pressing only adds
			// the row shading.
			goBmp = imgMng.getBmId(R.drawable.img_go_d);
			if (touchDownIndex == 2) {
				goBmp = imgMng.getBmId(R.drawable.img_go_d);
				// Shading starts one pixel below the divider so the line stays visible.
				rectf.set(0, drawY + 1, fullWidth, drawY + itemh);
				paint.setColor(DR.clr_set_item_down);
				canvas.drawRect(rectf, paint);
			}
			canvas.drawBitmap(goBmp, fullWidth - margin - goBmp.getWidth(), drawY + itemh / 2 - goBmp.getHeight() / 2, paint);
			paint.setColor(DR.clr_txt_black_3);
			canvas.drawText("问题反馈", margin, drawY + itemh / 2 + PaintUtil.fontHH_3, paint);
			drawY += itemh;
			paint.setColor(DR.clr_line);
			canvas.drawLine(margin, drawY, fullWidth - margin, drawY, paint);
			goBmp = imgMng.getBmId(R.drawable.img_go_d);
			if (touchDownIndex == 3) {
				goBmp = imgMng.getBmId(R.drawable.img_go_d);
				rectf.set(0, drawY + 1, fullWidth, drawY + itemh);
				paint.setColor(DR.clr_set_item_down);
				canvas.drawRect(rectf, paint);
			}
			paint.setColor(DR.clr_txt_black_3);
			canvas.drawText("关于", margin, drawY + itemh / 2 + PaintUtil.fontHH_3, paint);
			canvas.drawBitmap(goBmp, fullWidth - margin - goBmp.getWidth(), drawY + (itemh - goBmp.getHeight()) / 2, paint);
			drawY += itemh;
			paint.setColor(DR.clr_line);
			canvas.drawLine(0, drawY, fullWidth, drawY, paint);
			paint.setColor(DR.clr_set_tit);
			// Fills the rest of the view down to vh with the strip colour.
			canvas.drawRect(0, drawY + 1, fullWidth, vh, paint);
		} catch (Exception e) {
			Logger.e("settingview_ondraw", e.toString());
		}
	}

	/**
	 * Sets pressed feedback: the back icon when the press is in the left fifth of the tab bar, or
	 * touchDownIndex for the feedback (2) or about (3) row. Presses on the toggle rows and strips
	 * fall into the empty branch and change nothing until release; the link row bounds are strict,
	 * so a press exactly on a divider selects nothing.
	 */
	private void touchDown() {
		if (tdy < tabh) {
			if (tdx < (fullWidth / 5)) {
				backBmp = imgMng.getBmId(R.drawable.fanhuidianji);
			}
		} else if (tdy < (tabh + itemh) || tdy < (tabh + (itemh * 2)) || tdy < (tabh + (itemh * 3)) || (tdy < (tabh + ((itemh * 4) + tith * 2)) && tdy > (tabh + ((itemh * 3) + tith * 2)))) {

		} else if (tdy < (tabh + ((itemh * 5) + tith * 2)) && tdy > (tabh + ((itemh * 4) + tith * 2))) {
			touchDownIndex = 2;
		} else if (tdy < (tabh + ((itemh * 6) + tith * 2)) && tdy > (tabh + ((itemh * 5) + tith * 2))) {
			touchDownIndex = 3;
		}
	}

	/**
	 * Clears pressed state and restores the back icon, then, unless the gesture moved, acts on the
	 * row under the release point. The auto-switch band starts right below the tab bar, so a tap
	 * on the first strip also flips it. Each toggle posts the code that slides its knob to the
	 * other end: even turns on, odd turns off (0/1 auto, 2/3 update, 4/5 wifi, 6/7 small window).
	 */
	private void touchUp() {
		touchDownIndex = -1;

		backBmp = imgMng.getBmId(R.drawable.fanhui);
		if (bmoved) {

		} else {
			if (tuy < tabh) {
				if (tux < (fullWidth / 5)) {
					main.change2MainView(false);
				}
			} else if (tuy < (tabh + itemh + tith)) {// 自动切换
				if (isAuto) {
					handler.sendEmptyMessage(1);
				} else {
					handler.sendEmptyMessage(0);
				}
			} else if (tuy < (tabh + itemh * 2 + tith)) {
				// /openwifi
				if (openWifi) {
					handler.sendEmptyMessage(5);
				} else {
					handler.sendEmptyMessage(4);
				}
			} else if (tuy < (tabh + itemh * 3 + tith)) {
				// Without an SD card the update marker cannot be stored, so a toast request goes
				// to Main's handler instead of starting the slide.
				if (sdpath == null) {
					Message msg = Message.obtain();
					msg.what = main.UPDATE_TOAST;
					msg.obj = "没有检测到SD卡，无法设置";
					main.handler.sendMessage(msg);
				} else {
					if (update) {
						handler.sendEmptyMessage(3);
					} else {
						handler.sendEmptyMessage(2);
					}
				}
			} else if (tuy < (tabh + (itemh * 4) + tith) && tuy > (tabh + (itemh * 3) + tith)) {
				if (inAt) {
					handler.sendEmptyMessage(7);
				} else {
					handler.sendEmptyMessage(6);
				}
			} else if (tuy < (tabh + (itemh * 5) + tith * 2) && tuy > (tabh + (itemh * 4) + tith * 2)) {
				// 问题反馈
				main.change2VFeedBack();
			} else if (tuy < (tabh + (itemh * 6) + tith * 2) && tuy > (tabh + (itemh * 5) + tith * 2)) {
				// 关于
				main.change2AboutView();
			}
		}
	}

	/**
	 * Drops pressed feedback once the finger leaves where it started: the back icon outside the
	 * left fifth of the tab bar, the feedback or about highlight outside its row.
	 */
	private void touchMove() {
		if (tmy > tabh || tmx > (fullWidth / 5)) {
			backBmp = imgMng.getBmId(R.drawable.fanhui);
		}
		if ((tmy > (tabh + (itemh * 6) + tith * 2) || tmy < (tabh + (itemh * 5) + tith * 2)) && touchDownIndex == 3) {
			touchDownIndex = -1;
		}
		if ((tmy > (tabh + (itemh * 5) + tith * 2) || tmy < (tabh + (itemh * 4) + tith * 2)) && touchDownIndex == 2) {
			touchDownIndex = -1;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The helpers below read tdx/tdy, tmx/tmy, tux/tuy and bmoved, which this class never
		// assigns itself.
		super.touch_event(event);
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDown();
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove();
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				break;
			default:
			}
		} catch (Exception e) {
			Logger.e("settingview_ontouch", event.getAction() + e.toString());
		}
		// Redraws after every event so pressed states set above show at once; returning true keeps
		// receiving the rest of the gesture.
		postInvalidate();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Same as tapping the back icon.
			main.change2MainView(false);
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Call before showing the view: reads the SD path and the four saved flags and snaps each knob
	 * to 0 or to track width minus knob width, so the screen opens without animating. A failure is
	 * logged and leaves the fields not yet read as they were.
	 */
	public void setData() {
		update(0);
		try {
			sdpath = SDCards.getSDCardPath(main);
			isAuto = ChangeService.isWpChange(main);
			openWifi = ChangeService.isWifiOpen(main);
			inAt = ChangeService.isInAt(main);
			if (openWifi) {
				wifix = onBmp.getWidth() - onoffBmp.getWidth();
			} else {
				wifix = 0;
			}
			if (isAuto) {
				autox = onBmp.getWidth() - onoffBmp.getWidth();
			} else {
				autox = 0;
			}
			update = ChangeService.isUpdate(main);
			if (update) {
				updatex = onBmp.getWidth() - onoffBmp.getWidth();
			} else {
				updatex = 0;
			}
			if (inAt) {
				inAtX = onBmp.getWidth() - onoffBmp.getWidth();
			} else {
				inAtX = 0;
			}
		} catch (Exception e) {
			Logger.e("sv_setData", e.toString());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// One animation step is a fifth of the knob's travel; a 100-pixel track and 40-pixel knob
		// give max 60 and space 12.
		float max = onBmp.getWidth() - onoffBmp.getWidth();
		float space = max / 5;
		final int what = msg.what;
		// Re-posting the same code before acting keeps the slide going one step per message until
		// the end branch clears the queued copy with removeMessages.
		handler.sendEmptyMessage(what);
		switch (what) {
		case 0:
			autox = autox + space;
			// The slide ends only once the offset passes max by two steps, about eight messages
			// from 0 (12, 24 … 96 with space 12), then snaps to max and saves; until then the knob
			// is drawn past the track end.
			if (autox > max + space * 2) {
				autox = max;
				isAuto = true;
				ChangeService.openWpChange(main);
				handler.removeMessages(0);
			}
			postInvalidate();
			break;
		case 1:
			autox = autox - space;
			// Mirror of the turn-on case: the offset must fall two steps below 0 before snapping
			// to 0 and saving.
			if (autox < -space * 2) {
				autox = 0;
				isAuto = false;
				ChangeService.closeWpChange(main);
				handler.removeMessages(1);
			}
			postInvalidate();
			break;
		case 2:
			updatex = updatex + space;
			if (updatex > max + space * 2) {
				updatex = max;
				update = true;
				// The update setting is kept as a marker file under the SD card path; this case
				// creates it and case 3 deletes it.
				main.fileUtil.write("", sdpath + "/.dodo/wallpaper/upadte");
				handler.removeMessages(2);
			}
			postInvalidate();
			break;
		case 3:
			updatex = updatex - space;
			if (updatex < -space * 2) {
				updatex = 0;
				update = false;
				FileUtil.delete(new File(sdpath + "/.dodo/wallpaper/upadte"));
				handler.removeMessages(3);
			}
			postInvalidate();
			break;
		case 4:
			wifix = wifix + space;
			if (wifix > max + space * 2) {
				wifix = max;
				openWifi = true;
				// The wifi setting is stored inversely: turning it on deletes the private
				// iswifiopen file and turning it off writes it.
				FileUtil.deletePrivate(main, "iswifiopen");
				handler.removeMessages(4);
			}
			postInvalidate();
			break;
		case 5:
			wifix = wifix - space;
			if (wifix < -space * 2) {
				wifix = 0;
				openWifi = false;
				main.fileUtil.writePrivate(main, "iswifiopen", "");
				handler.removeMessages(5);
			}
			postInvalidate();
			break;
		case 6:
			inAtX = inAtX + space;
			if (inAtX > max + space * 2) {
				inAtX = max;
				inAt = true;
				ChangeService.openInAt(main);
				handler.removeMessages(6);
			}
			postInvalidate();
			break;
		case 7:
			inAtX = inAtX - space;
			if (inAtX < -space * 2) {
				inAtX = 0;
				inAt = false;
				ChangeService.closeInAt(main);
				handler.removeMessages(7);
			}
			postInvalidate();
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handling run too.
		return false;
	}
}
