/*
 * Shows the wallpapers of one group as thumbnails, ten per page in two rows of five, on top of the
 * paged DHView base, with a bottom bar holding page dots, the current group name and an
 * auto-change toggle, plus an optional grid of group names. Touches flow from onTouchEvent into
 * touchDown, touchMove and touchUp, which hit-test raw coordinates against the layout values
 * computed in the constructor, so drawing and hit-testing must change together. The stored
 * "wp_count" counter gates a first-use hint: below 3 an example image is drawn and taps only step
 * the counter. Holding a thumbnail posts LONG_PRESS, whose handler starts a Timer that animates an
 * upward arrow until release. setData fills wpsList and the page count; until then drawView shows
 * only the no-wallpaper text.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import hz.dodo.FileUtil;
import hz.dodo.ImgMng;
import hz.dodo.Logger;
import hz.dodo.PaintUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WpView extends DHView implements Handler.Callback, ThumbImg.Callback
{
	/**
	 * Serves both as the Handler message id and as the long-press delay in milliseconds.
	 */
	private final int LONG_PRESS = 100;
	private Handler handler;
	private Main main;
	private int fh, fw;
	/**
	 * toph is the y where the thumbnail panel starts; the group bar spans toph - gh to toph, and
	 * the group grid, when open, takes the 2 * gh rows above that bar, with margin between them.
	 */
	private int unith, unitw, cirh, margin, dsy, ti, toph, gh, padding;
	private RectF rectf;
	/**
	 * wp_count mirrors the stored counter; it is set to 3 in memory once the hint is dismissed
	 * from its second or third stage.
	 */
	private int th, wp_count;
	private String[] ss;
	private List<String> wpsList;
	private String sdpath;
	private ImgMng imgMng;
	private String groupId, wpStr, ds;
	public boolean showGroup, auto;
	private Bitmap moveupBmp1, moveupBmp2, moveupBmp3, defaltBmp, circle_n, circle_s, loopN, loopY, exampleBmp;
	/**
	 * drawnum is the arrow frame, cycling 0 to 5; tdi is the pressed cell on the current page, or
	 * -1 for none.
	 */
	private int drawnum, radius, tdi;
	/**
	 * Ten cells per page means two rows of five; the touch code relies on that five-column split.
	 */
	private final int PER_SCREEN_COUNT = 10;
	private Timer timer;
	private TimerTask task;
	public boolean longpressed;
	private Paint paint;
	
	public WpView(Main ctx, int fw, int fh) 
	{
		super(ctx, fw, fh);
		main = ctx;
		this.fw = fw;
		this.fh = fh;
		margin = fw / 72;
		// 填充距离
		padding = 1;
		// 预览大小
		unitw = (fw - margin * 2 - padding * 7 * 2) / 5;
		// Keeps each cell at half the full-screen height-to-width ratio; for example fw 720, fh
		// 1230 and statush 50 give margin 10, unitw (720 - 20 - 14) / 5 = 137 and unith 1280 * 137
		// / 1440 = 121, and toph then leaves exactly two rows plus the dot strip below it.
		unith = (fh + main.statush) * unitw / (fw * 2);
		// 小圆点大小
		cirh = fh / 40;
		// 组高度
		gh = fh * 36 / 410;
		// 顶部高度
		toph = fh - unith * 2 - margin * 2 - padding * 5 - cirh;
		rectf = new RectF();
		paint = PaintUtil.paint;
		imgMng = ImgMng.getInstance(main);

		// 帮助向上图片
		moveupBmp1 = imgMng.getBmId(R.drawable.moveup1);
		moveupBmp2 = imgMng.getBmId(R.drawable.moveup2);
		moveupBmp3 = imgMng.getBmId(R.drawable.moveup3);
		// 没有图片的时候的默认图片
		defaltBmp = imgMng.getBmId(R.drawable.meihualo);
		// 示例图片
		exampleBmp = imgMng.getBmId(R.drawable.example1);
		// 小圆点图片
		circle_n = imgMng.getBmId(R.drawable.circle_n);
		circle_s = imgMng.getBmId(R.drawable.circle_s);
		loopN = imgMng.getBmId(R.drawable.play_n);
		loopY = imgMng.getBmId(R.drawable.pause_n);
		// The page dots are spaced by this radius in drawBottom.
		radius = circle_n.getWidth() / 2;
		
		tdi = -1;
		// The help arrow is drawn one cell height plus its own height above the panel top.
		th = toph - moveupBmp3.getHeight() - unith;
		handler = new Handler(this);
		sdpath = SDCards.getSDCardPath(main);
		// Read once here; touchUp and onKeyDown write back wp_count + 1 to storage.
		wp_count = main.sp.getInt("wp_count", 0);
	}

	/**
	 * Draws only while longpressed: dims the whole page and picks an arrow frame by drawnum, so
	 * frames 0 to 5 show moveup3, moveup2, moveup1, none, moveup1, moveup2, giving a pulsing loop.
	 */
	@Override
	protected void drawOver(Canvas canvas, int bi) 
	{
		try 
		{
			if (longpressed)
			{
				// bi is the horizontal offset of the page being drawn; every x coordinate here
				// adds it.
				rectf.set(bi, 0, fw + bi, fh);
				paint.setColor(DR.color_transparent_black5);
				canvas.drawRect(rectf, paint);
				
				if (drawnum == 0)
				{
					canvas.drawBitmap(moveupBmp3, (fw - moveupBmp3.getWidth()) / 2 + bi, th, null);
				}
				else if (drawnum == 1 || drawnum == 5)
				{
					canvas.drawBitmap(moveupBmp2, (fw - moveupBmp2.getWidth()) / 2 + bi, th, null);
				}
				else if (drawnum == 2 || drawnum == 4)
				{
					canvas.drawBitmap(moveupBmp1, (fw - moveupBmp1.getWidth()) / 2 + bi, th, null);
				}
			}
		} 
		catch (Exception e) {e.printStackTrace();}
	}
	
	@Override
	protected void drawBottom(Canvas canvas, int bi) 
	{
		try
		{
			paint.setColor(DR.color_transparent_black5);
			rectf.set(bi, toph, fw + bi, fh);
			canvas.drawRect(rectf, paint);
			
			// draw circle
			if (s_c > 1)
			{
				// Dots are centred as a row of width s_c * 2r + (s_c - 1) * r; with s_c 3 and r 6
				// that is 48, so the first dot sits at fw / 2 - 24 and each next one 18 further
				// right.
				for (int i = 0; i < s_c; i ++)
				{
					if (s_i == i)
						canvas.drawBitmap(circle_s, 
								fw / 2 + bi - (s_c * radius * 2 + radius * (s_c - 1)) / 2 + (radius * 2 + radius) * i, 
								fh - margin - cirh / 2 - radius, null);
					else 
						canvas.drawBitmap(circle_n, 
								fw / 2 + bi - (s_c * radius * 2 + radius * (s_c - 1)) / 2 + (radius * 2 + radius) * i, 
								fh - margin - cirh / 2 - radius, null);
				}
			}
			
			// draw group_name
			rectf.set(bi, toph - gh, fw * 3 / 5 + bi, toph);
			paint.setColor(DR.color_transparent_black5);
			canvas.drawRect(rectf, paint);
			
			paint.setColor(DR.color_white);
			paint.setTextSize(PaintUtil.fontS_3);
			canvas.drawText("当前：", rectf.left + margin, rectf.top + rectf.height() / 2 + PaintUtil.fontHH_3, paint);
			
			Bitmap bm = imgMng.getBmId(R.drawable.kuang);
			canvas.drawBitmap(bm, bi + fw * 0.3f - bm.getWidth() / 2, rectf.top + rectf.height()/2 - bm.getHeight()/2, null);
			paint.setColor(DR.color_white);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(rectf, paint);
			paint.setStyle(Paint.Style.FILL);
			
			// The name is cut with breakText to fit fw / 5 - 2 * margin before drawing.
			String s = main.groupMap.get(groupId);
			int l = paint.breakText(s, true, fw / 5 - 2 * margin, null);
			if (l < s.length())
				s = s.substring(0, l);
			canvas.drawText(s, rectf.left + rectf.width() / 3, rectf.top + rectf.height() / 2 + PaintUtil.fontHH_3, paint);
			// loopY or loopN may be the pressed variant set by touchDown until onTouchEvent
			// restores them on release.
			if (auto)
				canvas.drawBitmap(loopY, fw / 2 + bi - loopY.getWidth() / 2, rectf.top + rectf.height() / 2 - loopY.getHeight() / 2, paint);
			else
				canvas.drawBitmap(loopN, fw / 2 + bi - loopN.getWidth() / 2, rectf.top + rectf.height() / 2 - loopN.getHeight() / 2, paint);
			
			// draw all_name
			if (showGroup)
			{
				paint.setColor(DR.color_transparent_black5);
				// The grid sits 2 * gh high above the bar, split into two rows and five columns by
				// the lines drawn below.
				rectf.set(bi, toph - gh - margin - 2 * gh, fw + bi, toph - gh - margin);
				canvas.drawRect(rectf, paint);
				
				bm = imgMng.getBmId(R.drawable.trans_sj);
				canvas.drawBitmap(bm, fw * 2 / 5 + bi - bm.getWidth() / 2, rectf.bottom, paint);
				
				paint.setColor(DR.color_white);
				canvas.drawLine(bi, rectf.top + rectf.height() / 2, fw + bi, rectf.top + rectf.height() / 2, paint);
				canvas.drawLine(fw / 5 + bi, rectf.top, fw / 5 + bi, rectf.bottom, paint);
				canvas.drawLine(fw * 2 / 5 + bi, rectf.top, fw * 2 / 5 + bi, rectf.bottom, paint);
				canvas.drawLine(fw * 3 / 5 + bi, rectf.top, fw * 3 / 5 + bi, rectf.bottom, paint);
				canvas.drawLine(fw * 4 / 5 + bi, rectf.top, fw * 4 / 5 + bi, rectf.bottom, paint);
				
				paint.setTextSize(PaintUtil.fontS_3);
				for (int i = 0; i < main.groupIds.size(); i ++)
				{
					s = main.groupMap.get(main.groupIds.get(i));
					l = paint.breakText(s, true, fw / 5, null);
					if (l < s.length())
						s = s.substring(0, l);
					// Group i goes to column i % 5 and row i / 5, centred in its fifth of the
					// width.
					canvas.drawText(s, i % 5 * fw / 5 + bi + fw / 10 - paint.measureText(s) / 2, rectf.top + i/5 * gh + gh/2 + PaintUtil.fontHH_3, paint);
				}
			}
		}
		catch (Exception e){e.printStackTrace();}
	}

	@Override
	protected void drawView(Canvas canvas, int s_i, int bi) 
	{
		try
		{
			// s_i here is the page index passed by the base class, and it shadows the field of the
			// same name.
			if (s_i < 0 && s_i >= s_c)
			{
				return;
			}
			if (wpsList != null && wpsList.size() > 0)
			{
				// dsy is the top of the current row and advances after every fifth cell.
				dsy = toph + margin;
				// Stops at ten cells or at the list end; with 23 wallpapers, page 2 shows list
				// entries 20 to 22.
				for (int i = 0; i < wpsList.size() && (s_i * PER_SCREEN_COUNT + i) < wpsList.size() && i < PER_SCREEN_COUNT; i ++)
				{
					Bitmap bm = null;
					ds = wpsList.get(s_i * PER_SCREEN_COUNT + i);
					if (ds != null)
					{
						// Picks the source by entry: asset-list entries and names containing
						// "/1_s." or "/2_s." load from assets, entries starting with "0" load from
						// the Collection folder using the part after the first "/", and all others
						// load from the hidden wallpaper folder.
						if (main.assetList.contains(ds))
						{
							bm = imgMng.getBmAsset("wallpaper/" + ds);
						}
						else if(ds.startsWith("0"))
						{
							bm = imgMng.getBmPath(Util.concatStr(sdpath, "/dodo/DodoWallpaper/Collection/", ds.split("/")[1]));
						}
						else if(ds.contains("/1_s.") || ds.contains("/2_s."))
						{
							bm = imgMng.getBmAsset("wallpaper/" + ds);
						}
						else 
						{
							bm = imgMng.getBmPath(sdpath + "/.dodo/wallpaper/" + ds);
						}
					}
					// A white frame unitw + 2 * padding wide, stepping unitw + 3 * padding per
					// column, then inset by padding for the image.
					rectf.set(bi + margin + i % 5 * (unitw + padding * 3), dsy, bi + margin + i % 5 * (unitw + padding * 3) + unitw + padding * 2, dsy + unith + padding);
					paint.setColor(DR.color_white);
					canvas.drawRect(rectf, paint);
					
					rectf.set(rectf.left + padding, rectf.top + padding, rectf.right - padding, rectf.bottom -padding);
					paint.setColor(DR.color_white);

					try 
					{
						if (bm != null)
						{
							canvas.drawBitmap(bm, null, rectf, null);
						}
						else 
						{
							paint.setColor(DR.color_transparent_black5);
							canvas.drawRect(rectf, paint);
							
							rectf.set(rectf.left + margin, rectf.top + margin, rectf.right - margin, rectf.bottom - margin);
							// With no bitmap, the cell gets a dim fill and the default image inset
							// by margin.
							canvas.drawBitmap(defaltBmp, null, rectf, null);
						}
					} 
					catch (Exception e) 
					{
						System.out.println(e.toString());
					}
							
					// tdi is page-relative, matching i, so the pressed cell gets a white overlay.
					if (i == tdi)
					{
						paint.setColor(DR.color_transparent_white);
						canvas.drawRect(rectf, paint);
					}
					if (i % 5 == 4)
						dsy += unith + padding * 2;
					
				}
				// Hint overlay for wp_count 0 to 2: dims the canvas and draws the example image fw
				// - 8 * margin wide at its own aspect ratio, with its bottom unith + 2 * margin
				// above the screen bottom.
				if (wp_count == 0 || wp_count == 1 || wp_count == 2)
				{
					rectf.set(0, 0, fw, fh);
					canvas.drawColor(DR.color_transparent_black5);

					rectf.left = margin * 4;
					rectf.right = fw - margin * 4;
					rectf.bottom = fh - margin * 2 - unith;
					rectf.top = rectf.bottom - rectf.width() * (exampleBmp.getHeight() / (float)exampleBmp.getWidth());
					canvas.drawBitmap(exampleBmp, null, rectf, null);
				}
			}
			else 
			{
				paint.setTextSize(PaintUtil.fontS_1);
				paint.setColor(DR.color_white);
				// Splits the message into lines that fit fw - fw / 18, each centred and spaced
				// fontS_1 apart in the area below toph.
				ss = main.getDesArray("未检测到壁纸，请开启网络更新", paint, fw - fw / 18);
				if (ss != null)
				{
					for (int i = 0; i < ss.length; i ++)
						canvas.drawText(ss[i], bi + (fw - paint.measureText(ss[i]))/2, toph + (fh-toph)/2 + PaintUtil.fontHH_1 + PaintUtil.fontS_1 * i, paint);
				}
			}
		}
		catch (Exception e) 
		{
			Logger.e("main_drawscreen", e.toString());
		}
	}
	
	@Override
	protected void onComplete(int s_i) 
	{
	}
	
	/**
	 * Called only when wp_count is at least 3; maps the press to a cell index on the page.
	 */
	private void touchDown()
	{
		if (tdy > toph)
		{
			// Either touchMove or touchUp removes this message before 100 ms if the press moves or
			// ends.
			handler.sendEmptyMessageDelayed(LONG_PRESS, LONG_PRESS);
			// Row from the y offset and column from fifths of the width; for example with fw 720
			// and unith 121, a press 130 px below toph at x 300 gives row 1, column 2, so tdi is
			// 7.
			tdi = (tdy - toph) / (unith + padding * 2);
			if (tdx < fw / 5)
				tdi = tdi * 5;
			else if (tdx < fw * 2 / 5)
				tdi = tdi * 5 + 1;
			else if (tdx < fw * 3 / 5)
				tdi = tdi * 5 + 2;
			else if (tdx < fw * 4 / 5)
				tdi = tdi * 5 + 3;
			else 
				tdi = tdi * 5 + 4;
		}
		else if (tdy > toph - gh && tdx > fw * 3 / 5 - margin * 2 - loopN.getWidth() && tdx < fw * 3 / 5)
		{
			// The toggle zone ends at fw * 3 / 5 and is margin * 2 plus the icon width wide,
			// within the group bar.
			if (auto)
			{
				// Swaps in the pressed icon; onTouchEvent restores the normal one on release.
				loopY = imgMng.getBmId(R.drawable.pause_s);
			}
			else 
			{
				loopN = imgMng.getBmId(R.drawable.play_s);
			}
		}
		
		
	}
	
	
	private void touchMove()
	{
		// Uses the same row and column mapping as touchDown so the highlight and pending long
		// press can be dropped when the finger leaves the pressed cell.
		int i = (tmy - toph) / (unith + padding * 2);
		if (tmx < fw / 5)
			i = i * 5;
		else if (tmx < fw * 2 / 5)
			i = i * 5 + 1;
		else if (tmx < fw * 3 / 5)
			i = i * 5 + 2;
		else if (tmx < fw * 4 / 5)
			i = i * 5 + 3;
		else 
			i = i * 5 + 4;
		if (i != tdi)
		{
			tdi = -1;
			handler.removeMessages(LONG_PRESS);
		}
		
		// A drag that starts and stays above the grid, or above the bar when no grid is shown,
		// closes the activity, first bumping the stored counter while it is below 3.
		if (showGroup)
		{
			if (tmy < toph - gh - margin - 2 * gh && tdy < toph - gh - margin- 2 * gh)
			{
				if (wp_count < 3)
				{
					main.sp.edit().putInt("wp_count", wp_count + 1).commit();
				}
				main.finish();
			}
		}
		else if (tmy < toph - gh && tdy < toph - gh)
		{
			if (wp_count < 3)
			{
				main.sp.edit().putInt("wp_count", wp_count + 1).commit();
			}
			main.finish();
		}
		// valve is the movement threshold; passing it on either axis cancels the long press.
		if (Math.abs(tmx - tdx) > valve || Math.abs(tmy - tdy) > valve)
        {
        	longpressed = false;
        	handler.removeMessages(LONG_PRESS);
        }
	}
	
	/**
	 * Hint stages come first: at 0 the counter is stored as 1 and the view slides to the main
	 * view; at 1 or 2 it is stepped and wp_count set to 3, which hides the example overlay and
	 * enables the full touch handling below.
	 */
	private void touchUp()
	{
		tdi = -1;
		if (wp_count == 0)
		{
			main.sp.edit().putInt("wp_count", wp_count + 1).commit();
			toMain();
		}
		else if (wp_count < 3)
		{
			main.sp.edit().putInt("wp_count", wp_count + 1).commit();
			wp_count = 3;
		}
		else 
		{
			// Stops the arrow animation; the Timer is kept for the next long press.
			if (task != null)
			{
				task.cancel();
				task = null;
			}
			if (longpressed) 
			{
				longpressed = false;
				// After a long press, releasing more than fh / 6 above the press point returns to
				// the main view.
				if (tdy - tuy > fh / 6)
					toMain();
			}
			handler.removeMessages(LONG_PRESS);
			// The rest handles taps only, that is releases within valve of the press point.
			if (Math.abs(tux - tdx) <= valve && Math.abs(tuy - tdy) <= valve)
			{
				if (showGroup)
				{
					if (tuy > toph - gh - margin - 2 * gh && tuy < toph - gh - margin)
					{
						// Grid hit: row from the offset inside the grid, column by fifths; a tap
						// one row down in the fourth fifth gives t 8.
						int t = (tuy - (toph - gh - margin - 2 * gh)) / gh;
						if (tux < fw / 5)
							t = t * 5;
						else if (tux < fw * 2 / 5)
							t = t * 5 + 1;
						else if (tux < fw * 3 / 5)
							t = t * 5 + 2;
						else if (tux < fw * 4 / 5)
							t = t * 5 + 3;
						else 
							t = t * 5 + 4;
						if (t >= 0 && t < main.groupIds.size())
						{
							String id = main.groupIds.get(t);
							
							List<String> lst = main.groupIdMap.get(id);
							// Only a group that has wallpapers is switched to; otherwise a toast
							// is shown, and the grid closes in both cases.
							if (lst != null && lst.size() != 0)
							{
								groupId = id;
								wpsList.clear();
								wpsList.addAll(lst);
								
								int wpsize = wpsList.size();
								if (wpsize > 0)
								{
									// Pages round up: 10 wallpapers give 1 page, 11 give 2, 23
									// give 3.
									int ni = wpsize > PER_SCREEN_COUNT ? ((wpsize + PER_SCREEN_COUNT - 1) / PER_SCREEN_COUNT) : 1;
									update(ni, 0);
								}
							}
							else 
							{
								Toast.makeText(main, "该分类没有壁纸", Toast.LENGTH_SHORT).show();
							}
						}
					}
					showGroup = false;
				}
				else if (tuy < toph - gh)
				{
					if (wp_count < 3)
					{
						main.sp.edit().putInt("wp_count", wp_count + 1).commit();
					}
					main.finish();
				}
				else if (tuy > toph - gh && tuy < toph)
				{
					// In the bar, the second fifth opens the grid and the third toggles auto
					// change; auto flips only when the ChangeService call returns true.
					if (tux > fw / 5 && tux < fw * 2 / 5)
					{
						showGroup = true;
					}
					else if (tux > fw * 2 / 5 && tux < fw * 3 / 5)
					{
						if (ChangeService.isWpChange(main))
						{
							if (ChangeService.closeWpChange(main))
								auto = false;
						}
						else 
						{
							if (ChangeService.openWpChange(main))
								auto = true;
						}
					}
				}
				else 
				{
					ti = (tuy - toph) / (unith + padding * 2);
					if (tux < fw / 5)
						ti = ti * 5;
					else if (tux < fw * 2 / 5)
						ti = ti * 5 + 1;
					else if (tux < fw * 3 / 5)
						ti = ti * 5 + 2;
					else if (tux < fw * 4 / 5)
						ti = ti * 5 + 3;
					else 
						ti = ti * 5 + 4;
					// The cell index plus the page offset s_i * 10 picks the list entry.
					wpStr = wpsList.get(ti + s_i * PER_SCREEN_COUNT);
					// Drops everything from "_s." on and splits on "/", so an entry like
					// "12/5_s.jpg" gives group "12" and name "5".
					String[] ss = wpStr.substring(0, wpStr.indexOf("_s.")).split("/");
					if (ss != null)
					{
						// Asset entries open wallpaper/group/name.jpg from the assets and hand the
						// stream to setWp, then return.
						if (main.assetList.contains(wpStr))
						{
							try 
							{
								InputStream is = main.getAssets().open(Util.concatStr("wallpaper/", ss[0], "/", ss[1], ".jpg"));
								main.setWp(is, ss[0], ss[1], Util.concatStr("wallpaper/", ss[0], "/", ss[1], ".jpg"), false, false);
							}
							catch (IOException e){e.printStackTrace();}
							return;
						}
						String wpPath = null;
						// Group "0" maps to a jpg in the Collection folder, names "1" and "2" load
						// from assets, and anything else to a .ddg file in the hidden folder.
						if ("0".equals(ss[0]))
						{
							wpPath = Util.concatStr(sdpath, "/dodo/DodoWallpaper/Collection/", ss[1], ".jpg");
						}
						else if (ss[1].equals("1") || ss[1].equals("2"))
						{
							try 
							{
								InputStream is = main.getAssets().open(Util.concatStr("wallpaper/", ss[0], "/", ss[1], ".jpg"));
								main.setWp(is, ss[0], ss[1], Util.concatStr("wallpaper/", ss[0], "/", ss[1], ".jpg"), false, false);
							}
							catch (IOException e){e.printStackTrace();}
							return;
						}
						else
						{
							wpPath = Util.concatStr(sdpath, "/.dodo/wallpaper/", ss[0], "/", ss[1], ".ddg");
						}
						// The file is applied only when FileUtil.isExists returns it; errors while
						// opening it are ignored.
						File f = FileUtil.isExists(wpPath);
						if (f != null)
						{
							try
							{
								InputStream is = new FileInputStream(f);
								main.setWp(is, ss[0], ss[1], wpPath, false, false);
							}
							catch(Exception e){}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Switches main to its main view first, then plays a 600 ms slide up by fh while fading this
	 * view to 0.1 opacity.
	 */
	private void toMain()
	{
		main.change2MainView(true);
		
		AnimationSet as = new AnimationSet(true);
		TranslateAnimation ta = new TranslateAnimation(0,0,0,-fh);
		ta.setAnimationListener(new Animation.AnimationListener() 
		{
			public void onAnimationStart(Animation animation) 
			{
			}
			public void onAnimationRepeat(Animation animation) 
			{
			}
			public void onAnimationEnd(Animation animation) 
			{
			}
		});
		as.addAnimation(ta);
		as.addAnimation(new AlphaAnimation(1, 0.1f));
		as.setDuration(600);
		startAnimation(as);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		try 
		{
			// Below wp_count 3 the base class gets no events, so paging is off and only
			// coordinates are kept for touchUp's hint stages.
			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
					if (wp_count >= 3)
					{
						super.onTouchEvent(event);
						touchDown();
					}
					else 
					{
						tdx = (int) event.getX();
						tdy = (int) event.getY();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Moves reach the base class only below toph, so drags in the bar or grid do
					// not turn pages; while a long press is active, coordinates are just stored.
					if (wp_count >= 3 && !longpressed)
					{
						if (event.getY() > toph)
							super.onTouchEvent(event);
						touchMove();
					}
					else 
					{
						tmx = (int) event.getX();
						tmy = (int) event.getY();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (wp_count < 3)
					{
						tux = (int) event.getX();
						tuy = (int) event.getY();
					}
					else 
					{
						super.onTouchEvent(event);
					}
					touchUp();
					break;
			}
		} 
		catch (Exception e) {Logger.e("wpview_onTouchEvent", e.toString());}

		// The pressed icon shows until release; both are restored, as touchUp may switch auto.
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Restoring both icons covers the case where touchUp switched auto between press and
			// release.
			loopY = imgMng.getBmId(R.drawable.pause_n);
			loopN = imgMng.getBmId(R.drawable.play_n);
		}
		postInvalidate();
		
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back closes the group grid first, then follows the same hint stages as touchUp, and
		// otherwise finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (showGroup)
			{
				showGroup = false;
				postInvalidate();
			}
			else if (wp_count == 0)
			{
				main.sp.edit().putInt("wp_count", wp_count + 1).commit();
				toMain();
			}
			else if (wp_count < 3)
			{
				main.sp.edit().putInt("wp_count", wp_count + 1).commit();
				wp_count = 3;
				postInvalidate();
			}
			else 
				main.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Refreshes the SD path, refills wpsList from the group map and resets the pages; the redraw
	 * at the end runs even after a failure.
	 */
	public void setData(final int index) 
	{
		try 
		{
			sdpath = SDCards.getSDCardPath(main);
			if (wpsList == null)
				wpsList = new ArrayList<String>();
			else 
				wpsList.clear();
			
			boolean isAuto = ChangeService.isWpChange(main);
			// With no group chosen, takes the part before "_&" in the private "wptext" file, or
			// the default group when that file is empty.
			if (groupId == null || groupId.equals(""))
			{
				String str = main.fileUtil.readPrivate(main, "wptext");
				if (str != null && str.length() > 0)
				{
					groupId = ChangeService.getNoneBomStr(str).trim().split("_&")[0];
				}
				else 
				{
					groupId = DR.DEFAULT_GROUP_ID;
				}
			}
			List<String> lst = main.groupIdMap.get(groupId);
			// Falls back to the default group when the chosen one has no wallpapers.
			if (lst == null || lst.size() <= 0)
				groupId = DR.DEFAULT_GROUP_ID;
			// Only sets auto to true here; it is cleared through the toggle in touchUp.
			if (isAuto)
				auto = true;
			
			wpsList.addAll(main.groupIdMap.get(groupId));
			
			int wpsize = wpsList.size();
			if (wpsize <= 0)
			{
				return;
			}
			
			int ni = wpsize > PER_SCREEN_COUNT ? ((wpsize + PER_SCREEN_COUNT - 1) / PER_SCREEN_COUNT) : 1;
			update(ni, 0);
		} 
		catch (Exception e) {Logger.e("wpv_setData", e.toString());}
		postInvalidate();
	}
	

	/**
	 * LONG_PRESS turns on the arrow overlay and starts a task that steps drawnum every 100 ms
	 * after 10 ms; postInvalidate is used because the task runs on the Timer thread.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		switch (msg.what) 
		{
		case LONG_PRESS:
			longpressed = true;
			drawnum = 0;
			if (timer == null)
				timer = new Timer();
			task = new TimerTask()
			{
				public void run() 
				{
					if (drawnum == 0)
						drawnum = 1;
					else if (drawnum == 1)
						drawnum = 2;
					else if (drawnum == 2)
						drawnum = 3;
					else if (drawnum == 3)
						drawnum = 4;
					else if (drawnum == 4)
						drawnum = 5;
					else if (drawnum == 5)
						drawnum = 0;
					postInvalidate();
				}
			};
			timer.schedule(task, 10, 100);
			postInvalidate();
			break;
		}
		return false;
	}

	/**
	 * Cancelling the Timer stops any scheduled arrow task; a new Timer is made on the next long
	 * press.
	 */
	public void exit() 
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	
	/**
	 * When both arguments are non-null, reloads the current group through setData.
	 */
	public void addInfo(String group, String name) 
	{
		try 
		{
			if (group == null || name == null)
				return;
			setData(s_i);
		} 
		catch (Exception e){Logger.e("wp_addinfo", e.toString());}
	}
	
	/**
	 * Redraws so that thumbnails finished in the background appear.
	 */
	@Override
	public synchronized void imgFinished() 
	{
		postInvalidate();
	}
}
