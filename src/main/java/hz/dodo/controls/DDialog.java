/*
 * Draws the whole dialog in one full-screen view, Face, over a translucent theme. A press and
 * release on the same button becomes callback.onClick. Geometry lives in box: the top third is the
 * title band, the middle third holds the content line and the bottom third the two buttons, split
 * at its centre. button maps touches by the same thirds, so drawing and hit tests stay in line.
 * answer dismisses before calling back, and Back reaches it through onCancel with position 2.
 */
package hz.dodo.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import hz.dodo.HZDR;
import hz.dodo.PaintUtil;

/**
 * A two-button question over a dimmed fw x fh screen. The box spans the middle quarter of the
 * height; its lower third holds the buttons. Callback positions: 0 left, 1 right, 2 closed
 * otherwise (Back).
 */
public class DDialog extends Dialog implements DialogInterface.OnCancelListener {
	public interface Callback {
		void onClick(int position, String tag);
	}

	/** The box, in the fw x fh screen. */
	private final RectF box;
	private String title = "", content = "", left = "", right = "";
	private Callback callback;
	private String tag;
	private int pressed = -1;

	public DDialog(Context ctx, int fw, int fh) {
		super(ctx, android.R.style.Theme_Translucent_NoTitleBar);
		// With fw 1080 and fh 1600 the box runs from 90 to 990 across and 600 to 1000 down, and
		// the buttons take y from about 867.
		box = new RectF(fw / 12f, fh * 3 / 8f, fw * 11 / 12f, fh * 5 / 8f);
		setContentView(new Face(ctx));
		setOnCancelListener(this);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setBtn(String left, String right) {
		this.left = left;
		this.right = right;
	}

	/** Shows the dialog unless it already shows. */
	public void show(Callback cb, String tag) {
		// A second call while showing keeps the first callback and tag.
		if (isShowing()) {
			return;
		}
		this.callback = cb;
		this.tag = tag;
		show();
	}

	@Override
	public void onCancel(DialogInterface d) {
		answer(2);
	}

	private void answer(int position) {
		// The dialog is gone before the callback runs.
		dismiss();
		if (callback != null) {
			callback.onClick(position, tag);
		}
	}

	/** 0 or 1 for a point on a button, else -1. */
	private int button(float x, float y) {
		if (!box.contains(x, y) || y < box.bottom - box.height() / 3) {
			return -1;
		}
		return x < box.centerX() ? 0 : 1;
	}

	private class Face extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Face(Context ctx) {
			super(ctx);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Fills the whole screen first, so everything outside the box is dimmed.
			canvas.drawColor(HZDR.clr_dialog_bg);
			float unit = box.height() / 3;
			paint.setColor(HZDR.clr_dialog_rect);
			canvas.drawRect(box, paint);
			paint.setColor(HZDR.clr_dialog_title_bg);
			canvas.drawRect(box.left, box.top, box.right, box.top + unit, paint);
			paint.setTextSize(PaintUtil.fontS_2);
			text(canvas, title, box.centerX(), box.top + unit / 2, HZDR.clr_txt_white);
			paint.setTextSize(PaintUtil.fontS_3);
			text(canvas, content, box.centerX(), box.top + unit * 3 / 2, HZDR.clr_txt_black);
			paint.setColor(pressed == 0 ? HZDR.clr_btn_cancel_press : HZDR.clr_btn_cancel_normal);
			// The 1 px gaps on each side of the centre leave a 2 px line between the buttons.
			canvas.drawRect(box.left, box.bottom - unit, box.centerX() - 1, box.bottom, paint);
			paint.setColor(pressed == 1 ? HZDR.clr_btn_sure_press : HZDR.clr_btn_sure_normal);
			canvas.drawRect(box.centerX() + 1, box.bottom - unit, box.right, box.bottom, paint);
			text(canvas, left, (box.left + box.centerX()) / 2, box.bottom - unit / 2, HZDR.clr_white);
			text(canvas, right, (box.right + box.centerX()) / 2, box.bottom - unit / 2, HZDR.clr_white);
		}

		private void text(Canvas canvas, String s, float cx, float cy, int color) {
			paint.setColor(color);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Centres the line on cx and cy the same way PaintUtil's offsets do.
			canvas.drawText(s, cx - paint.measureText(s) / 2, cy - (fm.ascent + fm.descent) / 2, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			int b = button(e.getX(), e.getY());
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = b;
			} else if (e.getAction() == MotionEvent.ACTION_MOVE && b != pressed) {
				pressed = -1;
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				int p = pressed;
				pressed = -1;
				// A touch outside both buttons gives -1 and never answers.
				if (p >= 0 && p == b) {
					answer(p);
				}
			}
			invalidate();
			return true;
		}
	}
}
