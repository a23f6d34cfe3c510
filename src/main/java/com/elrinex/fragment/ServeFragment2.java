/*
 * Shows a scrollable strip of menu headers above a ViewPager of list pages, one page per header,
 * with the header list fetched from a server. initView finds the views, measures the two arrow
 * buttons and registers the page listener. initData then either builds at once from headers
 * already held or starts a background fetch that fills headers and sends message 0 to mHandler,
 * which calls initHScrollVContent. The selected index currentPager is shared by the arrows, the
 * header clicks and the page listener, and each path also calls resetTVInLayout and
 * changeViewPORTV so the highlight and the strip scroll match the page.
 */
package com.elrinex.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.adapter.MyFragmentPagerAdapter;
import com.elrinex.bean.Header;
import com.elrinex.myview.BasePager;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServeFragment2 extends BaseFragment implements View.OnClickListener {

	private MainActivity2 mActivity;

	private Resources resources;

	private ImageButton rightIB, leftIB;

	private LinearLayout mLayout,mLayout_LL;

	private HorizontalScrollView mHorizontalScrollView;// 上面的水平滚动条

	private ViewPager mvPager;

	private int currentPager = 0;

	private MyFragmentPagerAdapter fragmentPagerAdapter;

	/**
	 * Static, so shared by every instance: the measured width of both arrow buttons, taken from
	 * the screen width to get the room left for headers.
	 */
	private static int RLWidth = 0;

	/**
	 * Width of one header when all headers fit evenly; not used when they overflow.
	 */
	private int realW;

	/**
	 * Written on the fetch thread, then read when mHandler handles message 0.
	 */
	private List<Header> headers = new ArrayList<Header>();

	/**
	 * Built once and reused: init only creates pages while this is empty.
	 */
	private List<BasePager> fragments = new ArrayList<BasePager>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public int setLayout() {
		return R.layout.servefrag_2;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_mainhead_left:
			// The left arrow does nothing on the first page. setCurrentItem also fires
			// onPageSelected, which repeats the highlight and scroll for the new index.
			if (currentPager > 0) {
				currentPager--;
				resetTVInLayout(currentPager);
				mvPager.setCurrentItem(currentPager);
				changeViewPORTV(currentPager);
			}
			break;
		case R.id.btn_mainhead_right:
			// With no headers the bound is -1, so the right arrow does nothing.
			if (currentPager < headers.size() - 1) {
				currentPager++;
				resetTVInLayout(currentPager);
				mvPager.setCurrentItem(currentPager);
				changeViewPORTV(currentPager);
			}
			break;

		default:
			break;
		}
	}

	private void init(List<Header> headers) {
		// Pages are made only the first time, so another call reuses them and only wraps them in a
		// new adapter.
		if(fragments.size()<=0){
			for (int i = 0; i < headers.size(); i++) {
				if(Const.SLIDE_ANIMA_FLAG){
					BasePager bf = new ListFragment(mainActivity, headers.get(i).id,"5",mvPager,mLayout_LL);
					fragments.add(bf);
				}else{
					BasePager bf = new ListFragment(mainActivity, headers.get(i).id,"5");
					fragments.add(bf);
				}
			}
		}
		mvPager.setAdapter(new MyFragmentPagerAdapter(fragments));
	}

	/**
	 * Header width: with screenW 720 and RLWidth 120, w is 600. If HomeSwitchLenth were 100, four
	 * headers need 400 < 600, so each gets 600 / 4 = 150; eight need 800, so each gets the fixed
	 * 100 and the strip scrolls.
	 */
	private void addTV2Layout(Header h, int i) {
		TextView tv = new TextView(mainActivity);
		int w;
		int screenW = Utils.getWindowW(mainActivity);
		w = screenW - RLWidth;
		System.out.println(" w === " + w);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		if (w > headers.size() * Const.HomeSwitchLenth) {
			realW = w / headers.size();
			lp.width = realW;
		} else {
			lp.width = Const.HomeSwitchLenth;
		}
		// Height is a fixed 25 dp converted to pixels, replacing the MATCH_PARENT set above.
		lp.height = Utils.dip2px(mainActivity, 25);
		tv.setLayoutParams(lp);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(0);
		tv.setText(h.name);
		// Highlight matches currentPager at build time, so a rebuild keeps the selection.
		if (currentPager == i) {
			tv.setTextColor(resources.getColor(R.color.main_menu_textcolor_pre));
			tv.setBackgroundResource(R.drawable.home_clicked);
		} else {
			tv.setBackgroundResource(0);
			tv.setTextColor(resources.getColor(R.color.main_menu_textcolor_nor));
		}
		tv.setOnClickListener(new HorizontalTVListener(h, i));
		mLayout.addView(tv);
	}

	/**
	 * Remembers the index of its header so a click jumps to that page.
	 */
	class HorizontalTVListener implements View.OnClickListener {

		private Header h;
		private int i;

		public HorizontalTVListener(Header h, int i) {
			this.h = h;
			this.i = i;
		}

		@Override
		public void onClick(View v) {
			resetTVInLayout(i);
			mvPager.setCurrentItem(i);
			changeViewPORTV(i);
			currentPager = i;
		}
	}

	/**
	 * Headers go into the strip before the pages are made; resetTVInLayout relies on child i of
	 * mLayout being the view for headers.get(i).
	 */
	public void initHScrollVContent() {
		for (int i = 0; i < headers.size(); i++) {
			addTV2Layout(headers.get(i), i);
		}
		init(headers);
	}

	/**
	 * 根据选择的页面改变默认的颜色
	 * 
	 * @param num
	 */
	private void resetTVInLayout(int num) {
		// Casts each child to TextView, so mLayout must hold only header views in header order.
		for (int i = 0; i < headers.size(); i++) {
			TextView tv = (TextView) mLayout.getChildAt(i);
			if (i == num) {
				tv.setTextColor(resources.getColor(R.color.main_menu_textcolor_pre));
				tv.setBackgroundResource(R.drawable.home_clicked);
			} else {
				tv.setBackgroundResource(0);
				tv.setTextColor(resources.getColor(R.color.main_menu_textcolor_nor));
			}
		}
	}

	@Override
	public void initView(Bundle bundle) {
		mActivity = mainActivity;
		resources = mainActivity.getResources();
		mLayout_LL=(LinearLayout)view.findViewById(R.id.mlayout_ll);
		rightIB = (ImageButton) view.findViewById(R.id.btn_mainhead_right);
		rightIB.setOnClickListener(this);
		leftIB = (ImageButton) view.findViewById(R.id.btn_mainhead_left);
		leftIB.setOnClickListener(this);
		leftIB.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the click listener still runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					leftIB.setImageResource(R.drawable.home_leftbn_press);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					leftIB.setImageResource(R.drawable.home_leftbn);
				}
				return false;
			}
		});
		rightIB.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					rightIB.setImageResource(R.drawable.home_rightbn);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					rightIB.setImageResource(R.drawable.home_rightbn_press);
				}
				return false;
			}
		});
		// Measuring here lets the widths be read before layout has run.
		Utils.mesureView(leftIB);
		Utils.mesureView(rightIB);
		RLWidth = rightIB.getMeasuredWidth() + leftIB.getMeasuredWidth();
		mHorizontalScrollView = (HorizontalScrollView) view
				.findViewById(R.id.scroll);
		mLayout = (LinearLayout) view.findViewById(R.id.topswich_ll);
		mvPager = (ViewPager) view.findViewById(R.id.pager);
		mvPager.setOnPageChangeListener(new MyOnPagerChangeListener());
	}

	@Override
	public void setTitleAndBottomContent() {

	}

	@Override
	public void initData() {
		// Headers held from an earlier fetch skip the network.
		if (headers != null && headers.size() > 0) {
			initHScrollVContent();
		} else {
			getDataFromNet();
		}
	}

	@Override
	public void handleMsg(Bundle bundle) {

	}

	class MyOnPagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// 1.根据选择的页面改变默认的颜色
			resetTVInLayout(position);
			// 2.根据选择的页面来改变水平滚动的位置
			changeViewPORTV(position);
			currentPager = position;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * When headers fit evenly this only recomputes realW and never scrolls. Otherwise tempI is how
	 * many fixed-width headers fit: with w 600 and length 100, tempI is 6; index 4 scrolls to (4 -
	 * 6 + 3) * 100 = 100, index 7 to 400, and indices below 4 scroll back to 0.
	 */
	private void changeViewPORTV(int i) {
		int w;
		int screenW = Utils.getWindowW(mainActivity);
		w = screenW - RLWidth;
		if (w > headers.size() * Const.HomeSwitchLenth) {
			realW = w / headers.size();
		} else {
			int tempI = w / Const.HomeSwitchLenth;
			if (i >= tempI - 2) {
				mHorizontalScrollView.scrollTo(
						(i - tempI + 3) * Const.HomeSwitchLenth, 0);
			} else {
				mHorizontalScrollView.scrollTo(0, 0);
			}
		}
	}

	/**
	 * Message 0 means headers were refilled; handling it on this handler's thread keeps view
	 * building off the fetch thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				initHScrollVContent();
				break;
			}
		}
	};

	/**
	 * Runs on a new thread. The query carries chars 8 to 24 of the device UUID, menu 4, and a sign
	 * made from chars 8 to 24 of the MD5 of a fixed prefix plus that device string.
	 */
	public void getDataFromNet() {
		new Thread() {
			public void run() {
				String device = Utils.getUUID(mActivity).substring(8, 24);
				String url = Utils.getString(mActivity, "baseurl", "")
						+ "portalmenu.php";
				url += "?device=" + device;
				url += "&menu=" +   "4";
				url += "&sign="
						+ MD5Calculator.calculateMD5("YOUR_SIGN_SECRET"
								+ device).substring(8, 24);
				JSONObject jb = Utils.getJson(url);
				try {
					// Only status "1" counts as success; a null response, other status or a JSON
					// error goes to NetError.
					if (jb != null && jb.getString("status").equals("1")) {
						// Caches the raw response under the full URL as key.
						Utils.saveString(mActivity, url, jb.toString());
						// Cleared before refilling so a retry replaces rather than appends.
						headers.clear();
						JSONArray ja = jb.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = (JSONObject) ja.get(i);
							Header h = new Header();
							h.id = j.getString("id");
							h.name = j.getString("name");
							headers.add(h);
						}
						mHandler.sendEmptyMessage(0);
					} else {
						NetError();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					NetError();
				}
			};
		}.start();
	}

	/**
	 * Posts to mHandler so the dialog is built on the handler's thread rather than the fetch
	 * thread.
	 */
	private void NetError() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Left or finished by now: no dialog for a screen that is gone; coming back asks again.
				if (!isAdded()) {
					return;
				}
				new AlertDialog.Builder(mActivity)
						.setTitle("请检查网络")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("已联网",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Each retry starts a fresh fetch thread; the negative
										// button only closes the dialog.
										getDataFromNet();
									}
								})
						.setNegativeButton("退出",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

									}
								}).show();
			}
		});
	}
}
