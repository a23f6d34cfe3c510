/*
 * Stand-in for the afinal library's FinalBitmap (net.tsz.afinal), which no repository serves.
 * Only the members the app calls: create, configLoadfailImage, display. The image is loaded from
 * its URL by the app's own ImageLoader (worker thread, HTTP GET, BitmapFactory, caches) and set on
 * the main thread: on an ImageView as its image, on other views as the background.
 */
package net.tsz.afinal;

import android.content.Context;
import android.view.View;

import com.elrinex.imageloader.ImageLoader;

public class FinalBitmap {

	private int loadfailImage;

	private FinalBitmap() {
	}

	/**
	 * Returns a new instance on each call and ignores context; afinal's create keeps one shared
	 * instance.
	 */
	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public FinalBitmap configLoadfailImage(int resId) {
		loadfailImage = resId;
		return this;
	}

	public void display(View imageView, String uri) {
		ImageLoader.getInstances().display(imageView, uri, loadfailImage);
	}
}
