/*
 * Scrolls a fixed-size view vertically through View.scrollTo, so subclasses draw in content
 * coordinates while touch_event turns drags into topy. Subclasses set totalh and call touch_event
 * from their onTouchEvent, then read the recorded points and bmoved. draw_scroller paints a thumb
 * whose size and position follow topy and totalh.
 */
package hz.dodo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * A screen of vw x vh whose content, totalh high, scrolls vertically. Subclasses draw in list
 * coordinates; the view is scrolled by topy. A drag may pull past either end by a fifth of the
 * screen and springs back on release.
 */
public class DSView extends View {
	public int vw, vh;
	/**
	 * topy is the scroll offset, totalh the content height, and tth the height above the
	 * scroller's track.
	 */
	public int topy, totalh, tth;
	public int sl_unith, sl_dy;
	public float sl_radius;
	public RectF rectf = new RectF();
	public float tdx, tdy, tmx, tmy, tux, tuy;
	public boolean bmoved;
	/**
	 * topy at the down event, so the drag is measured from where the content stood.
	 */
	private int downTopy;

	public DSView(Context ctx) {
		super(ctx);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public DSView(Context ctx, int vw, int vh) {
		this(ctx);
		this.vw = vw;
		this.vh = vh;
		sl_radius = vw / 144f;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestFocus();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (vw > 0 && vh > 0) {
			setMeasuredDimension(vw, vh);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Records the touch points and drags the content. */
	public void touch_event(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			tdx = tmx = event.getX();
			tdy = tmy = event.getY();
			bmoved = false;
			downTopy = topy;
			break;
		case MotionEvent.ACTION_MOVE:
			tmx = event.getX();
			tmy = event.getY();
			if (Math.abs(tmx - tdx) > HZDodo.sill || Math.abs(tmy - tdy) > HZDodo.sill) {
				bmoved = true;
			}
			if (bmoved && totalh > vh) {
				// With vh 1000 and totalh 3000 the range is -200 to 2200, and a finger moved up
				// 500 from topy 0 gives 500.
				scrollTop(Math.max(-vh / 5, Math.min(totalh - vh + vh / 5, downTopy - (int) (tmy - tdy))));
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tux = event.getX();
			tuy = event.getY();
			// Settles inside 0 to totalh - vh; when the content is shorter than the view, totalh -
			// vh is negative and the max makes it 0.
			scrollTop(Math.max(0, Math.min(totalh - vh, topy)));
			break;
		}
	}

	private void scrollTop(int y) {
		topy = y;
		// scrollTo shifts the drawing origin, which is how subclasses keep drawing in content
		// coordinates.
		scrollTo(0, topy);
		postInvalidate();
	}

	/** Back to the top. */
	public void update(int y) {
		scrollTop(0);
	}

	public void update(String s) {
		scrollTop(0);
	}

	/** The scroll thumb at the right edge. */
	protected void draw_scroller(Canvas canvas, Paint paint) {
		if (totalh > vh) {
			// The thumb scales the track vh - tth by vh / totalh and is drawn in content
			// coordinates, so topy is added; with vh 1000, tth 100, totalh 3000 and topy 900 it is
			// 300 high, at content y 1270 and screen y 370.
			sl_unith = (vh - tth) * vh / totalh;
			sl_dy = topy * (vh - tth) / totalh;
			rectf.set(vw - vw / 72f, topy + tth + sl_dy, vw - vw / 360f, topy + tth + sl_dy + sl_unith);
			canvas.drawRoundRect(rectf, sl_radius, sl_radius, paint);
		}
	}
}
