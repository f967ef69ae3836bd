/*
 * Keeps image files in per-purpose subdirectories, "head" and "ad", of the app's files directory,
 * and getDir creates them on every call. A camera photo's EXIF angle is read, the bitmap rotated
 * to match, and the result written back over the raw head-photo file before cropping.
 */
package cn.lorlavik.tekismmall.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import cn.lorlavik.tekismmall.entity.MallApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 本地图片文件工具: 头像和广告图的缓存目录
 */
public final class FileUtil {

	/** 应用文件目录下的子目录(优先外部存储), 不存在时创建; 返回值以分隔符结尾 */
	private static String getDir(String name) {
		Context context = MallApplication.getAppContext();
		File base = context.getExternalFilesDir(null);
		// getExternalFilesDir may return null when shared storage is unavailable; internal storage
		// is used then.
		if (base == null)
			base = context.getFilesDir();
		File dir = new File(base, name);
		// The result is not checked; mkdirs also returns false when the directory already exists.
		dir.mkdirs();
		// The trailing separator lets callers append a file name directly.
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getHeadPhotoDir() {
		return getDir("head");
	}

	/** 拍照原图 */
	public static File getHeadPhotoFileRaw() {
		return new File(getHeadPhotoDir() + "user_photo_raw.jpg");
	}

	public static String getAdPhotoDir() {
		return getDir("ad");
	}

	/** 读取图片EXIF中的旋转角度 */
	public static int readPictureDegree(String path) {
		try {
			// A missing tag defaults to normal, which maps to 0.
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Any other value, such as a mirrored orientation, gives 0.
			default:
				return 0;
			}
		} catch (IOException e) {
			// A file whose EXIF cannot be read is treated as unrotated.
			return 0;
		}
	}

	/** 返回旋转degree度后的图片 */
	public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// The filter flag smooths the result; 90 or 270 swaps the sides, so a 400x300 bitmap comes
		// back 300x400.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** 把(旋转后的)拍照图片写回原图文件, 供裁剪使用 */
	public static void saveCutBitmapForCache(Context context, Bitmap bitmap) {
		// Always overwrites the same raw photo file.
		saveJpeg(bitmap, getHeadPhotoFileRaw());
	}

	/** 保存启动广告图片 */
	public static void saveAdBitmapForCache(Context context, Bitmap bitmap) {
		if (bitmap != null)
			saveJpeg(bitmap, new File(getAdPhotoDir() + "user_photo_ad.jpg"));
	}

	private static void saveJpeg(Bitmap bitmap, File file) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			// JPEG quality 90 on the 0 to 100 scale.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			// Failures are only printed; callers cannot tell the write failed.
			e.printStackTrace();
		}
	}
}
