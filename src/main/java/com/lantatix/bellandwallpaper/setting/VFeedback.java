/*
 * Builds the feedback form as a vertical LinearLayout: a title-bar Button, two EditTexts and a
 * send Button, all sized from fw and fh. Each box reloads its draft from a private file through
 * Main's FileUtil and rewrites that file on every change, so a draft survives the view being
 * rebuilt. The send Button calls send, which posts the trimmed text and phone number through
 * Main's PostLog and then deletes both draft files. The title bar's Button calls the Callback's
 * onClickBack.
 */
package com.lantatix.bellandwallpaper.setting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lantatix.bellandwallpaper.DR;
import com.lantatix.bellandwallpaper.Main;
import com.lantatix.bellandwallpaper.Util;

import hz.dodo.FileUtil;
import hz.dodo.ImgMng;
import hz.dodo.PaintUtil;

/**
 * 问题反馈: a title bar with back, a box for the feedback, one for a phone number, and the send
 * button. What is typed is kept in private files until it is sent. Back is Main's.
 */
public class VFeedback extends LinearLayout {

	public interface Callback {
		void onClickBack();

		void sendTimeOut();
	}

	/** The log type of a feedback post. */
	static final int TYPE_FEEDBACK = 3;

	private final Main main;
	private final Callback callback;
	final EditText content, tel;
	final Button send;

	public VFeedback(Main main, int fw, int fh, int backId, int backSelId, int sendId, int sendSelId, Callback callback) {
		super(main);
		this.main = main;
		this.callback = callback;
		setOrientation(VERTICAL);
		setBackgroundColor(0xfffafafa);
		// tabh matches VAbout's title bar, 150 on a 1845 high screen; margin comes from Main.
		int tabh = fh * 150 / 1845, margin = main.marginRL;
		addView(new Button(backId, backSelId, "问题反馈", fw, tabh), new LayoutParams(fw, tabh));
		content = box("请输入您的问题或建议", DR.feed_back_content, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		content.setGravity(Gravity.TOP);
		tel = box("联系电话（选填）", DR.feed_back_tel, InputType.TYPE_CLASS_PHONE);
		LayoutParams lp = new LayoutParams(fw - 2 * margin, fh / 4);
		lp.setMargins(margin, margin, margin, 0);
		addView(content, lp);
		lp = new LayoutParams(fw - 2 * margin, LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, margin, 0);
		addView(tel, lp);
		// A null title makes the Button centre its image and call send on a tap.
		send = new Button(sendId, sendSelId, null, fw, fh / 10);
		addView(send, new LayoutParams(fw, fh / 10));
	}

	private EditText box(String hint, final String file, int inputType) {
		EditText et = new EditText(getContext());
		et.setHint(hint);
		et.setInputType(inputType);
		et.setTextSize(0, PaintUtil.fontS_3);
		et.setTextColor(DR.clr_txt_black_3);
		// The kept text is set before the watcher is added, so restoring it does not write the
		// file back.
		String kept = main.fileUtil.readPrivate(main, file);
		if (kept != null) {
			et.setText(kept);
		}
		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Every edit rewrites the whole file with the box's current text.
				main.fileUtil.writePrivate(main, file, s.toString());
			}
		});
		return et;
	}

	/** Sends the feedback; an empty text is refused with a tip. */
	void send() {
		String text = content.getText().toString().trim();
		if (text.length() == 0) {
			main.showTip("请输入反馈内容");
			return;
		}
		// After posting, the draft files are deleted but the boxes keep their text, so the next
		// edit writes a draft again.
		main.sendFeedbackTimerout();
		// The phone number may be empty; the whole content=...&tel=... string is the info that
		// PostLog encodes as one value.
		main.postLog.post(TYPE_FEEDBACK, Util.concatStr("content=", text, "&tel=", tel.getText().toString().trim()), "feedback");
		FileUtil.deletePrivate(main, DR.feed_back_content);
		FileUtil.deletePrivate(main, DR.feed_back_tel);
	}

	/**
	 * The title bar (with a title: back sits at its left) or the send button (without one: the
	 * image is centred), drawn with the pressed image while pressed.
	 */
	class Button extends View {
		private final Bitmap normal, pressed;
		private final String title;
		private final int w, h;
		private boolean down;

		Button(int id, int selId, String title, int w, int h) {
			super(main);
			ImgMng im = ImgMng.getInstance(main);
			normal = im.getBmId(id);
			pressed = im.getBmId(selId);
			this.title = title;
			this.w = w;
			this.h = h;
		}

		private boolean onImage(float x) {
			// Without a title only the image responds: with w 1080 and a 400 wide image, x runs
			// from 340 to 740; with a title, it is the left fifth of the bar.
			return title == null ? Math.abs(x - w / 2f) < normal.getWidth() / 2f : x < w / 5f;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Bitmap bm = down ? pressed : normal;
			if (title != null) {
				canvas.drawColor(0xfff7f7f7);
				PaintUtil.paint.setTextSize(PaintUtil.fontS_1);
				PaintUtil.paint.setColor(DR.clr_txt_black_3);
				canvas.drawText(title, (w - PaintUtil.paint.measureText(title)) / 2, h / 2f + PaintUtil.fontHH_1, PaintUtil.paint);
				canvas.drawBitmap(bm, w * 60 / 1080f, (h - bm.getHeight()) / 2f, null);
			} else {
				canvas.drawBitmap(bm, (w - bm.getWidth()) / 2f, (h - bm.getHeight()) / 2f, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The point must also lie within the view's height, so a finger dragged off the top or
			// bottom releases the press.
			boolean on = onImage(event.getX()) && event.getY() >= 0 && event.getY() < h;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				down = on;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Leaving the image drops the press, and coming back does not restore it.
				down &= on;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (down && on) {
					if (title == null) {
						send();
					} else {
						callback.onClickBack();
					}
				}
				down = false;
			}
			invalidate();
			return true;
		}
	}
}
