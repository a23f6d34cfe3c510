/*
 * Keeps one shared fixed-size executor in a static field; initThreadPool has to run first, because
 * go drops a task while that field is null.
 */
package com.elrinex.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 * 
 */
public class ThreadPool {

	static ExecutorService threadPool;
	public final static String TAG = ThreadPool.class.getSimpleName();

	/**
	 * 初始化线程池,多余的化会自动加入到阻塞队列
	 */
	public static void initThreadPool(int poolSize) {
		// Sizes up to 3 are raised to 3, so a request for 1 gives three threads.
		poolSize = poolSize <= 3 ? 3 : poolSize;
		threadPool = Executors.newFixedThreadPool(poolSize);
	}

	public static ExecutorService getInstances() {
		return threadPool;
	}

	public synchronized static <U, R> void go(Runtask<U, R> runtask) {
		if (threadPool != null) {
			runtask.onBefore();
			threadPool.execute(runtask);
		}
	}

}
