package com.welderen.frame.imgcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.welderen.frame.encode.MD5;
import com.welderen.frame.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads pictures from the memory cache, then the disk cache, then HTTP, off the main thread.
 * <p>
 * The view's tag holds the URL it wants. A request whose URL equals the tag is skipped, so callers
 * call setTag(null) to force a reload. The bitmap is set only while the tag still equals its URL.
 */
public class ImageCache {

	private static final int TIMEOUT = 15 * 1000;
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {

		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	private final File mDir;
	private final int mScreenWidth;
	private final int mScreenHeight;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Loads not yet done, by view; used on the main thread only. */
	private final HashMap<ImageView, Future<?>> mPending = new HashMap<ImageView, Future<?>>();

	private ImageCache(Context context) {
		mDir = new File(context.getCacheDir(), "images");
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	public static ImageCache from(Context context) {
		return new ImageCache(context);
	}

	/**
	 * Shows the picture at the URL, decoded to about the screen size.
	 * 
	 * @param defaultResId
	 *            shown while loading and for a null or empty URL; -1 leaves the drawable alone
	 */
	public void displayImage(ImageView iv, String url, int defaultResId) {
		load(iv, url, false, mScreenWidth, mScreenHeight, defaultResId);
	}

	/**
	 * Shows the picture at the URL, decoded to about maxW x maxH.
	 */
	public void displayImage(ImageView iv, String url, int maxW, int maxH, int defaultResId) {
		load(iv, url, false, maxW, maxH, defaultResId);
	}

	/**
	 * Shows the picture in a local file, decoded to about maxW x maxH.
	 */
	public void displayLocalImage(ImageView iv, String path, int maxW, int maxH, int defaultResId) {
		load(iv, path, true, maxW, maxH, defaultResId);
	}

	/**
	 * Cancels the loads not yet done and clears those views' tags; the cache stays usable.
	 */
	public void stop() {
		for (Map.Entry<ImageView, Future<?>> e : mPending.entrySet()) {
			e.getValue().cancel(false);
			e.getKey().setTag(null);
		}
		mPending.clear();
	}

	private void load(final ImageView iv, final String src, final boolean local, final int maxW, final int maxH,
			int defaultResId) {
		if (src == null || src.length() == 0) {
			cancel(iv);
			if (defaultResId != -1) {
				iv.setImageResource(defaultResId);
			}
			return;
		}
		if (src.equals(iv.getTag())) {
			return;
		}
		cancel(iv);
		iv.setTag(src);
		final String key = src + "@" + maxW + "x" + maxH;
		Bitmap bitmap = MEMORY.get(key);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return;
		}
		if (defaultResId != -1) {
			iv.setImageResource(defaultResId);
		}
		mPending.put(iv, EXECUTOR.submit(new Runnable() {

			@Override
			public void run() {
				final Bitmap b = local ? BitmapUtils.getBitmapFromFile(new File(src), maxW * maxH) : fetch(src, maxW, maxH);
				if (b != null) {
					MEMORY.put(key, b);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The view wants another picture now, or the load was stopped.
						if (!src.equals(iv.getTag())) {
							return;
						}
						mPending.remove(iv);
						if (b != null) {
							iv.setImageBitmap(b);
						} else {
							// A failed load is tried again on the next request.
							iv.setTag(null);
						}
					}
				});
			}
		}));
	}

	private void cancel(ImageView iv) {
		Future<?> f = mPending.remove(iv);
		if (f != null) {
			f.cancel(false);
		}
		iv.setTag(null);
	}

	/**
	 * Decodes the disk copy, downloading it first when missing. Null on failure.
	 */
	private Bitmap fetch(String url, int maxW, int maxH) {
		File file = new File(mDir, MD5.md5Encode(url));
		if (!file.exists()) {
			File tmp = null;
			try {
				mDir.mkdirs();
				tmp = File.createTempFile("img", ".tmp", mDir);
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				try {
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						tmp.delete();
						return null;
					}
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(tmp);
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
				} finally {
					conn.disconnect();
				}
				if (!tmp.renameTo(file)) {
					tmp.delete();
					return null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (tmp != null) {
					tmp.delete();
				}
				return null;
			}
		}
		Bitmap b = BitmapUtils.getBitmapFromFile(file, maxW * maxH);
		if (b == null) {
			// Not a picture: fetched again next time.
			file.delete();
		}
		return b;
	}

}
