/*
 * Loads bitmaps by URL in three tiers: the memory LruCache, then a file in the cache directory
 * named by MD5Calculator.calculateMD5 of the URL, then an HTTP download written through a temp
 * file. init must run before getInstances, which returns null until then. display records the URL
 * wanted for each view before loading, and the result callback drops any bitmap whose URL is no
 * longer the one recorded, so reused list rows do not show stale images.
 */
package com.elrinex.imageloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.elrinex.thread.Runtask;
import com.elrinex.thread.ThreadPool;
import com.elrinex.util.MD5Calculator;

/**
 * 网络图片加载: 内存缓存(LruCache, 按字节计) -> 文件缓存 -> HTTP下载, 在线程池里加载, 主线程显示
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static ImageLoader instance;

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mFileCacheDir;
	/** 每个控件最后要显示的地址, 复用的行不会显示旧图 (只在主线程读写) */
	private final Map<View, String> mViewUrls = new WeakHashMap<View, String>();

	private ImageLoader(Context context, CacheConfig config) {
		// LruCache takes an int, so a limit above Integer.MAX_VALUE is clamped to it.
		int limit = (int) Math.min(config.getMemoryCachelimit(), Integer.MAX_VALUE);
		mMemoryCache = new LruCache<String, Bitmap>(limit) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Entries are weighed in bytes, so the limit is a byte budget: a 100x100 ARGB_8888
				// bitmap counts 40,000.
				return value.getByteCount();
			}
		};
		mFileCacheDir = config.getFileCachePath() != null ? new File(config.getFileCachePath()) : context.getCacheDir();
	}

	public static void init(Context context, CacheConfig config) {
		// Each call replaces the instance along with its memory cache.
		instance = new ImageLoader(context, config);
	}

	public static ImageLoader getInstances() {
		return instance;
	}

	public void displayImage(String url, ImageView imageView) {
		display(imageView, url, 0);
	}

	/**
	 * 显示url的图片: ImageView设为图片, 其他控件设为背景; 加载失败且failImage不为0时显示failImage
	 */
	public void display(final View view, final String url, final int failImage) {
		// Recorded before the empty check, so a null or empty URL also cancels any load still
		// pending for this view, which keeps whatever it already showed.
		mViewUrls.put(view, url);
		if (url == null || url.length() == 0) {
			return;
		}
		// A memory hit is shown at once, without starting a task.
		Bitmap bitmap = mMemoryCache.get(url);
		if (bitmap != null) {
			setBitmap(view, bitmap);
			return;
		}
		ThreadPool.go(new Runtask<String, Bitmap>(url) {
			@Override
			public Bitmap runInBackground(String... params) {
				return load(params[0]);
			}

			@Override
			public void onResult(Bitmap result) {
				// Skips the result if the view has been given another URL since this request.
				if (!url.equals(mViewUrls.get(view))) {
					return;
				}
				if (result != null) {
					setBitmap(view, result);
				} else if (failImage != 0) {
					if (view instanceof ImageView) {
						((ImageView) view).setImageResource(failImage);
					} else {
						view.setBackgroundResource(failImage);
					}
				}
			}
		});
	}

	private static void setBitmap(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
		}
	}

	private Bitmap load(String url) {
		// The file name depends only on the URL, so the same URL reuses one file across runs.
		File file = new File(mFileCacheDir, MD5Calculator.calculateMD5(url));
		// Downloads only when no cache file exists; a failed download returns null and leaves the
		// memory cache untouched.
		if (!file.exists() && !download(url, file)) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// An undecodable file is deleted so the next request downloads it again instead of failing
		// every time.
		if (bitmap == null) {
			file.delete();
			return null;
		}
		mMemoryCache.put(url, bitmap);
		return bitmap;
	}

	private boolean download(String url, File file) {
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			mFileCacheDir.mkdirs();
			// 同一地址可能同时在几个线程里下载, 各写各的临时文件
			tmp = File.createTempFile("img", ".tmp", mFileCacheDir);
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A connect or read timeout throws and ends in the catch below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			// The rename's result decides success; false makes load return null for this request.
			return tmp.renameTo(file);
		} catch (Exception e) {
			// Any failure, including an HTTP error status that makes getInputStream throw, removes
			// the temp file.
			Log.w(TAG, "download failed: " + url, e);
			if (tmp != null) {
				tmp.delete();
			}
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
