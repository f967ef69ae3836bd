/*
 * Decodes a resource image at a power-of-two sample size in two passes: the first reads only the
 * bounds, the second reads the pixels.
 */
package cn.lorlavik.tekismmall.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片解码工具
 */
public final class BitmapUtils {

	/**
	 * 按目标尺寸采样解码资源图片; 目标宽高不大于0时不缩小
	 */
	public static Bitmap decodeSampledBitmapByResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
		// allocated.
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		// For example, a 1000x800 image with a 200x200 target: 500x400 fits, 250x200 fits, 125x100
		// does not, so the sample is 4.
		if (reqWidth > 0 && reqHeight > 0) {
			// 取最大的2的幂, 使采样后的宽高仍不小于目标
			while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
				sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
