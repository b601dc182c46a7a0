/*
 * Shows a row of s_c screens, each fw wide, that a horizontal drag slides through. onDraw draws
 * the current screen and its two neighbours, but only those that overlap the view, calling
 * drawBottom, drawView and drawOver in that order at each screen's left offset. onTouchEvent moves
 * that offset with the finger. On release it steps s_i by at most one screen and calls onComplete.
 * update sets the count and index from outside and drops any drag in progress.
 */
package com.lantatix.bellandwallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import hz.dodo.HZDodo;

/**
 * A view of fw x fh whose content is s_c screens side by side, s_i the one showing. A horizontal
 * drag pulls the next or previous screen in; on release it settles on one.
 */
public abstract class DHView extends View {
	protected int fw, fh;
	public int s_c = 1, s_i;
	/**
	 * Touch points of the last down, move and up, in view pixels; subclasses can read them, for
	 * example tux and tuy after a tap.
	 */
	public int tdx, tdy, tmx, tmy, tux, tuy;
	/** Within this distance a touch is still a tap. */
	public int valve = HZDodo.sill;
	/**
	 * The drag offset in pixels; 0 means no drag, which is how release tells a tap from a swipe.
	 */
	private int dx;

	public DHView(Context ctx, int fw, int fh) {
		super(ctx);
		this.fw = fw;
		this.fh = fh;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestFocus();
	}

	protected abstract void drawBottom(Canvas canvas, int bi);

	protected abstract void drawView(Canvas canvas, int screen, int bi);

	protected abstract void drawOver(Canvas canvas, int bi);

	/** Called once a drag has settled on screen s_i. */
	protected abstract void onComplete(int s_i);

	public void update(int count, int index) {
		// Both values are clamped: a count of 0 gives one screen, and with a count of 3 an index
		// of 5 becomes 2 and -1 becomes 0.
		s_c = Math.max(1, count);
		s_i = Math.max(0, Math.min(index, s_c - 1));
		dx = 0;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int screen = s_i - 1; screen <= s_i + 1; screen++) {
			// bi is the screen's left edge: with fw 1080, s_i 2 and dx -300, screen 2 sits at
			// -300, screen 3 at 780 and screen 1 at -1380, which is skipped; with dx 0 only s_i is
			// drawn.
			int bi = dx + (screen - s_i) * fw;
			if (screen >= 0 && screen < s_c && bi > -fw && bi < fw) {
				drawBottom(canvas, bi);
				drawView(canvas, screen, bi);
				drawOver(canvas, bi);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			tdx = tmx = x;
			tdy = tmy = y;
			dx = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			tmx = x;
			tmy = y;
			// Before a drag starts, a move of valve pixels or less keeps dx at 0; once it has
			// started, it follows the finger even back inside valve.
			if (dx != 0 || Math.abs(tmx - tdx) > valve) {
				dx = tmx - tdx;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tux = x;
			tuy = y;
			if (dx != 0) {
				// A quarter of the width decides: with fw 1080 a drag of -300 moves to the next
				// screen and -200 stays; at either end the index does not change, yet onComplete
				// is still called after any drag.
				if (dx < -fw / 4 && s_i < s_c - 1) {
					s_i++;
				} else if (dx > fw / 4 && s_i > 0) {
					s_i--;
				}
				dx = 0;
				onComplete(s_i);
			}
			break;
		}
		postInvalidate();
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}
}
