/*
 * Initializes shared services once per process: a thread pool sized 30, then the image loader,
 * whose memory cache is capped at half the maximum heap and whose file cache sits under a fixed
 * directory.
 */
package com.elrinex.app;

import android.app.Application;

import com.king.school.R;
import com.elrinex.imageloader.CacheConfig;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.thread.ThreadPool;
import com.elrinex.util.Const;

public class App extends Application {
	@Override
	public void onCreate() {
		ThreadPool.initThreadPool(30);
		ImageLoader.init(getApplicationContext(), new CacheConfig()
				//内存使用内存当前Runtime最大值的一半
				.setMemoryCachelimit(Runtime.getRuntime().maxMemory()/2)
				//缓存路径文件夹
				.setFileCachePath(Const.CATCH_DIRECTORY));
		getApplicationInfo().logo = R.drawable.icon;
		super.onCreate();
	}
}
