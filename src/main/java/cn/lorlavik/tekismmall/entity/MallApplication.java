/*
 * Runs once per process before any activity. It keeps the application context in a static field
 * and configures the global ImageLoader.
 */
package cn.lorlavik.tekismmall.entity;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口: 保存全局上下文并初始化图片加载器
 */
public class MallApplication extends Application {

	private static Context appContext;

	/** 列表图片的显示选项(内存和磁盘缓存) */
	public static DisplayImageOptions displayImageOptions;

	@Override
	public void onCreate() {
		super.onCreate();
		// getAppContext returns null until this line has run.
		appContext = getApplicationContext();

		displayImageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(displayImageOptions).build();
		// Must run before any ImageLoader.getInstance().displayImage call, such as the one in the
		// product list adapter.
		ImageLoader.getInstance().init(config);
	}

	public static Context getAppContext() {
		return appContext;
	}
}
