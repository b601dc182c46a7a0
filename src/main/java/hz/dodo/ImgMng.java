/*
 * Keeps one app-wide cache of decoded bitmaps, keyed by kind and source. The kind prefix keeps a
 * resource id, an asset path and a file path from colliding. Each getter looks up its key first
 * and decodes only on a miss; a recycled bitmap counts as missing and is decoded again.
 */
package hz.dodo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashMap;

/** Decoded images by resource id, asset path or file path, cached until destroy. */
public class ImgMng {
	private static ImgMng instance;
	private Context ctx;
	private final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public static synchronized ImgMng getInstance(Context ctx) {
		if (instance == null) {
			instance = new ImgMng();
		}
		// The application context replaces the one given on each call, so the singleton holds no
		// activity.
		instance.ctx = ctx.getApplicationContext();
		return instance;
	}

	public Bitmap getBmId(int resId) {
		Bitmap bm = cached("id:" + resId);
		if (bm == null) {
			bm = put("id:" + resId, BitmapFactory.decodeResource(ctx.getResources(), resId));
		}
		return bm;
	}

	public Bitmap getBmAsset(String assetPath) {
		Bitmap bm = cached("asset:" + assetPath);
		if (bm == null) {
			try (InputStream is = ctx.getAssets().open(assetPath)) {
				bm = put("asset:" + assetPath, BitmapFactory.decodeStream(is));
			} catch (Exception e) {
				return null;
			}
		}
		return bm;
	}

	public Bitmap getBmPath(String filePath) {
		Bitmap bm = cached("path:" + filePath);
		if (bm == null) {
			bm = put("path:" + filePath, BitmapFactory.decodeFile(filePath));
		}
		return bm;
	}

	private synchronized Bitmap cached(String key) {
		Bitmap bm = cache.get(key);
		return bm == null || bm.isRecycled() ? null : bm;
	}

	private synchronized Bitmap put(String key, Bitmap bm) {
		// A failed decode is not cached, so the next call tries again.
		if (bm != null) {
			cache.put(key, bm);
		}
		return bm;
	}

	/**
	 * Recycles every cached bitmap, so views still holding one from a getter then hold a recycled
	 * bitmap.
	 */
	public synchronized void destroy() {
		for (Bitmap bm : cache.values()) {
			if (!bm.isRecycled()) {
				bm.recycle();
			}
		}
		cache.clear();
	}
}
