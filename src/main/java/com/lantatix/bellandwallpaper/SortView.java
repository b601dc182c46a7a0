/*
 * Shows one wallpaper group as a scrollable two-column grid of thumbnails under a pinned title
 * bar, and on a tap opens a four-row menu to set the picture as wallpaper, add it to or remove it
 * from collection group "0", or cancel. setData or addInfo loads the group's id list from
 * main.groupIdMap and computes totalh; onDraw lays tiles out from that list in content coordinates
 * and draws the bar, scrollbar and menu offset by the inherited scroll value topy. onTouchEvent
 * passes each gesture to touchDown, touchMove and touchUp, which share the pressed-state fields
 * and the same row hit test. Collection changes update main.groupIdMap, main.groupIds,
 * main.groupMap, the Collection folder files and its sub.txt index together.
 */
package com.lantatix.bellandwallpaper;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import hz.dodo.DSView;
import hz.dodo.FileUtil;
import hz.dodo.HZDodo;
import hz.dodo.ImgMng;
import hz.dodo.Logger;
import hz.dodo.PaintUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ThumbImg calls imgFinished when a thumbnail is ready, which triggers a repaint.
 */
public class SortView extends DSView implements ThumbImg.Callback {
	public String sdpath;
	public boolean isCollected;
	private Main main;
	private float viewWidth, viewHeight;
	private float density;
	private float margin;
	private float scrollw;
	private float unitw, unith;
	private float tabh, dialogtabh;
	private float dialogmarginh;

	private Paint paint;
	private RectF rectf, dialogRectf;
	private ImgMng imgMng;
	private float[] scrollRadii;
	private float cornerRadius;
	private GradientDrawable scrollGradient;// 渐变
	private ShapeDrawable sdBottom;
	private Bitmap defaultBmp, backBmp, bitmap;
	private String tmpid, wpStr;
	private boolean moved, showdialog, isAuto;
	/**
	 * touchDownIndex is the tile under a press and gets a translucent overlay in onDraw; dialogTd
	 * is the pressed menu row (1 set wallpaper, 2 collect, 3 cancel) and chooses the highlight
	 * band.
	 */
	private int touchDownIndex, touchIndex, dialogTd;// -1无效
	private int itemIndex;// 循环标记
	private float itemY;

	public String groupId;
	private List<String> list;

