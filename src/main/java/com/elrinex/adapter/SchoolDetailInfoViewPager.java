/*
 * Backs a ViewPager with an array of BasePager objects. Each page's own View serves as the key
 * object. instantiateItem starts the pager and attaches its view, and destroyItem detaches that
 * same view again. A null slot in the array gives an empty page.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.elrinex.myview.BasePager;

public class SchoolDetailInfoViewPager extends PagerAdapter {
    private Context context;
    private BasePager[] basePagers;

    public SchoolDetailInfoViewPager(Context context, BasePager[] basePagers) {
        this.context = context;
        this.basePagers = basePagers;
    }

    @Override
    public int getCount() {
        // A null array counts as zero pages.
        return basePagers == null ? 0 : (basePagers.length <= 0 ? 0 : basePagers.length);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Works by identity because instantiateItem returns the page's View itself as the key.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        BasePager basePager = basePagers[position];
        if (basePager != null) {
            View v = basePager.getView();
            viewPager.removeView(v);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = null;
        ViewPager viewPager = (ViewPager) container;
        BasePager basePager = basePagers[position];
        if (basePager != null) {
            // onStart runs each time the pager creates this page, so it can run again when a page
            // scrolls back into range.
            basePager.onStart();
            v = basePager.getView();
            viewPager.addView(v);
        }
        // For a null slot this returns null and no view is added.
        return v;
    }

}
