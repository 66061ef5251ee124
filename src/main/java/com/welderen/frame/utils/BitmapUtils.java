package com.welderen.frame.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具
 */
public class BitmapUtils {

	/**
	 * Compresses the bitmap into the file, creating its folder.
	 * 
	 * @return false for a null bitmap or a write error
	 */
	public static boolean saveBitmapToImageFile(Context context, Bitmap.CompressFormat format, Bitmap bitmap,
			File file, int quality) {
		if (bitmap == null) {
			return false;
		}
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean ok = bitmap.compress(format, quality, out);
			out.close();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Decodes the file, sampled down by powers of two to at most maxNumOfPixels pixels.
	 * 
	 * @param maxNumOfPixels
	 *            -1 for full size
	 * @return null when the file is not a picture
	 */
	public static Bitmap getBitmapFromFile(File file, int maxNumOfPixels) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		if (maxNumOfPixels != -1) {
			while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxNumOfPixels) {
				sample *= 2;
			}
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

}
