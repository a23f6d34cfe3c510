/*
 * Base for tasks that compute a value on whatever thread runs them and deliver it through a
 * Handler on the main looper. run passes the constructor's parameters to runInBackground and posts
 * onResult. onBefore is empty, and nothing in this class calls it.
 */
package com.elrinex.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * 线程池任务: onBefore在提交前调用, runInBackground在线程池里执行, onResult回到主线程
 */
public abstract class Runtask<U, R> implements Runnable {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final U[] mParams;

	public Runtask(U... params) {
		mParams = params;
	}

	public void onBefore() {
	}

	public abstract R runInBackground(U... params);

	public void onResult(R result) {
	}

	@Override
	public void run() {
		final R result = runInBackground(mParams);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onResult(result);
			}
		});
	}
}
