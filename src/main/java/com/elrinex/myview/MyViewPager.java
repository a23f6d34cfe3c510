package com.elrinex.myview;

public class MyViewPager extends android.support.v4.view.ViewPager {
}
