/*
 * Keeps a process-wide cache of downscaled bitmaps keyed by file path and loads misses on a
 * background Timer thread. getBmpByPath returns a cached bitmap or queues the path, moving a
 * repeat to the tail, and starts a decode task if none is running. The task decodes queued paths
 * head first, caches each one, records it in insertion order for eviction on OutOfMemoryError, and
 * notifies the most recent callback. destroy stops loading and recycles every cached bitmap.
 */
package com.lantatix.bellandwallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import hz.dodo.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 缩略图片 加载 管理 类<br>
 *
 */
public class ThumbImg {
	/**
	 * Invoked from the timer thread after each thumbnail is cached, not on the UI thread.
	 */
	interface Callback {
		void imgFinished();
	}

	/**
	 * Only the last caller's callback is kept; every later decode notifies it.
	 */
	private Callback mCallback;

	private ThumbImg(Context con) {
	}

	private static ThumbImg img;

	/**
	 * Lazy singleton with no locking; the Context is not stored.
	 */
	public static ThumbImg getInstance(Context con) {
		if (img == null) {
			img = new ThumbImg(con);
		}
		return img;
	}

	// The UI thread queues paths and the timer thread takes them, so both lists are synchronized.
	/** 待加载图片路径队列 */
	private List<String> paths = Collections.synchronizedList(new ArrayList<String>());
	/** 已缓存图片路径, 移除顺序以此存 */
	private List<String> img_key = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Hashtable methods are synchronized; reads come from the calling thread and puts from the
	 * timer thread.
	 */
	private Hashtable<String, Bitmap> img_map = new Hashtable<String, Bitmap>();

	/**
	 * 取缓存中的缩略图，未缓存时加入加载队列并返回null
	 */
	public Bitmap getBmpByPath(Callback call, String path, int w, int h, boolean isFiling) {
		if (TextUtils.isEmpty(path))
			return null;
		try {
			Bitmap bm = img_map.get(path);
			if (bm != null && !bm.isRecycled()) {
				return bm;
			}
			// With isFiling set, a miss returns null without queuing the path.
			if (isFiling) {
				return null;
			}
			mCallback = call;
			synchronized (paths) {
				if (paths.contains(path)) {
					paths.remove(path);
				}
				paths.add(path);
				// Size is shared, so the last request's width and height apply to every path still
				// queued.
				width = w;
				height = h;
				// Checked under the paths lock, the same lock the finishing task holds while
				// clearing run.
				if (!run) {
					startTT();
				}
			}
		} catch (OutOfMemoryError e) {
			// Drops the oldest cached entry from the map without recycling it.
			if (img_key.size() > 0) {
				img_map.remove(img_key.remove(0));
			}
		} catch (Exception e) {
			Logger.e("getBmpByPath=" + e.toString());
		}
		return null;
	}

	int width, height;
	Timer timer;
	TimerTask timerTask;
	/**
	 * True while a task is draining the queue.
	 */
	boolean run;

	void startTT() {
		cancelTT();
		if (timer == null) {
			// A daemon timer, so it does not keep the process alive; it is reused across tasks.
			timer = new Timer(true);
		}
		timerTask = new TimerTask() {
			public void run() {
				run = true;
				while (paths.size() > 0 && !isCanceled()) {
					try {
						String key = paths.get(0);
						Bitmap bm = decodeSampledBitmapFromPath(key, width, height);
						paths.remove(key);
						if (!(bm == null || bm.isRecycled())) {
							img_key.add(key);
							img_map.put(key, bm);
							if (mCallback != null)
								mCallback.imgFinished();
						}
					} catch (OutOfMemoryError e) {
						// The failing path stays at the head and is retried after the eviction;
						// with nothing left to evict it is dropped.
						Logger.e("OOM");
						if (img_key.size() > 0) {
							img_map.remove(img_key.remove(0));
						} else if (paths.size() > 0) {
							paths.remove(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A path queued after the loop's last check, while run still read true, starts a
				// new task here.
				synchronized (paths) {
					run = false;
					if (paths.size() > 0 && !isCanceled()) {
						startTT();
					}
				}
				System.gc();
			}
		};
		// Runs once after 100 ms and loops until the queue is empty.
		timer.schedule(timerTask, 100);
	}

	/** 关闭图片获取Task */
	void cancelTT() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}

	/** 图片获取Task是否已关闭 */
	boolean isCanceled() {
		// cancelTT nulls timerTask, so the decode loop stops at its next check.
		return timerTask == null;
	}

	/** 关闭图片获取Task并释放所有缓存图片 */
	public void destroy() {
		try {
			cancelTT();
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			int len = img_key.size();
			// Walks from the end so index i stays valid as entries are removed.
			for (int i = len - 1; i >= 0; i--) {
				Bitmap tmp = img_map.remove(img_key.remove(i));
				if (tmp != null) {
					try {
						if (!tmp.isRecycled()) {
							tmp.recycle();
						}
					} catch (Exception e) {
						Logger.e("释放图片资源出错:" + e.toString());
					}
				}
			}
			img_key.clear();
			img_map.clear();
		} catch (Exception e) {
			Logger.e("image mng destroy()=" + e.toString());
		}
	}

	private Bitmap decodeSampledBitmapFromPath(String filePath, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);
		int imgW = options.outWidth;
		int imgH = options.outHeight;
		// Images within the requested size keep the default sample size and decode at full size.
		if (imgW > reqWidth || imgH > reqHeight) {
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Picks the sample size from the longer side: 4000x3000 requested at 400x300 gives
	 * round(4000/400) = 10, and 1000x2000 requested at 200x200 gives round(2000/200) = 10.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			if (width < height) {
				inSampleSize = Math.round(height / reqHeight);
			} else {
				inSampleSize = Math.round(width / reqWidth);
			}
		}
		return inSampleSize;
	}
}