	public SortView(Main context, int w, int h) {
		super(context, w, h);
		this.main = context;

		viewWidth = w;
		viewHeight = h;

		// Sizes scale from a 720-px-wide layout: on a 720-wide view density is 1, margin 5 and
		// scrollw 17, so unitw is (720 - 30 - 17) / 2 = 336.5.
		density = viewWidth / 720.0F;
		margin = viewWidth / 144;
		scrollw = 17 * density;
		unitw = (viewWidth - margin * 6 - scrollw) / 2;
		// Tile height is unitw multiplied by (main.fh + main.statush) / (main.fw * 2).
		unith = (main.fh + main.statush) * unitw / (main.fw * 2);
		dialogtabh = 94 * density;
		dialogmarginh = 30 * density;

		// This is the Paint object held in PaintUtil.paint, so every draw step sets its colour and
		// text size again before use.
		paint = PaintUtil.paint;

		rectf = new RectF();
		imgMng = ImgMng.getInstance(context);

		scrollGradient = new GradientDrawable(
				GradientDrawable.Orientation.RIGHT_LEFT, new int[] { DR.color_scroll_end,
						DR.color_scroll_start });
		scrollGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		scrollRadii = new float[] { viewWidth / 72, viewWidth / 72,
				viewWidth / 72, viewWidth / 72, viewWidth / 72,
				viewWidth / 72, viewWidth / 72, viewWidth / 72 };

		dialogRectf = new RectF();
		dialogRectf.left = 55 * density;
		dialogRectf.right = viewWidth - dialogRectf.left;

		defaultBmp = imgMng.getBmId(R.drawable.meihualo);
		backBmp = imgMng.getBmId(R.drawable.fanhui);
		touchDownIndex = -1;

		// The bar height is truncated to whole pixels, for example 0.078 * 1280 = 99.84 gives 99,
		// so tth is 104 with margin 5; tth is the content y where the first grid row band starts.
		tabh = (int) (h * 0.078F);
		tth = (int) (tabh + margin);
		cornerRadius = 20 * density;
		// Of the eight radii, the first four are the top corners and are zero, so only the bottom
		// corners are round. The pressed Cancel row uses this shape so its highlight fits the
		// menu's rounded bottom edge.
		sdBottom = new ShapeDrawable(new RoundRectShape(new float[] { 0, 0, 0,
				0, cornerRadius, cornerRadius, cornerRadius, cornerRadius },
				null, null));
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.setDrawFilter(PaintUtil.pfd);
		canvas.drawColor(DR.color_screen_bg);

		try {
			// ###################### page content
			if (list != null && list.size() > 0) {
				paint.setStrokeWidth(0);

				// The first tile is one extra margin below tth, so every row band in the hit test
				// includes the margin gap above its tile.
				itemY = tabh + margin * 2;
				for (itemIndex = 0; itemIndex < list.size(); itemIndex++) {
					// Positions are in content coordinates, so subtracting topy gives the screen
					// position. Off-screen tiles skip all bitmap loading, but itemY still advances
					// below.
					if (itemY - topy >= -unith && itemY - topy < viewHeight) {// item不在屏幕上的跳过
	
						// bitmap每次都调用，注意修改，或只对bitmap进行处理
						tmpid = list.get(itemIndex);
	
						if (tmpid != null) {
							// Ids found in main.assetList are read from the APK assets folder; any
							// other id is read from external storage.
							if (main.assetList.contains(tmpid)) {// 收藏默认
								bitmap = imgMng.getBmAsset("wallpaper/" + tmpid);
							} else {
								// Collection ids look like "0/12_3_s.ddg", and split("/")[1] takes
								// the file name "12_3_s.ddg" in the Collection folder.
								if ("0".equals(groupId)) {// 收藏目录,去掉group标记
									bitmap = imgMng.getBmPath(Util
											.concatStr(sdpath,
													"/dodo/DodoWallpaper/Collection/",
													tmpid.split("/")[1]));
								} else if (tmpid.contains("/1_s.")
										|| tmpid.contains("/2_s.")) {
									// 默认壁纸,前两个引导壁纸
									bitmap = imgMng
											.getBmAsset("wallpaper/" + tmpid);
								} else {
									// 存放目录,显示wallpaper缩略图
									bitmap = imgMng.getBmPath(sdpath
											+ "/.dodo/wallpaper/" + tmpid);
								}
							}
						} else {
							bitmap = null;
						}
	
						// Even indexes go in the left column, x from margin to unitw + 3*margin;
						// odd indexes go in the right column, from unitw + 4*margin to 2*unitw +
						// 6*margin. Each cell is unith + 2*margin tall.
						if (itemIndex % 2 == 0) {// 一行两个
							rectf.set(margin, itemY, unitw * 1 + margin * 3,
									itemY + unith + margin * 2);
						} else {
							rectf.set(unitw * 1 + margin * 4, itemY, unitw * 2 + margin
									* 6, itemY + unith + margin * 2);
						}
						paint.setColor(DR.color_white);
						canvas.drawRect(rectf, paint);// 外边框
	
						// Shrinking the rect by one margin leaves a white frame around the picture
						// or placeholder.
						rectf.set(rectf.left + margin, rectf.top + margin,
										rectf.right - margin, rectf.bottom - margin);
						try {
							paint.setColor(DR.color_white);
							if (bitmap != null) {
								canvas.drawBitmap(bitmap, null, rectf, null);// 壁纸
							} else {
								paint.setColor(DR.color_default_bg); //默认
								canvas.drawRect(rectf, paint);
								canvas.drawBitmap(
										defaultBmp,
										rectf.left + (rectf.width() - defaultBmp.getWidth())
												/ 2,
										rectf.top + (rectf.height() - defaultBmp.getHeight())
												/ 2, null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						// 点击item
						if (itemIndex == touchDownIndex) {
							paint.setColor(DR.color_transparent_white);
							canvas.drawRect(rectf, paint);
						}
					}
	
					// A row ends after its right-hand tile, and the next row starts unith +
					// 3*margin lower: the cell height plus a gap of one margin. The hit tests and
					// totalh use the same spacing.
					if (itemIndex % 2 == 1) {// 换行
						itemY += unith + margin * 3;
					}
				}
			}
	
			draw_scroller(canvas, paint);
	
			// ###################### draw_tab
			rectf.set(0, topy, viewWidth, topy + tabh);
			paint.setColor(DR.color_tab);
			canvas.drawRect(rectf, paint);// 外边框
			paint.setColor(DR.clr_line);
			canvas.drawLine(0, topy + tabh, viewWidth, topy + tabh, paint);
	
			// 展示标题
			if (groupId != null && main.groupMap != null
					&& main.groupMap.containsKey(groupId)) {
				paint.setTextSize(PaintUtil.fontS_1);
				paint.setColor(DR.clr_txt_black_3);
				canvas.drawText(
						main.groupMap.get(groupId),
						(viewWidth - paint.measureText(main.groupMap
								.get(groupId))) / 2, topy + tabh / 2
								+ PaintUtil.fontHH_1, paint);
			}
	
			// back image
			canvas.drawBitmap(backBmp, main.marginRL, topy + (tabh - backBmp.getHeight()) / 2, null);
	
			// ###################### draw_dialog
			if (showdialog) {// 触发弹出菜单
				// 底层
				rectf.set(0, topy, viewWidth, topy + viewHeight);
				paint.setColor(DR.color_transparent_black8);
				canvas.drawRect(rectf, paint);
	
				// 更新位置
				dialogRectf.top = topy + 250 * density;
				dialogRectf.bottom = dialogRectf.top + dialogtabh * 4;
				// radius
				paint.setColor(DR.color_white);
				canvas.drawRoundRect(dialogRectf, cornerRadius, cornerRadius, paint);// 外边框
	
				// 分割线
				paint.setColor(DR.clr_line);
				canvas.drawLine(dialogRectf.left, dialogRectf.top + dialogtabh,
								dialogRectf.right, dialogRectf.top + dialogtabh, paint);
				canvas.drawLine(dialogRectf.left, dialogRectf.top + dialogtabh * 2,
								dialogRectf.right, dialogRectf.top + dialogtabh * 2, paint);
				canvas.drawLine(dialogRectf.left, dialogRectf.top + dialogtabh * 3,
								dialogRectf.right, dialogRectf.top + dialogtabh * 3, paint);
	
				// 点击
				if (dialogTd == 1) {
					paint.setColor(DR.color_dialog_s);
					rectf.set(dialogRectf.left, dialogRectf.top + dialogtabh + 1,
									dialogRectf.right, dialogRectf.top + dialogtabh * 2);
					canvas.drawRect(rectf, paint);
				} else if (dialogTd == 2) {
					paint.setColor(DR.color_dialog_s);
					rectf.set(dialogRectf.left, dialogRectf.top + dialogtabh * 2 + 1,
									dialogRectf.right, dialogRectf.top + dialogtabh * 3);
					canvas.drawRect(rectf, paint);
				} else if (dialogTd == 3) {
					// Casting to int and adding 1 to the top keeps the highlight clear of the
					// separator line drawn at bottom - dialogtabh.
					sdBottom.setBounds((int) (dialogRectf.left),
							(int) (dialogRectf.bottom - dialogtabh) + 1,
							(int) (dialogRectf.right),
							(int) (dialogRectf.bottom));
					sdBottom.getPaint().setColor(DR.color_dialog_s);
					sdBottom.draw(canvas);
				}
	
				// 标题
				paint.setTextSize(PaintUtil.fontS_1);
				paint.setColor(DR.clr_txt_black_3);
				String titstr = "选择操作";
				canvas.drawText(titstr, dialogRectf.left + dialogRectf.width() / 2
						- paint.measureText(titstr) / 2, dialogRectf.top
						+ dialogtabh / 2 + PaintUtil.fontHH_1, paint);
	
				// 1 2
				paint.setTextSize(PaintUtil.fontS_2);
				paint.setColor(DR.clr_txt_black_3);
				canvas.drawText("设置此图片为壁纸", dialogRectf.left
						+ dialogmarginh, dialogRectf.top + dialogtabh * 3 / 2
						+ PaintUtil.fontHH_2, paint);
				if (isCollected) {
					canvas.drawText("取消收藏", dialogRectf.left
							+ dialogmarginh, dialogRectf.top + dialogtabh * 5
							/ 2 + PaintUtil.fontHH_2, paint);
				} else {
					canvas.drawText("收藏此图片", dialogRectf.left
							+ dialogmarginh, dialogRectf.top + dialogtabh * 5
							/ 2 + PaintUtil.fontHH_2, paint);
				}
	
				// 3
				paint.setTextSize(PaintUtil.fontS_1);
				paint.setColor(DR.color_dialog_n);
				String resStr = "取消";
				canvas.drawText(resStr, dialogRectf.left + dialogRectf.width() / 2
						- paint.measureText(resStr) / 2, dialogRectf.top + dialogtabh * 7
						/ 2 + PaintUtil.fontHH_1, paint);
			}
		} catch (Exception e) {
			Logger.e("sortv_ondraw1", e.toString());
		}
	}

	@Override
	protected void draw_scroller(Canvas canvas, Paint paint) {
		// The scrollbar appears only when the content is taller than the view.
		if (totalh > 0 && !(totalh <= viewHeight)) {// 超出localHeight出现滚动
			// Thumb length is the track (viewHeight - tth) scaled by the visible fraction. With
			// viewHeight 1280, tth 104 and totalh 2560, the thumb is 1176 * 1280 / 2560 = 588; at
			// topy 640 its offset sl_dy is 640 * 1176 / 2560 = 294.
			sl_unith = (int) ((viewHeight - tth) * viewHeight
					/ totalh);// 进度条单位的高度
			sl_dy = (int) (topy * (viewHeight - tth) * 1.0f / totalh);// 离进度条顶部的高度
			// When dragged past the top, topy and sl_dy are negative, so the thumb's top is pinned
			// under the bar and it shortens. When dragged past the end, its bottom is pinned to
			// the screen bottom instead.
			if (topy < 0) {// 拖到头部时
				rectf.set((int) (viewWidth - viewWidth / 360 - viewWidth / 75), topy + tth,
								(int) (viewWidth - viewWidth / 360),
								(int) (topy + tth + sl_dy + sl_unith));
			} else if (topy > totalh - viewHeight) {// 拖到尾部时
				rectf.set((int) (viewWidth - viewWidth / 360 - viewWidth / 75),
						(int) (topy + tth + sl_dy),
						(int) (viewWidth - viewWidth / 360), topy + viewHeight);
			} else {
				rectf.set((int) (viewWidth - viewWidth / 360 - viewWidth / 75), 
						(int) (topy + tth + sl_dy),
						(int) (viewWidth - viewWidth / 360),
						(int) (topy + tth + sl_dy + sl_unith));
			}
			paint.setColor(DR.clr_line);
			canvas.drawRoundRect(rectf, sl_radius,
					sl_radius, paint);
		}
	}

	/**
	 * Acts on a release only when neither the base class's bmoved nor this class's moved was set.
	 * While the menu is up, any such tap closes it, whether inside or outside the menu; only the
	 * rows below the title run an action.
	 */
	private void touchUp() {
		touchDownIndex = -1;
		dialogTd = -1;
		backBmp = imgMng.getBmId(R.drawable.fanhui);// 返回暗
		if (!bmoved && !moved) {
			if (showdialog) {// 点击弹出菜单
				// Touch points are screen coordinates and the menu rect is in content coordinates,
				// so topy is added to y before comparing.
				if (tux > dialogRectf.left && tux < dialogRectf.right) {
					if (tuy + topy > dialogRectf.top + dialogtabh
							&& tuy + topy < dialogRectf.bottom) {
						if (tuy + topy < dialogRectf.top + dialogtabh * 2) {// 设置此图为壁纸
							// A grid id such as "12/3_s.jpg" becomes "12/3" and then ss = {"12",
							// "3"}. A collection id "0/12_3_s.ddg" gives {"0", "12_3"}.
							String[] ss = wpStr.substring(0,
									wpStr.lastIndexOf("_s."))
									.split("/");
							if (main.assetList.contains(wpStr)) {
								//内部设置壁纸
								try {
									String path = Util.concatStr("wallpaper/",
											ss[0], "/", ss[1], ".jpg");
									InputStream is = main.getAssets().open(
											path);
									main.setWp(is, ss[0], ss[1], path, false, true);//设为壁纸
								} catch (IOException e) {
									e.printStackTrace();
								}
							} else {
								//外部设置壁纸,1、2从assets设置
								String path = null;
								// Collection items keep their full image as "<ss[1]>.jpg" in the
								// Collection folder, which is the same name the collect branch
								// below writes.
								if ("0".equals(ss[0])) {// 收藏目录
									path = Util.concatStr(sdpath,
											"/dodo/DodoWallpaper/Collection/",
											ss[1], ".jpg");
								} else if (ss[1].equals("1")
										|| ss[1].equals("2")) {// 默认壁纸,引导下的
									// Items named 1 or 2 load from assets and pass false as the
									// last setWp argument. This branch closes the menu and returns
									// itself because it skips the file lookup below.
									try {
										InputStream is = main.getAssets().open(
												Util.concatStr("wallpaper/",
														ss[0], "/", ss[1],
														".jpg"));
										main.setWp(
												is,
												ss[0],
												ss[1],
												Util.concatStr("wallpaper/",
														ss[0], "/", ss[1],
														".jpg"), false, false);
									} catch (IOException e) {
										e.printStackTrace();
									}
									showdialog = false;
									return;
								} else {
									path = Util.concatStr(sdpath,
											"/.dodo/wallpaper/", ss[0], "/",
											ss[1], ".ddg");
								}
								// setWp is called only when FileUtil.isExists returns a file for
								// the path.
								File wpFile = FileUtil.isExists(path);
								if (wpFile != null) {
									try {
										InputStream is = new FileInputStream(
												wpFile);
										main.setWp(is, ss[0], ss[1], path, false, true);
									} catch (Exception e) {
									}
								}
							}
						} else if (tuy + topy < dialogRectf.top + dialogtabh * 3) {// 收藏或取消收藏
							
							// Group "0" is the collection. Its list is created on first use so
							// that adds and removes below always have a list to work on.
							List<String> lst = main.groupIdMap.get("0");
							if (lst == null) {
								lst = new ArrayList<String>();
								main.groupIdMap.put("0", lst);
							}
							
							if (isCollected) {
								// For a collection id "0/12_3_s.ddg", ss[1] is "12_3", which names
								// both files deleted below.
								String[] ss = wpStr.substring(0,
										wpStr.lastIndexOf("_s."))
										.split("/");
								// 删除_s+图片+sub.txt
								if (lst.remove(wpStr)) {
									// Files are deleted only when the id was really in the list,
									// so a repeated uncollect deletes nothing. If this view shows
									// group "0", list is the same map entry, so the tile also
									// leaves the grid.
									FileUtil.delete(new File(Util
											.concatStr(
													sdpath,
													"/dodo/DodoWallpaper/Collection/",
													ss[1], "_s.ddg")));
									FileUtil.delete(new File(Util
											.concatStr(
													sdpath,
													"/dodo/DodoWallpaper/Collection/",
													ss[1], ".jpg")));
								}
								// sub.txt holds comma-separated names such as "12_3,". It is
								// rebuilt without the removed name, and each kept entry still gets
								// a trailing comma. An empty or missing file is left as it is.
								String read = main.fileUtil.read(sdpath
										+ "/dodo/DodoWallpaper/Collection/sub.txt");
								read = ChangeService.getNoneBomStr(read);
								StringBuilder sb = new StringBuilder();
								if (read != null && read.trim().length() > 0) {
									String[] subs = read.trim().split(",");
									for (String s : subs) {
										String ws = wpStr.split("/")[1];
										// ws is "12_3_s.ddg" here, and its part before "_s."
										// ("12_3") is the name compared with each entry.
										if (!s.equals(ws.substring(0, ws.indexOf("_s.")))) {
											sb.append(s).append(",");
										}
									}
									main.fileUtil.write(sb.toString(), sdpath
											+ "/dodo/DodoWallpaper/Collection/sub.txt");
								}
								// Once the last item is removed, the collection group is removed
								// from the group list and title map. If automatic wallpaper change
								// is running for this group, it is stopped first, and then the
								// view returns to the main screen.
								if (lst.size() == 0) {
									main.groupIds.remove("0");
									main.groupMap.remove("0");
									if (isAuto) {// 如果该主题自动更换，停止
										String text = main.fileUtil
												.readPrivate(main,
														"wptext");
										// The group id is the first "_&"-separated field of the
										// private "wptext" file.
										if (text != null && groupId
												.equals(text.trim().split("_&")[0])) {
											if (ChangeService.closeWpChange(main)) {
												isAuto = false;
											}
										}
									}
									main.change2MainView(false);// 回到上一界面
								}
							} else {// 收藏
								// Collected copies are named "<ss[0]>_<ss[1]>": "12/3_s.jpg"
								// becomes Collection/12_3.jpg with thumbnail 12_3_s.ddg and list
								// id "0/12_3_s.ddg".
								String[] ss = wpStr.substring(0,
										wpStr.lastIndexOf("_s.")).split("/");
								if (main.assetList.contains(wpStr)
										|| ss[1].equals("1")
										|| ss[1].equals("2")) {
									// 默认壁纸及1、2，从assets复制收藏
									if (lst.contains(Util.concatStr("0/",
											ss[0], "_", ss[1], "_s.ddg"))) {
										// The duplicate check uses the same id format that is
										// added below, so the same picture is never stored twice.
										Toast.makeText(main, "该图片已经收藏", Toast.LENGTH_SHORT)
												.show();
										showdialog = false;
										return;
									}
									// The full image is copied first. The thumbnail, list entry
									// and sub.txt line follow only if that write succeeds, so a
									// failed copy leaves the collection unchanged.
									String dest = Util.concatStr(
											sdpath,
											"/dodo/DodoWallpaper/Collection/",
											ss[0], "_", ss[1], ".jpg");
									try {
										AssetManager assetMng = main.getAssets();
										InputStream open = assetMng.open(Util.concatStr(
												"wallpaper/", ss[0], "/", ss[1],".jpg"));
										// 写入成功时返回0
										if (main.fileUtil.write(open,
												open.available(), dest) == 0) {
											InputStream open2 = assetMng
													.open(Util.concatStr(
															"wallpaper/", ss[0],
															"/", ss[1],
															"_s.jpg"));
											main.fileUtil.write(open2,open2.available(),
													Util.concatStr(
															sdpath,
															"/dodo/DodoWallpaper/Collection/",
															ss[0], "_", ss[1],
															"_s.ddg"));
											// New items are inserted at index 0, so they are shown
											// first in the collection grid.
											lst.add(0, Util.concatStr("0/",
													ss[0], "_", ss[1],
													"_s.ddg"));
											// 写入sub.txt
											main.fileUtil
													.writeAppend(
															Util.concatStr(
																	ss[0], "_",
																	ss[1], ","),
															sdpath
																	+ "/dodo/DodoWallpaper/Collection/sub.txt");
											// The collection group is inserted at position 1 of
											// main.groupIds the first time it gets an item.
											if (!main.groupIds.contains("0")) {
												main.groupIds.add(1, "0");
												main.groupMap.put("0", "收藏");
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {// 第三方壁纸添加
									if (lst.contains(Util.concatStr("0/", ss[0], "_", ss[1], "_s.ddg"))) {
										Toast.makeText(main, "该图片已经收藏", Toast.LENGTH_SHORT).show();
										showdialog = false;
										return;
									}
									// Third-party pictures are copied from the hidden
									// .dodo/wallpaper folder into the same Collection names used
									// for asset pictures.
									String src = Util.concatStr(sdpath,
											"/.dodo/wallpaper/", ss[0], "/",
											ss[1], ".ddg");
									String dest = Util.concatStr(sdpath,
											"/dodo/DodoWallpaper/Collection/",
											ss[0], "_", ss[1], ".jpg");
									// The thumbnail is copied and the list and sub.txt are updated
									// only after the full-size copy succeeds.
									if (Util.writeSingleFile(src, dest, 0)) {// 写入sd
										src = Util.concatStr(sdpath,
												"/.dodo/wallpaper/", wpStr);
										dest = Util.concatStr(
												sdpath,
												"/dodo/DodoWallpaper/Collection/",
												ss[0], "_", ss[1], "_s.ddg");
										Util.writeSingleFile(src, dest, 0);
										lst.add(0, Util.concatStr("0/", ss[0],
												"_", ss[1], "_s.ddg"));
										// 写入sub.txt
										main.fileUtil.writeAppend(Util
												.concatStr(ss[0], "_", ss[1],
														","), sdpath
												+ "/dodo/DodoWallpaper/Collection/sub.txt");
										if (!main.groupIds.contains("0")) {
											main.groupIds.add(1, "0");
											main.groupMap.put("0", "收藏");
										}
									}
								}
							}
						}
					}
				}
				showdialog = false;
			} else {
				// The back button zone is the left fifth of the bar.
				if (tuy < tabh) {// 返回上一个界面
					if (tux < viewWidth/5) {
						main.change2MainView(false);
					}
				} else {
					if (list != null && list.size() > 0) {
						// Row index in content coordinates: screen y plus topy, minus the fixed
						// header height tth, over the row spacing. The band check below then
						// rejects taps above the first row.
						touchIndex = (int) ((tuy + topy - tth) / (unith + margin * 3));// 点击到第几个？（单列）
						if (tuy + topy > touchIndex * (unith + margin * 3) + tth
								&& tuy + topy < (touchIndex + 1)
										* (unith + margin * 3) + tth) {//判断是否在item内
							// Taps left of the centre line pick the even index 2*row; taps right
							// of it pick 2*row + 1.
							if (tux < viewWidth / 2) {// 在左列
								touchIndex = touchIndex * 2; // 该item的索引
							} else if (tux > viewWidth / 2) {// 在右列
								touchIndex = touchIndex * 2 + 1;
							}
	
							// In a last row with only one tile, the right half maps to an index
							// equal to list.size(), and this bound rejects it.
							if (touchIndex < list.size()) {// 在有效范围内
								
								//弹出操作选择弹出框
								wpStr = list.get(touchIndex);
								showdialog = true;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Records which menu row or tile is under the finger so onDraw can highlight it; touchUp
	 * repeats the same tests on the release point before acting.
	 */
	private void touchDown() {
		moved = false;

		if (showdialog) {
			if (tdx > dialogRectf.left && tdx < dialogRectf.right) {
				if (tdy + topy > dialogRectf.top + dialogtabh
						&& tdy + topy < dialogRectf.bottom) {
					// Each menu row is dialogtabh tall below the title row. A press on the title
					// row leaves dialogTd unchanged.
					if (tdy + topy < dialogRectf.top + dialogtabh * 2) {
						dialogTd = 1;
					} else if (tdy + topy < dialogRectf.top + dialogtabh * 3) {
						dialogTd = 2;
					} else if (tdy + topy < dialogRectf.top + dialogtabh * 4) {
						dialogTd = 3;
					} else {
						dialogTd = 4;
					}
				}
			}
		} else {
			// Pressing the back zone switches backBmp to its pressed image; touchMove and touchUp
			// switch it back.
			if (tdy < tabh) {// 在tab之内
				if (tdx < viewWidth/5) {//在返回键区域
					backBmp = imgMng.getBmId(R.drawable.fanhuidianji);
				}
			} else {
				if (list != null && list.size() > 0) {
					touchDownIndex = (int) ((tdy + topy - tth) / (unith + margin * 3));
	
					// The band test turns a press above the first row, where truncation gives row
					// 0, into -1. A press between the rows' bands also gives -1.
					if ((tdy + topy > touchDownIndex * (unith + margin * 3) + tth)
							&& (tdy + topy < (touchDownIndex + 1) * (unith + margin * 3) + tth)) {
						if (tdx < viewWidth / 2) {// 左列点击
							touchDownIndex = touchDownIndex * 2;// 正在点击的索引
						} else if (tdx > viewWidth / 2) {// 右列点击
							touchDownIndex = touchDownIndex * 2 + 1;
						}
					} else {
						touchDownIndex = -1;
					}
				}
			}
		}
	}

	/**
	 * A gesture counts as a drag once either axis moves more than HZDodo.sill from the press
	 * point. After that, touchUp will not treat the release as a tap.
	 */
	private void touchMove() {
		// 设置滑动的阀值
		if (Math.abs(tmy - tdy) > HZDodo.sill
				|| Math.abs(tmx - tdx) > HZDodo.sill) {
			moved = true;
		}

		// A menu highlight is cleared as soon as the finger leaves its row. Returning to the row
		// does not restore it.
		if (showdialog) {
			if (tmx < dialogRectf.left || tmx > dialogRectf.right
					|| tmy + topy < dialogRectf.top + dialogtabh
					|| tmy + topy > dialogRectf.top + dialogtabh * 2) {
				if (dialogTd == 1) {
					dialogTd = -1;
				}
			}
			if (tmx < dialogRectf.left || tmx > dialogRectf.right
					|| tmy + topy < dialogRectf.top + dialogtabh * 2
					|| tmy + topy > dialogRectf.top + dialogtabh * 3) {
				if (dialogTd == 2) {
					dialogTd = -1;
				}
			}
			if (tmx < dialogRectf.left || tmx > dialogRectf.right
					|| tmy + topy < dialogRectf.top + dialogtabh * 3
					|| tmy + topy > dialogRectf.top + dialogtabh * 4) {
				if (dialogTd == 3) {
					dialogTd = -1;
				}
			}
			if (tmx < dialogRectf.left || tmx > dialogRectf.right
					|| tmy + topy < dialogRectf.top + dialogtabh * 4
					|| tmy + topy > dialogRectf.bottom) {
				if (dialogTd == 4) {
					dialogTd = -1;
				}
			}
		} else {
			// Leaving the bar or the left fifth restores the unpressed back image.
			if (tmy > tabh || tmx > viewWidth/5) {
				backBmp = imgMng.getBmId(R.drawable.fanhui);//暗
			}
			
			if (list != null && list.size() > 0) {
				int tmi = (int) ((tmy + topy - tth) / (unith + margin * 3));

				if ((tmy + topy > tmi * (unith + margin * 3) + tth)
						&& (tmy + topy < (tmi + 1) * (unith + margin * 3) + tth)) {
					if (tmx < viewWidth / 2) {// 左列点击
						tmi = tmi * 2;// 正在点击的索引
					} else {// 右列点击
						tmi = tmi * 2 + 1;
					}
					// Moving onto a different tile cancels the pressed overlay for good.
					// touchDownIndex is only set again on the next press.
					if (tmi != touchDownIndex) {
						touchDownIndex = -1;
					}
				}
			}
			
		}
	}

	/**
	 * With the menu shown, the base class's touch_event is not called and only the raw coordinates
	 * are stored, so the grid does not take the gesture. In every case the handlers read the same
	 * tdx/tdy, tux/tuy and tmx/tmy fields.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!showdialog) {
					super.touch_event(event);
				} else {
					tdx = event.getX();
					tdy = event.getY();
				}
				touchDown();
				break;

			case MotionEvent.ACTION_UP:
				if (!showdialog) {
					super.touch_event(event);
				} else {
					tux = event.getX();
					tuy = event.getY();
				}
				touchUp();
				break;

			case MotionEvent.ACTION_MOVE:
				if (!showdialog) {
					super.touch_event(event);
				} else {
					tmx = event.getX();
					tmy = event.getY();
				}
				touchMove();
				break;
			}
		} catch (Exception e) {
			Logger.e("sortv_onTouchEvent", e.toString());
		}
		// The view redraws after every event, and the event is always consumed.
		postInvalidate();
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes an open menu first; a second press returns to the main screen.
			if (showdialog) {
				showdialog = false;
				postInvalidate();
			} else {
				main.change2MainView(false);
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Resets the scroll to the top, then loads the group's list from main.groupIdMap. The list is
	 * held by reference, so changes made through the map show in the grid.
	 */
	public void setData(String id, boolean isCollected) {
		update("");
		this.scrollTo(0, 0);
		topy = 0;

		try {
			this.isCollected = isCollected;

			sdpath = SDCards.getSDCardPath(main);
			this.groupId = id;
			
			isAuto = ChangeService.isWpChange(main);

			list = main.groupIdMap.get(groupId);//每次setData时获取,节省内存
			
			if (list != null && list.size() > 0) {
				// Rows are (n + 1) / 2 with integer division, so 5 items need 3 rows and 4 items
				// need 2. Each row takes unith + 3*margin, and tabh + margin is added for the
				// header.
				totalh = (int) ((list.size() + 1) / 2
						* (unith + margin * 3) + tabh + margin);// 两个一行，看能拆分几行
			}
		} catch (Exception e) {
			Logger.e("sortv_setData", e.toString());
		}

		postInvalidate();
	}

	/**
	 * Reloads the list and totalh for the current groupId and redraws. The key and value are only
	 * checked for null and are not otherwise used.
	 */
	public void addInfo(String key, String value) {
		if (key != null && value != null) {
			try {
				//当点击排序回来时，SetData不调用
				list = main.groupIdMap.get(groupId);
				if (list != null && list.size() > 0) {
					totalh = (int) ((list.size() + 1) / 2
							* (unith + margin * 3) + tabh + margin);// 两个一行，看能拆分几行
				}
				
				postInvalidate();
			} catch (Exception e) {
				Logger.e("addInfo", e.toString());
			}
		}
	}

	@Override
	public synchronized void imgFinished() {
		postInvalidate();
	}
}
