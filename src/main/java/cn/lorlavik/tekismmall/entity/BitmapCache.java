/*
 * Loads local images off the main thread and hands them back on it. displayBmp answers at once
 * from a soft-reference cache keyed by the thumbnail path, or by the source path when there is no
 * thumbnail. On a miss, it starts a thread that decodes the thumbnail or, failing that, a
 * downsampled source, caches the bitmap and posts the callback.
 */
package cn.lorlavik.tekismmall.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地图片缩略图的异步加载与缓存
 */
public class BitmapCache {

	/** 没有缩略图时原图解码的最长边 */
	private static final int THUMB_SIDE = 256;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Map<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * 加载图片(优先缩略图), 在主线程回调callback.imageLoad(iv, bitmap, sourcePath)
	 */
	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath,
			final ImageCallback callback) {
		final String key = thumbPath != null ? thumbPath : sourcePath;
		SoftReference<Bitmap> ref;
		// The loader threads put into this map, so every read and write locks on it.
		synchronized (cache) {
			ref = cache.get(key);
		}
		Bitmap cached = ref == null ? null : ref.get();
		if (cached != null) {
			callback.imageLoad(iv, cached, sourcePath);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Bitmap bmp = thumbPath != null ? BitmapFactory.decodeFile(thumbPath) : null;
				// A missing or undecodable thumbnail falls back to the source. If both fail, the
				// callback still runs, with a null bitmap.
				if (bmp == null)
					bmp = decodeScaled(sourcePath);
				if (bmp != null) {
					synchronized (cache) {
						cache.put(key, new SoftReference<Bitmap>(bmp));
					}
				}
				final Bitmap result = bmp;
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoad(iv, result, sourcePath);
					}
				});
			}
		}).start();
	}

	private static Bitmap decodeScaled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Halves until the long side fits: 3000x2000 gives 1500, 750, 375, then 187 at sample 16.
		while (Math.max(options.outWidth, options.outHeight) / sample > THUMB_SIDE)
			sample *= 2;
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}
}
