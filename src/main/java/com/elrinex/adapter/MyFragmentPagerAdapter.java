/*
 * Pages a ViewPager through a list of BasePager objects, using each pager's root view as the page
 * key. instantiateItem starts the pager and adds its view, destroyItem removes that view again,
 * and isViewFromObject compares by identity.
 */
package com.elrinex.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.elrinex.myview.BasePager;

import java.util.ArrayList;
import java.util.List;

public class MyFragmentPagerAdapter extends PagerAdapter {
	private ArrayList<BasePager> list;

	public MyFragmentPagerAdapter(List<BasePager> fragments) {
		// The list is kept, not copied, so later changes to it show up in getCount; the argument
		// must be an ArrayList or the cast fails.
		list = (ArrayList<BasePager>) fragments;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewPager viewPager = (ViewPager) container;
		BasePager pager = list.get(position);
		// Runs each time the page is instantiated again, such as when it scrolls back into range.
		pager.onStart();
		View view = pager.getView();
		viewPager.addView(view);
		// This view is the key that isViewFromObject later compares against.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewPager viewPager = (ViewPager) container;
		BasePager pager = list.get(position);
		View view = pager.getView();
		viewPager.removeView(view);
	}
}
