/*
 * Shrinks a local image before upload: it downsamples by a power of two, then re-encodes as JPEG
 * into the app cache.
 */
package cn.lorlavik.tekismmall.entity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传前压缩图片
 */
public class ImageCompress {

	/** 压缩后图片的最长边 */
	private static final int MAX_SIDE = 1280;

	/**
	 * 把file://图片缩小并压缩为缓存目录中的JPEG; 无法解码时返回原文件
	 */
	public static File scale(Uri fileUri) {
		File source = new File(fileUri.getPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(source.getPath(), options);
		int sample = 1;
		// 4000x3000 goes 4000, then 2000, then 1000 at sample 4, so the decoded long side is 1000.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE)
			sample *= 2;
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
		if (bitmap == null)
			return source;
		try {
			// Needs MallApplication.onCreate to have run first. Files land in the cache directory
			// that DataCleanManager.clearAllCache empties.
			File out = File.createTempFile("scal", ".jpg", MallApplication.getAppContext().getCacheDir());
			FileOutputStream fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();
			bitmap.recycle();
			return out;
		} catch (IOException e) {
			e.printStackTrace();
			return source;
		}
	}
}
