/*
 * Helpers for the avatar flow: a picture is sent to the system crop activity, which writes its
 * result into the head-photo directory, plus checks for a camera feature and for mounted external
 * storage.
 */
package cn.lorlavik.tekismmall.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cn.lorlavik.tekismmall.activity.AccountDataActivity;

import java.io.File;

/**
 * 通用工具: 头像裁剪、相机与存储检测
 */
public final class CommonUtils {

	/**
	 * 调用系统裁剪, 结果写入头像目录的user_photo_temp.jpg
	 * 
	 * @param square 是否按1:1裁剪
	 */
	public static void cutPhoto(Activity activity, Uri uri, boolean square) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Lets the crop activity read the source URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		// Without square, no aspect extras are sent and the crop ratio is free.
		if (square) {
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
		}
		intent.putExtra("scale", true);
		// The cropped image goes to the EXTRA_OUTPUT file instead of the result intent, so the
		// caller reads that file when ACTIVITY_MODIFY_PHOTO_REQUESTCODE returns.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(FileUtil.getHeadPhotoDir() + "user_photo_temp.jpg")));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, AccountDataActivity.ACTIVITY_MODIFY_PHOTO_REQUESTCODE);
	}

	public static boolean isExistCamera(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public static boolean isExternalStorageWritable() {
		// Only MEDIA_MOUNTED counts; read-only media gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
