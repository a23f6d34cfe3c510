/*
 * Builds the school summary page. initView inflates the layout, fills in name, type and level from
 * the bean, loads the logo, and renders the bean's HTML introduction in a WebView. slideview
 * animates the lower block vertically and then re-lays it at the new position, because a view
 * animation alone only draws the view shifted. The Handler is created in initView on the calling
 * thread's looper.
 */
package com.elrinex.myview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.SchoolFirstPagerBean;
import com.elrinex.imageloader.ImageLoader;

public class FirstPagerView extends BasePager implements Handler.Callback {
	private Context context;
	private View view = null;
	private TextView mSchName, mSchType, mSchDengji;
	private ImageView mSchIcon;
	private WebView mSchWeb;
	private Handler mHandler;
	private LinearLayout mLayout;
	private SchoolFirstPagerBean firstPagerBean;
	private String logoIcon;

	public FirstPagerView(Context context) {
		super(context);
		this.context = context;
	}

	public FirstPagerView(Context context, SchoolFirstPagerBean firstPagerBean,
			String logoIcon) {
		this(context);
		this.firstPagerBean = firstPagerBean;
		this.logoIcon = logoIcon;
	}

	@Override
	protected View initView() {
		view = View.inflate(context, R.layout.school_detail_pagerview_one, null);
		mHandler = new Handler(this);
		mSchName = (TextView) view.findViewById(R.id.school_pagerone_name);
		mSchIcon = (ImageView) view.findViewById(R.id.school_pagerone_tag_img);
		mSchType = (TextView) view.findViewById(R.id.school_pagerone_type);
		mSchDengji = (TextView) view.findViewById(R.id.school_pagerone_dengji);
		mSchWeb = (WebView) view.findViewById(R.id.school_pagerone_myweb);
		mLayout = (LinearLayout) view.findViewById(R.id.lll2);
		mSchName.setText(firstPagerBean.name);
		
		// The bean's own logo is used when it is non-empty. A null or empty logo falls back to the
		// logoIcon passed to the constructor.
		if(firstPagerBean.logo!=null&&firstPagerBean.logo.length()!=0){
			ImageLoader.getInstances().displayImage(firstPagerBean.logo, mSchIcon);
		}else{
			ImageLoader.getInstances().displayImage(logoIcon, mSchIcon);
		}
		
		mSchType.setText(firstPagerBean.type);
		mSchDengji.setText(firstPagerBean.level);
		// With a null base URL and a null history URL, the WebView renders jieshao as standalone
		// HTML decoded as UTF-8.
		mSchWeb.loadDataWithBaseURL(null, firstPagerBean.jieshao, "text/html",
				"UTF-8", null);
		mLH = mLayout.getHeight();
		return view;
	}

	@Override
	public void initData() {

	}

	int mLH = 0;
	boolean flag1 = false;
	boolean flag2 = false;

	/**
	 * Plays a 500 ms overshooting slide from fromY to toY pixels, starting after a 200 ms delay.
	 * When it ends, the animation is cleared and the block is laid out at its shifted top.
	 */
	public void slideview(final float fromY, final float toY) {
		TranslateAnimation animation = new TranslateAnimation(0, 0, fromY, toY);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setDuration(500);
		animation.setStartOffset(200);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int left = mLayout.getLeft();
				// Shifts the block by the distance the animation moved it, so fromY 0 and toY 120
				// puts the top 120 pixels lower. bottom holds the height, so the block keeps its
				// size.
				int top = mLayout.getTop() + (int) (toY - fromY);
				int right = mLayout.getRight();
				int bottom = mLayout.getHeight();
				mLayout.clearAnimation();
				mLayout.layout(left, top, right, top + bottom);

			}
		});
		mLayout.startAnimation(animation);

		// For a downward or zero move only, fresh params with a zero top margin are set right
		// after the animation starts.
		if (!((toY - fromY) < 0)) {
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			rl.topMargin = 0;
			mLayout.setLayoutParams(rl);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		return false;
	}
}
