/*
 * Draws a scrollable two-column grid of wallpaper groups under a title bar; each cell shows a
 * thumbnail, a play or pause button and the group name, and a scroll thumb sits on the right.
 * Touches are turned into cell indices: tapping a button band starts, switches or stops an
 * automatic wallpaper-change loop for that group, tapping elsewhere opens the group, and the
 * top-right corner opens settings. While a loop runs, startAnimate schedules two timer tasks that
 * fade the active thumbnail through the group's images and move a gradient highlight around its
 * frame. Those tasks change aphla, animate_i, loop_gd, gd1 and gd2, and onDraw reads them. setData
 * must run before drawing to load sdpath, main_count, the active group and totalh.
 */
package com.lantatix.bellandwallpaper;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import hz.dodo.DSView;
import hz.dodo.FileUtil;
import hz.dodo.ImgMng;
import hz.dodo.Logger;
import hz.dodo.NetStatus;
import hz.dodo.PaintUtil;
import hz.dodo.controls.DDialog;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainView extends DSView{
	private Main main;
	private int fw, fh;
	private float density;
	public int margin;//内留白
	private float scrollw;
	/**
	 * Width and height of one thumbnail cell; a row takes unith + 3 * margin of vertical space.
	 */
	public int unitw, unith;
	private float dialogtabh;
	private Paint paint;
	private RectF rectf, dialogRectf;
	private GradientDrawable scroll_gd;
	private float[] scroll_radii;

	private GradientDrawable rl_gd, ud_gd, lgd, rgd, tgd, bgd;
	private GradientDrawable loop_gd, gd1, gd2;
	private ImgMng imgMng;
	private Bitmap defaltBmp, setBmp, upwpBmp, play_n, play_s,
			pause_n, pause_s,exampleBmp;
	private String sdpath;
	private float tabh;//标题栏高度
	/**
	 * wpi is the index of the group whose loop is running (-1 for none); tdi and btni are the cell
	 * pressed and the cell whose button is pressed (-1 for none); ti is the cell under the finger
	 * on release; main_count 0 shows the first-run example overlay.
	 */
	private int main_count, wpi, tdi, btni, ti;
	private Paint bmpPaint;
	private float rd;
	private ShapeDrawable sdLeft, sdRight;
	private List<String> list;
	private Bitmap bitmap;
	private String groupId,subId,currentGroupId;
	private String groupStr;
	private Timer timer;
	private TimerTask task1,task2;
	/**
	 * aphla is the alpha of the active thumbnail, animate_i indexes the active group's image list,
	 * and visible is the phase counter of the fade task.
	 */
	private int aphla, animate_i, visible;
	/**
	 * x and y are the head of the moving border highlight, move is its step per tick, and tmp is
	 * the length grown so far by the second piece while it turns a corner.
	 */
	private int x, y, move, tmp;
	/**
	 * loop is false on the top and right edges and true on the bottom and left edges; straight is
	 * true while moving along a horizontal edge.
	 */
	private boolean loop, straight;
	private float dy;
	private int groupIdx;
	public int dialogTd;
	DDialog dd;
	
	
	@SuppressLint("SimpleDateFormat")
	public MainView(Main ctx, int vw, int vh){
		super(ctx, vw, vh);
		this.main = ctx;
		fw = vw;
		fh = vh;
		// Scale against a 720-pixel-wide layout; for fw = 1080, density is 1.5 and margin is 7.
		density = fw / 720f;
		margin = fw / 144;
		scrollw = density * 17;
		// Two cells plus six margins plus the scroll strip fill the width; for fw = 1080: (1080 -
		// 42 - 25.5) / 2 = 506.
		unitw = (int)((fw - 6 * margin - scrollw) / 2f);
		// Cell height is half of unitw scaled by the screen's height-to-width ratio; a
		// 1920-pixel-tall screen with fw 1080 and unitw 506 gives 1920 * 506 / 2160 = 449.
		unith = (main.fh + main.statush)*unitw/(fw*2);
		dialogtabh = density * 88;
		paint = PaintUtil.paint;
		rectf = new RectF();
		dialogRectf = new RectF();
		dialogRectf.left = density * 43;
		dialogRectf.right = fw - dialogRectf.left;
		scroll_gd = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT,
				new int[]{
						DR.color_scroll_end,
						DR.color_scroll_start
				}
		);
		scroll_gd.setGradientType(GradientDrawable.RECTANGLE);
		scroll_radii = new float[]{
				fw/72,fw/72,
				fw/72,fw/72,
				fw/72,fw/72,
				fw/72,fw/72
		};
		
		// rl_gd and ud_gd are bars that fade at both ends, used on straight edges; lgd, rgd, tgd
		// and bgd fade at one end only and form the two halves of a corner.
		rl_gd = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT,
				new int[]{
						DR.color_tranparent,
						DR.color_white,
						DR.color_white,
						DR.color_tranparent
				}
		);
		ud_gd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{
						DR.color_tranparent,
						DR.color_white,
						DR.color_white,
						DR.color_tranparent
				}
		);
		lgd = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{
						DR.color_tranparent,
						DR.color_white,
						DR.color_white
				}
		);
		rgd = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT,
				new int[]{
						DR.color_tranparent,
						DR.color_white,
						DR.color_white
				}
		);
		tgd = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{
						DR.color_tranparent,
						DR.color_white,
						DR.color_white
				}
		);
		bgd = new GradientDrawable(
				GradientDrawable.Orientation.BOTTOM_TOP,
				new int[]{
						DR.color_tranparent,
						DR.color_white,
						DR.color_white
				}
		);
		loop_gd = rl_gd;
		imgMng = ImgMng.getInstance(ctx);
		defaltBmp = imgMng.getBmId(R.drawable.meihualo);
		setBmp = imgMng.getBmId(R.drawable.setting_n);
		upwpBmp = imgMng.getBmId(R.drawable.refresh);
		play_n = imgMng.getBmId(R.drawable.play_n);
		play_s = imgMng.getBmId(R.drawable.play_s);
		pause_n = imgMng.getBmId(R.drawable.pause_n);
		pause_s = imgMng.getBmId(R.drawable.pause_s);
		exampleBmp = imgMng.getBmId(R.drawable.example2);
		tabh = (int)(0.078f*fh)+margin;
		tth = (int)(tabh + margin);
		wpi = main_count = -1;
		
		bmpPaint = new Paint();
		bmpPaint.setAntiAlias(true);
		rd = density*16;
		// RoundRectShape radii run top-left, top-right, bottom-right, bottom-left, so sdLeft
		// rounds only its bottom-left corner and sdRight only its bottom-right.
		sdLeft =new ShapeDrawable(new RoundRectShape(new float[]{0,0,0,0,0,0,rd,rd},null,null));
		sdRight =new ShapeDrawable(new RoundRectShape(new float[]{0,0,0,0,rd,rd,0,0},null,null));
		dd = new DDialog(main, fw, fh);
		dd.setTitle("未知壁纸");
		dd.setContent("是否开启上次循环");
		dd.setBtn("取消", "确定");
		// When the network is available, the update check runs at most once per calendar day: the
		// last stored time and now are compared as yyyy-MM-dd strings, and a missing value (0)
		// formats as the epoch day, so it always differs.
		try {
			if(NetStatus.getNetStatus(main)) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String ltime = dateFormat.format(sp.getLong("last_update_time", 0));
				String now = dateFormat.format(System.currentTimeMillis());
				if(!ltime.equals(now)) {
					main.upVersion.update(null);
					PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("last_update_time", System.currentTimeMillis()).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(PaintUtil.pfd);
		canvas.drawColor(DR.color_screen_bg);

		try {
			paint.setStrokeWidth(0);
			// dy is the top of the current row in content coordinates; it only advances after an
			// odd index, so two cells share a row.
			dy = tabh + margin;
			for(groupIdx = 0; groupIdx < main.groupIds.size(); groupIdx++) {
				// Rows more than one cell height above the visible window or below its bottom are
				// skipped, but dy still advances so the remaining rows keep their positions.
				if (dy - topy < -unith|| dy - topy >= fh) {
					if (groupIdx % 2 == 1)
						dy += (unith + 3 * margin);
					
					continue;
				}
				
				groupId = main.groupIds.get(groupIdx);
				
				if(groupId == null || groupId.length() == 0) {
					if (groupIdx % 2 == 1)
						dy += (unith + 3 * margin);
					continue;
				}
			
				if(main.groupIdMap.containsKey(groupId)) {
					list = main.groupIdMap.get(groupId);
					// The group with the running loop shows its animate_i-th image for the fade
					// cycle; every other group shows its first image.
					if(groupId.equals(currentGroupId)) {
						if(list != null && list.size() > animate_i)
							subId = list.get(animate_i);
						else
							subId = null;
					} else {
						if(list != null && list.size() > 0)
							subId = list.get(0);
						else
							subId = null;
					}
					// Images in assetList come from assets; group "0" reads from the Collection
					// folder using the part after the first slash; other groups use bundled assets
					// for the "1_s." and "2_s." images and downloaded files under .dodo/wallpaper
					// otherwise.
					if(subId == null)
						bitmap = null;
					else if(main.assetList.contains(subId))
						bitmap = imgMng.getBmAsset("wallpaper/" + subId);
					else if("0".equals(groupId))
						bitmap = imgMng.getBmPath(Util.concatStr(sdpath, "/dodo/DodoWallpaper/Collection/", subId.split("/")[1]));
					else {
						if(subId.contains("/1_s.") || subId.contains("/2_s."))
							bitmap = imgMng.getBmAsset("wallpaper/" + subId);
						else
							bitmap = imgMng.getBmPath(Util.concatStr(sdpath, "/.dodo/wallpaper/", subId));
					}
				} else
					bitmap = null;
				
				// 画一张位图背景
				if(groupIdx % 2 == 0) {
					// Even indices go in the left column, odd ones in the right; the outer
					// rectangle is drawn orange for the active group and then overpainted by a
					// rectangle inset by margin, leaving a frame.
					rectf.set(margin, dy, unitw + 3 * margin, dy + unith + 2 * margin);
				}else {
					rectf.set(unitw + 4 * margin, dy, 2 * unitw + 6 * margin, dy + unith + 2 * margin);
				}
				if(wpi == groupIdx) {
					paint.setColor(DR.color_text_orange);
				} else {
					paint.setColor(DR.color_white);
				}
				canvas.drawRect(rectf, paint);
				rectf.set(rectf.left + margin, rectf.top + margin, rectf.right - margin, rectf.bottom - margin);
				paint.setColor(DR.color_screen_bg);
				canvas.drawRect(rectf, paint);
				try {
					paint.setColor(DR.color_white);
					// Only the active group's thumbnail is drawn with bmpPaint, whose alpha the
					// fade task changes.
					if (groupId.equals(currentGroupId)) {
						bmpPaint.setAlpha(aphla);
						if (bitmap != null)
							canvas.drawBitmap(bitmap, null, rectf, bmpPaint);
						else {
							bmpPaint.setColor(DR.color_default_bg);
							canvas.drawRect(rectf, bmpPaint);
							canvas.drawBitmap(defaltBmp, rectf.left + (rectf.width()-defaltBmp.getWidth())/2f, rectf.top + (rectf.height()-defaltBmp.getHeight())/2f, bmpPaint);
						}
					} else {
						if (bitmap != null)
							canvas.drawBitmap(bitmap, null, rectf, paint);
						else {
							paint.setColor(DR.color_default_bg);
							canvas.drawRect(rectf, paint);
							canvas.drawBitmap(defaltBmp, rectf.left + (rectf.width()-defaltBmp.getWidth())/2f, rectf.top + (rectf.height()-defaltBmp.getHeight())/2f, null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A translucent white overlay marks the cell currently held down.
				if(groupIdx == tdi) {
					paint.setColor(DR.color_transparent_white);
					canvas.drawRect(rectf, paint);
				}

				if(groupIdx == wpi) {//在使用
					if(groupIdx == btni) {//按下暂停按钮
						paint.setColor(DR.color_text_orange);
						canvas.drawBitmap(pause_s, rectf.left+margin*3, rectf.bottom-margin*3-pause_s.getHeight(), null);
					} else {//正常暂停按钮
						paint.setColor(DR.color_white);
						canvas.drawBitmap(pause_n, rectf.left+margin*3, rectf.bottom-margin*3-pause_n.getHeight(), null);
					}
				} else {
					if(groupIdx == btni) {//按下播放按钮
						paint.setColor(DR.color_text_orange);
						canvas.drawBitmap(play_s, rectf.left+margin*3, rectf.bottom-margin*3-play_s.getHeight(), null);
					} else {//正常播放按钮
						paint.setColor(DR.color_white);
						canvas.drawBitmap(play_n, rectf.left+margin*3, rectf.bottom-margin*3-play_n.getHeight(), null);
					}
				}
				
				String str = main.groupMap.get(groupId);
				if(str != null) {
					paint.setTextSize(PaintUtil.fontS_2);
					// The name is cut to what fits in two thirds of the cell width and centred
					// near the bottom of the cell.
					int bt = paint.breakText(str, true, rectf.width()*2f/3, null);
					paint.setShadowLayer(1, 1, 1, DR.color_text_black);
					if(bt < str.length())
						str = str.substring(0, bt);
					canvas.drawText(str, rectf.left + (rectf.width()-paint.measureText(str))/2f, dy + unith*28/30 + PaintUtil.fontHH_2, paint);
					paint.clearShadowLayer();
				}

				// loop_gd is null while the border highlight turns a corner; then the two pieces
				// gd1 and gd2 are drawn instead. The timer thread switches it, so it is read once.
				GradientDrawable gd = loop_gd;
				if(wpi == groupIdx && gd == null) {
					canvas.save();
					gd1.draw(canvas);
					gd2.draw(canvas);
					canvas.restore();
				} else if(wpi == groupIdx && gd != null) {
					canvas.save();
					gd.draw(canvas);
					canvas.restore();
				}
					
				if (groupIdx % 2 == 1)
					dy += (unith + 3 * margin);
			}

			// The scroll thumb and title bar come after the cells so they are painted over them.
			draw_scroller(canvas, paint);
		

			// The bar is placed at topy, the top of the visible window in content coordinates, so
			// it stays at the screen top while the cells scroll under it.
			rectf.set(0, topy, fw, topy + tabh - margin);
			paint.setColor(DR.color_tab);
			canvas.drawRect(rectf, paint);
			paint.setColor(DR.clr_line);
			canvas.drawLine(0, topy + tabh - margin, fw, topy + tabh - margin, paint);
			
			paint.setTextSize(PaintUtil.fontS_1);
			paint.setColor(DR.clr_txt_black_3);
			canvas.drawText("壁纸", (fw - paint.measureText("壁纸")) / 2, topy + (tabh - margin) / 2 + PaintUtil.fontHH_1, paint);
			
			canvas.drawBitmap(setBmp, fw-main.marginRL-setBmp.getWidth(), topy + (tabh-setBmp.getHeight()) / 2f, null);
			
			// The resume dialog is requested on every draw while a saved group is pending and no
			// loop is running; it stops once groupStr is cleared, which happens only when deleting
			// the saved file returns 0.
			if(groupStr != null && !ChangeService.isWpChange(main)) {
				dd.show(new DDialog.Callback() {
					
					@Override
					public void onClick(int postion, String tag) {
						switch(postion) {
							case 0:case 2://取消
								// Cancel, and the dialog's other dismiss position 2, stop any
								// running loop and drop the saved group.
								if(ChangeService.closeWpChange(main)) {
									wpi = -1;
									stopAnimate();
								}
								if(FileUtil.deletePrivate(main, "wallpaper_group") == 0)
									groupStr = null;
								break;
							case 1://确认
								if(ChangeService.openWpChange(main)) {
									// The first image of the saved group is applied at once so the
									// wallpaper changes without waiting for the loop.
									String tmps = main.groupIdMap.get(groupStr).get(0);
									try {
										InputStream is;
										String fileName, folderName, path;
										if(main.assetList.contains(tmps)) {
											// The file name is the text between the last slash and
											// "_s."; for "5/abc_s.jpg" in group "5" the asset path
											// is "wallpaper/5/abc.jpg".
											fileName = tmps.substring(tmps.lastIndexOf(("/"))+1, tmps.indexOf("_s."));
											folderName = groupStr+"/";
											path = Util.concatStr("wallpaper/", folderName, fileName, ".jpg");
											is = main.getAssets().open(path);
										} else {
											if("0".equals(groupStr)) {
												fileName = tmps.substring(tmps.lastIndexOf(("/"))+1, tmps.indexOf("_s."));
												path = Util.concatStr(sdpath, "/dodo/DodoWallpaper/Collection/", fileName, ".jpg");
											} else {
												fileName = tmps.substring(tmps.lastIndexOf(("/"))+1, tmps.indexOf("_s."));
												// Downloaded full-size images use the .ddg
												// extension, while collection and asset images use
												// .jpg.
												path = Util.concatStr(sdpath, "/.dodo/wallpaper/", groupStr, "/", fileName, ".ddg");
											}
											is = new FileInputStream(path);
										}
										if(ChangeService.setWallpaperInputStream(main, is))
											ChangeService.saveWp(main, groupStr, fileName, path);
									} catch (Exception e) {
										e.printStackTrace();
									}
									// wpi is looked up again by group id so the highlight and
									// pause button land on that group's cell.
									wpi = main.groupIds.indexOf(groupStr);
									currentGroupId = groupStr;
									startAnimate();
									
									Message msg = new Message();
									msg.what = main.UPDATE_TOAST;
									msg.obj = Util.concatStr("选择", main.groupMap.get(groupStr), "分类切换");
									main.handler.sendMessage(msg);
								}
								if(FileUtil.deletePrivate(main, "wallpaper_group") == 0)
									groupStr = null;
								break;
							default:break;
						}
					}
				}, null);
			}
			
			// The first-run overlay covers the whole window with the example image until the first
			// tap or back press.
			if(main_count == 0) {
				rectf.set(0, topy, fw, topy + fh);
				paint.setColor(DR.color_transparent_black5);
				canvas.drawRect(rectf, paint);
				canvas.drawBitmap(exampleBmp, null, rectf, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("MainView_onDraw", e.toString());
		}
	}


	@Override
	protected void draw_scroller(Canvas canvas, Paint paint) {
		// The thumb is drawn only when the content is taller than the screen.
		if (totalh > 0 && totalh > fh) {
	
			// Thumb length is the track (fh - tth) scaled by fh / totalh and its offset follows
			// topy; with fh 1800, tth 150, totalh 3600 and topy 900, the thumb is 825 long and
			// starts 412 below the track top.
			sl_unith = (fh-tth)*fh/totalh;
			sl_dy = (int) (topy*(fh-tth)*1f/totalh);
			canvas.save();
			// While overscrolled above the top the thumb's top stays at the track start, and past
			// the bottom its bottom stays at the screen bottom, so it shrinks instead of leaving
			// the track.
			if (topy < 0) {
				rectf.set((int) (fw-fw/360f-fw/75f), topy+tth, (int) (fw-fw/360f), (int) (topy+tth+sl_dy+sl_unith));
			} else if(topy > totalh - fh){
				rectf.set((int) (fw-fw/360f-fw/75f), (int) (topy+tth+sl_dy), (int) (fw-fw/360f), topy+fh);
			} else {
				rectf.set((int) (fw-fw/360f-fw/75f), (int) (topy+tth+sl_dy), (int) (fw-fw/360f), (int) (topy+tth+sl_dy+sl_unith));
			}
			paint.setColor(DR.clr_line);
			canvas.drawRoundRect(rectf, sl_radius, sl_radius, paint);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// While the overlay shows, the press is not passed to the base class, so no
					// scroll or tap tracking starts.
					if(main_count != 0) {
						super.touch_event(event);
						touchDown();
					} 
					break;
				case MotionEvent.ACTION_MOVE:
					// With the dialog pending or the overlay shown, positions are stored directly
					// and the base class is bypassed, so the grid does not scroll.
					if(groupStr != null || main_count == 0) {
						tmx = event.getX();
						tmy = event.getY();
					} else super.touch_event(event);

					touchMove();
					break;
				case MotionEvent.ACTION_UP:
					if(groupStr != null || main_count == 0) {
						tux = event.getX();
						tuy = event.getY();
					} else super.touch_event(event);

					touchUp();
					break;
			}
		} catch (Exception e) {
			Logger.e("MainView_onTouchEvent", e.toString());
		}
		postInvalidate();
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the overlay first, then the pending dialog; only when neither is showing
			// does it stop the animation and fall through to default handling.
			if(main_count == 0) {
				main_count = 1;
				main.sp.edit().putInt("main_count", main_count).commit();
				postInvalidate();
				return true;
			} else if(groupStr != null) {
				groupStr = null;
				postInvalidate();
				return true;
			} else
				stopAnimate();

			break;
		}

		return super.onKeyDown(keyCode, event);
	}


	private void touchDown() {
		if(groupStr != null) {
			// While the dialog is pending, a press in the bottom strip of dialogRectf picks its
			// left half (1) or right half (2).
			if(tdy+topy > dialogRectf.bottom-dialogtabh && tdy+topy < dialogRectf.bottom) {
				if(tdx > dialogRectf.left && tdx < dialogRectf.left + dialogRectf.width()/2f)
					dialogTd = 1;
				else if(tdx > dialogRectf.left + dialogRectf.width()/2f && tdx < dialogRectf.right)
					dialogTd = 2;
			}
		} else if (tdy < tabh) {
			// A press in the right sixth of the title bar shows the pressed settings icon.
			if (tdx > fw * 5 / 6)
				setBmp = imgMng.getBmId(R.drawable.setting_s);
			else if (tdx < fw * 7 / 8)
				upwpBmp = imgMng.getBmId(R.drawable.setting_s);
		} else {
			// Row from the content y; with tabh 148, margin 7 and a 470 row pitch, tdy + topy =
			// 700 gives (700 - 155) / 470 = row 1.
			tdi = (int) ((tdy + topy - tabh - margin) / (unith + 3 * margin));
			// The bottom third of a row is the button band; for row 1 that row ends at 155 + 940 =
			// 1095, so the band is above 1095 - 156 = 939.
			if(tdy+topy > tabh + margin + (tdi+1)*(unith + 3 * margin)-(unith + 3 * margin)/3
					&& tdy+topy < tabh + margin + (tdi+1)*(unith + 3 * margin)) {
				// Row and column combine into a group index: left half gives 2 * row, right half 2
				// * row + 1.
				if (tdx < fw / 2)
					tdi *= 2;
				else
					tdi = 2 * tdi + 1;
				
				// A press in the band away from the outer edges counts as a button press, so the
				// cell highlight is cleared.
				if(tdx > 2 * margin && tdx < fw/2 || tdx > fw/2 && tdx < fw - 2 * margin) {
					btni = tdi;
					tdi = -1;
				}
			} else {
				if (tdx < fw / 2)
					tdi *= 2;
				else
					tdi = 2 * tdi + 1;
			}
		}
	}
	
	private void touchMove() {
		if(groupStr != null) {
			// Sliding off the chosen dialog half cancels that choice.
			if((tmy+topy < dialogRectf.bottom-dialogtabh || tmy+topy > dialogRectf.bottom || tmx < dialogRectf.left || tmx > dialogRectf.left+dialogRectf.width()/2) && dialogTd == 1)
				dialogTd = -1;
			if((tmy+topy < dialogRectf.bottom-dialogtabh || tmy+topy > dialogRectf.bottom || tmx < dialogRectf.left+dialogRectf.width()/2 || tmx > dialogRectf.right) && dialogTd == 2)
				dialogTd = -1;
		} else {
			// The pressed icon reverts as soon as the finger leaves the top-right area.
			if (tmy > tabh || tmx < fw * 5 / 6)
				setBmp = imgMng.getBmId(R.drawable.setting_n);
			if (tmy > tabh || tmx > fw/8)
				upwpBmp = imgMng.getBmId(R.drawable.refresh);
			
			// The current cell is found the same way as on press, and any change of cell or band
			// cancels the pressed state.
			int tmi = (int) ((tmy + topy - tabh - margin) / (unith + 3 * margin));
			int btnmi;
			if(tmy+topy > tabh + margin + (tmi+1)*(unith + 3 * margin)-(unith + 3 * margin)/3
					&& tmy+topy < tabh + margin + (tmi+1)*(unith + 3 * margin)) {
				if (tmx < fw / 2)
					tmi *= 2;
				else
					tmi = 2 * tmi + 1;
				
				if(tmx > 2 * margin && tmx < fw/2 || tmx > fw/2 && tmx < fw - 2 * margin) {
					btnmi = tmi;
					if(btni != btnmi)
						btni = -1;
				}
			} else {
				btni = -1;
				if (tmx < fw / 2)
					tmi *= 2;
				else
					tmi = 2 * tmi + 1;
			}
			if(tdi != tmi)
				tdi = -1;

		}
	}
	
	private void touchUp() {
		// Press state and icons are reset on every release before the tap is acted on.
		tdi = btni = dialogTd = -1;
		setBmp = imgMng.getBmId(R.drawable.setting_n);
		upwpBmp = imgMng.getBmId(R.drawable.refresh);
		// The first tap after first launch only dismisses the overlay and records that it was
		// seen.
		if (main_count == 0) {
			main_count = 1;
			main.sp.edit().putInt("main_count", 1).commit();
		}else if(!bmoved) {
			if (tuy < tabh) {
				if (tux > fw*5/6) {
					stopAnimate();
					main.change2SettingView();
				} else if (tux  > fw/8) {
					
				}
			} else {
				ti = (int) ((tuy + topy - tabh - margin) / (unith + 3 * margin));
				if(tuy+topy > tabh + margin + (ti+1)*(unith + 3 * margin)-(unith + 3 * margin)/3
						&& tuy+topy < tabh + margin + (ti+1)*(unith + 3 * margin)) {
					if (tux < fw / 2)
						ti *= 2;
					else
						ti = 2 * ti + 1;
					
					// The button band toggles the loop; ti < size skips the empty slot left when
					// the group count is odd.
					if((tux > 2 * margin && tux < fw/2 || tux > fw/2 && tux < fw - 2 * margin) && ti < main.groupIds.size()) {
						// A loop cannot start on a group while it has no images.
						if(main.groupIdMap.get(main.groupIds.get(ti)) == null || main.groupIdMap.get(main.groupIds.get(ti)).size() <= 0) {
							main.showTip("没有图片,不能循环");
							return;
						}
						// Tapping the running group's button stops the loop and clears the active
						// group.
						if(wpi == ti) {//现有分类
							if(ChangeService.closeWpChange(main)) {
								wpi = -1;
								currentGroupId = null;
								stopAnimate();
							}
						} else if(ChangeService.isWpChange(main)) {
							wpi = ti;
							if(ti < main.groupIds.size()) {
								currentGroupId = main.groupIds.get(ti);
								String tmps = main.groupIdMap.get(currentGroupId).get(0);
								try {
									InputStream is;
									String fileName, path;
									// Assets are used for listed asset images and the bundled
									// "1_s" and "2_s" images, otherwise the SD-card file.
									if(main.assetList.contains(tmps) || tmps.contains("/1_s") || tmps.contains("/2_s")) {
										// The name is the part after the first slash up to "_s.";
										// "5/abc_s.jpg" gives "5/abc" and then "abc".
										fileName = tmps.substring(0, tmps.indexOf("_s.")).split("/")[1];
										path = Util.concatStr("wallpaper/", currentGroupId, "/", fileName, ".jpg");
										is = main.getAssets().open(path);
									} else {
										if("0".equals(currentGroupId)) {
											fileName = tmps.substring(0, tmps.indexOf("_s.")).split("/")[1];
											path = Util.concatStr(sdpath, "/dodo/DodoWallpaper/Collection/", fileName, ".jpg");
										} else {
											fileName = tmps.substring(0, tmps.indexOf("_s.")).split("/")[1];
											path = Util.concatStr(sdpath, "/.dodo/wallpaper/", currentGroupId, "/", fileName, ".ddg");
										}
										is = new FileInputStream(path);
									}
									main.setWp(is, currentGroupId, fileName, path, false, false);
								} catch (Exception e) {
									System.out.println("error="+e.toString());
								}
							}
							startAnimate();
						} else if(ChangeService.openWpChange(main)) {
							wpi = ti;
							if(ti < main.groupIds.size()) {
								currentGroupId = main.groupIds.get(ti);
								
								String wpText = main.fileUtil.readPrivate(main, "wptext");
								if(wpText == null || !currentGroupId.equals(wpText.trim().split("_&")[0])) {
									String tmps = main.groupIdMap.get(currentGroupId).get(0);
									try {
										InputStream is;
										String fileName, path;
										if(main.assetList.contains(tmps) || tmps.contains("/1_s") || tmps.contains("/2_s")) {
											fileName = tmps.substring(0, tmps.indexOf("_s.")).split("/")[1];
											path = Util.concatStr("wallpaper/", currentGroupId, "/", fileName, ".jpg");
											is = main.getAssets().open(path);
										} else {
											if("0".equals(currentGroupId)) {
												fileName = tmps.substring(0, tmps.indexOf("_s.")).split("/")[1];
												path = Util.concatStr(sdpath, "/dodo/DodoWallpaper/Collection/", fileName, ".jpg");
											} else {
												fileName = tmps.substring(0, tmps.indexOf("_s.")).split("/")[1];
												path = Util.concatStr(sdpath, "/.dodo/wallpaper/", currentGroupId, "/", fileName, ".ddg");
											}
											is = new FileInputStream(path);
										}
										main.setWp(is, currentGroupId, fileName, path, false, false);
									} catch (Exception e) {
										Logger.e("mv_touchUp", e.toString());
									}
								}
							}
							startAnimate();
						}
					} else if(ti < main.groupIds.size()){
						stopAnimate();
						String groupId = main.groupIds.get(ti);
						main.change2SortView(groupId, "0".equals(groupId));
					}
				} else {
					if (tux < fw / 2)
						ti *= 2;
					else if (tux > fw / 2)
						ti = 2 * ti + 1;
					if(ti < main.groupIds.size()) {
						String groupId = main.groupIds.get(ti);
						if(groupId.equals("0") && (main.groupIdMap.get(groupId) == null || main.groupIdMap.get(groupId).size() <= 0)) {
							main.showTip("没有收藏");
							return;
						}
						stopAnimate();
						main.change2SortView(groupId, "0".equals(groupId));
					}
				}
			}
		}
	}
	
	public void setData() {
		update(0);
		tdi = btni = -1;

		try {
			// A missing preference gives 0, so the overlay shows on first launch.
			main_count = main.sp.getInt("main_count", 0);
			sdpath = SDCards.getSDCardPath(main);
			// The running group is the first "_&" field of wptext; if it no longer has images the
			// loop is closed instead of resumed.
			if(ChangeService.isWpChange(main)) {
				String wptext = main.fileUtil.readPrivate(main, "wptext");
				if(wptext != null && wptext.length() > 0) {
					currentGroupId = ChangeService.getNoneBomStr(wptext).trim().split("_&")[0];
					List<String> lst = main.groupIdMap.get(currentGroupId);
					if(lst == null || lst.size() == 0) {
						ChangeService.closeWpChange(main);
						wpi = -1;
					} else {
						wpi = main.groupIds.indexOf(currentGroupId);
						startAnimate();
					}
				} else wpi = -1;
			} else wpi = -1;
			
			// Rows are rounded up with (n + 1) / 2; 5 groups give 3 rows, so totalh = 3 * 470 +
			// 155 = 1565.
			totalh = (int) ((main.groupIds.size() + 1) / 2 * (unith + 3 * margin) + tabh + margin);
			if(main.groupIds.size() > 0) {
				// A saved group here makes onDraw show the resume dialog.
				String read = main.fileUtil.readPrivate(main, "wallpaper_group");
				if(read != null && read.length() > 0) {
					groupStr = ChangeService.getNoneBomStr(read.trim());
				}
			}
		} catch (Exception e) {
			Logger.e("mv_setData", e.toString());
		}
		postInvalidate();
	}
	
	public void addInfo(String group, String name) {
		if(group == null || name == null) return;
		
		try {
			// The group list may have changed, so height and the active index are recomputed; an
			// addition to the running group stops its animation, otherwise a stopped animation is
			// restarted.
			totalh = (int) ((main.groupIds.size() + 1) / 2 * (unith + 3 * margin) + tabh + margin);
			if(currentGroupId != null) {
				wpi = main.groupIds.indexOf(currentGroupId);
				if(group.equals(currentGroupId))
					stopAnimate();
				else if(task1 == null)
					startAnimate();
			} else
				wpi = -1;
		} catch (Exception e) {
			Logger.e("mv_addInfo", e.toString());
		}
		postInvalidate();
	}
	
	private void startAnimate() {
		try {
			// Stopping first leaves at most one fade task and one border task; the Timer itself is
			// reused.
			stopAnimate();
			if(wpi != -1){
				if(timer == null) timer = new Timer();
			
				animate_i=0;
				aphla=255;
				visible=0;
				task1 = new TimerTask() {
					
					@Override
					public void run() {
						try{
							// Each 40 ms tick: phase 0 fades out by 11 (24 ticks from 255), then
							// moves to the next image, wrapping to 0; phase 1 fades back in; from
							// phase 2 the counter holds for 39 ticks, about 1.6 s, then returns to
							// phase 0.
							if(visible >= 2){
								visible++;
								if(visible > 40){
									visible = 0;
								}
							}else {
								if(visible==1){
									aphla+=11;
									if(aphla >= 255){
										aphla = 255;
										visible ++;
									}
									MainView.this.postInvalidate();
								}else if(visible == 0){
									aphla-=11;
									if(aphla <= 0){
										aphla = 0;
										// Returning with visible still 0 retries the switch on the
										// next tick.
										if(currentGroupId == null || main.groupIdMap.get(currentGroupId) == null) {
											return;
										}
										if (animate_i + 1 >= main.groupIdMap.get(currentGroupId).size())
											animate_i = 0;
										else animate_i++;
										visible ++;
									}
									MainView.this.postInvalidate();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				timer.schedule(task1, 1000, 40);
				
				// The highlight starts at the top-left of the active cell's frame; y works out to
				// tabh + margin + row * pitch, the same top onDraw uses.
				x = wpi%2 == 0 ? margin : unitw +4*margin;
				y = (int)(tabh + (unith + 3 * margin) * (wpi / 2 + 1) - 2 * margin - unith);
				// The moving bar is 30% of the cell width long and margin thick.
				int uw = (int) (unitw * 0.3);
				int uh = margin;
				int rw = margin;
				move = 3 * margin;
				tmp = 0;
				loop = false;
				straight = true;
				rl_gd.setBounds(x, y, x + uw, y + uh);
				loop_gd = rl_gd;
				task2 = new TimerTask() {
					
					@Override
					public void run() {
						try{
							// Every 50 ms the bar moves 3 * margin clockwise: right along the top,
							// down the right edge, left along the bottom, up the left edge, and
							// then the cycle repeats.
							if (loop) {
								if (straight) {
									x -= move;

									// mX is the right edge of the frame, so mX - unitw - 2 *
									// margin is its left edge.
									int mX = wpi%2 == 0 ? 3*margin + unitw : 6 * margin + 2 * unitw;
									if (x <= mX - unitw - 2 * margin) {
										x = mX - unitw - 2 * margin;
										ud_gd.setBounds(x, y - uw, x + uh, y);
										loop_gd = ud_gd;
										straight = false;
										tmp = 0;
									} else if (x - uw <= mX - unitw - 2 * margin){
										loop_gd = null;
										tmp += move;
										rgd.setBounds(mX - unitw - 2 * margin, y - uh, x, y);
										tgd.setBounds(mX - unitw - 2 * margin, y - tmp, mX - unitw - 2 * margin + rw, y);
										gd1 = rgd;
										gd2 = tgd;
									} else 
										rl_gd.setBounds(x - uw, y - uh, x, y);
								} else {
									y -= move;
									
									// mY is the bottom of the frame, so mY - unith - 2 * margin is
									// its top.
									int mY = (int)(tabh + (unith + 3 * margin) * (wpi / 2 + 1));
									if (y <= mY - unith - 2 * margin) {
										y = mY - unith - 2 * margin;
										rl_gd.setBounds(x, y, x + uw, y + uh);
										loop_gd = rl_gd;
										// Reaching the top-left corner switches back to the
										// rightward leg.
										loop = false;
										straight = true;
										tmp = 0;
									} else if (y - uw <= mY - unith - 2 * margin) {
										loop_gd = null;
										tmp += move;
										bgd.setBounds(x, mY - unith - 2 * margin, x + rw, y);
										rgd.setBounds(x, mY - unith - 2 * margin, x + tmp, mY-unith - 2 * margin + rw);
										gd1 = bgd;
										gd2 = rgd;
									} else
										ud_gd.setBounds(x, y - uw, x + rw, y);
								}
							} else {
								if (straight) {
									x += move;
									
									int mX = wpi%2 == 0 ? 3*margin + unitw : 6 * margin + 2 * unitw;
									if (x >= mX) {
										x = mX;
										ud_gd.setBounds(x - rw, y, x, y + uw);
										loop_gd = ud_gd;
										straight = false;
										tmp = 0;
									} else if (x + uw >= mX) {
										loop_gd = null;
										tmp += move;
										lgd.setBounds(x, y, mX, y + rw);
										bgd.setBounds(mX - rw, y, mX, y + tmp);
										gd1 = lgd;
										gd2 = bgd;
									} else
										rl_gd.setBounds(x, y, x + uw, y + uh);
								} else {
									y += move;
									
									int mY = (int)(tabh + (unith + 3 * margin) * (wpi / 2 + 1));
									if (y >= mY) {
										y = mY;
										rl_gd.setBounds(x - uw, y - uh, x, y);
										loop_gd = rl_gd;
										straight = true;
										// Reaching the bottom-right corner switches to the
										// leftward and upward legs.
										loop = true;
										tmp = 0;
									} else if (y + uw >= mY) {
										loop_gd = null;
										tmp += move;
										tgd.setBounds(x - rw, y, x, mY);
										lgd.setBounds(x - tmp, mY - rw, x, mY);
										gd1 = tgd;
										gd2 = lgd;
									} else
										ud_gd.setBounds(x - rw, y, x, y + uw);
								}
							}
							MainView.this.postInvalidate();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				};
				timer.schedule(task2, 100, 50);
			}
		} catch (Exception e) {
			Logger.e("start_animate", e.toString());
		}
	}

	private void stopAnimate(){
		// Full alpha makes the active thumbnail opaque again once fading stops.
		aphla = 255;
		if(task1 != null){
			task1.cancel();
			task1 = null;
		}
		if(task2 != null){
			task2.cancel();
			task2 = null;
		}
	}
	
	public void allDownloaded() {
		// The animation restarts only when wpi still indexes an existing group.
		if (wpi >= 0&&wpi<main.groupIds.size()) {
			startAnimate();
		}
	}

	public void switchAnimate(boolean start) {
		if(start)
			startAnimate();
		else stopAnimate();
	}
}
