/*
 * Measures and empties the app's internal cache directory, and also its external cache directory
 * when external storage is mounted. Sizes are summed recursively over files and returned as text.
 * Clearing removes everything under each directory but keeps the directories themselves.
 */
package cn.lorlavik.tekismmall.entity;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 应用缓存(内部与外部缓存目录)的统计与清除
 */
public class DataCleanManager {

	public String getTotalCacheSize(Context context) throws Exception {
		long size = getFolderSize(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			size += getFolderSize(context.getExternalCacheDir());
		return formatSize(size);
	}

	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			deleteContents(context.getExternalCacheDir());
	}

	private static long getFolderSize(File file) {
		if (file == null)
			return 0;
		File[] children = file.listFiles();
		// listFiles returns null for a plain file, so the file's own length is counted. An
		// unreadable directory is counted the same way.
		if (children == null)
			return file.length();
		long size = 0;
		for (File child : children)
			size += getFolderSize(child);
		return size;
	}

	private static void deleteContents(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			deleteContents(child);
			child.delete();
		}
	}

	/** 不足1K时为"0K", 否则如"12.34KB"、"1.50MB" */
	private static String formatSize(long size) {
		double kb = size / 1024.0;
		if (kb < 1)
			return "0K";
		if (kb < 1024)
			return String.format(Locale.US, "%.2fKB", kb);
		double mb = kb / 1024;
		if (mb < 1024)
			return String.format(Locale.US, "%.2fMB", mb);
		return String.format(Locale.US, "%.2fGB", mb / 1024);
	}
}
