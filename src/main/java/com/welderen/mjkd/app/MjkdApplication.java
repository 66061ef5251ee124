package com.welderen.mjkd.app;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Keeps the screen size and sets up the image loader.
 */
public class MjkdApplication extends Application {

	private static MjkdApplication instance;

	/** Screen size in px, written by every MjkdActivity.onCreate. */
	public int mScreenWidth;
	public int mScreenHeight;

	public static MjkdApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

}
