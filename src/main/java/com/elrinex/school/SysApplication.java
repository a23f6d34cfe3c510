/*
 * Process-wide registry of open activities, reached through the lazily created, synchronized
 * getInstance. The set is backed by a WeakHashMap, so a collected activity drops out without
 * removal. exit finishes a copy of what remains and then empties the set.
 */
package com.elrinex.school;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import android.app.Activity;

/**
 * 记下打开的Activity, 退出程序时全部关闭
 */
public class SysApplication {

	private static SysApplication instance;
	private final Set<Activity> mActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	private SysApplication() {
	}

	public synchronized static SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void exit() {
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			activity.finish();
		}
		mActivities.clear();
	}
}
