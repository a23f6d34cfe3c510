/*
 * Fluent settings that ImageLoader reads once when it is constructed; each setter returns this, so
 * calls chain.
 */
package com.elrinex.imageloader;

/**
 * 图片缓存设置: 内存缓存上限(字节)和文件缓存目录
 */
public class CacheConfig {

	/**
	 * Example: a 256 MB maximum heap gives a 32 MB default limit.
	 */
	private long memoryCachelimit = Runtime.getRuntime().maxMemory() / 8;
	/**
	 * Null by default, in which case ImageLoader uses the app's cache directory.
	 */
	private String fileCachePath;

	public CacheConfig setMemoryCachelimit(long limit) {
		memoryCachelimit = limit;
		return this;
	}

	public CacheConfig setFileCachePath(String path) {
		fileCachePath = path;
		return this;
	}

	public long getMemoryCachelimit() {
		return memoryCachelimit;
	}

	public String getFileCachePath() {
		return fileCachePath;
	}
}
