/*
 * Shows a tabbed list screen whose tab headers come from the server. initView wires the header
 * buttons, then either fetches headers on a worker thread through getDataFromNet or, if Hlist is
 * already filled, rebuilds tabs at once with initHeader. The worker fills Hlist and sends message
 * 0 to mHandler, whose handleMessage calls initHeader on the main thread. On failure, NetError
 * posts a retry dialog. Each header becomes a TabHost tab backed by a ZSListFragment page in
 * TabsAdapter, which keeps tabs, pager and the horizontal strip in step through the static
 * currentTab.
 */
package com.elrinex.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.king.school.R;
import com.elrinex.bean.Header;
import com.elrinex.comui.HeaderTabWidgetButton;
import com.elrinex.school.DailogActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.MyCareSchoolActivity;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so results from the worker thread come back through mHandler and run
 * on the main thread.
 */
public class ZhaoshengFragment2 extends BaseFragment implements Handler.Callback {

	private FragmentActivity mActivity;
	private ImageButton mLeftIB;
	private ImageButton mRightIB;
	private TabHost mTabHost;
	private ViewPager mViewPager;
	private ImageView mBackBtn;
	private ImageView mSearchIv;
	private Handler mHandler;
	private HorizontalScrollView scroll;

	private TabsAdapter mTabsAdapter;

	private HeaderTabWidgetButton[] tabTextView;

	/**
	 * Static, so it is shared by every instance. TabsAdapter.onPageSelected writes it, and
	 * initHeader reopens at this index.
	 */
	public static int currentTab = 0;
	/**
	 * Minimum pixel width of each tab indicator, and the scroll step TabsAdapter uses per tab.
	 */
	private int miniWidth  = 200;

	/**
	 * The first entry is fixed and the server entries follow. An empty list is what makes initView
	 * fetch again.
	 */
	private ArrayList<Header> Hlist = new ArrayList<Header>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public int setLayout() {
		return R.layout.zhaoshengfrag_2;
	}

	private MainActivity2 main;
	@Override
	public void initView(Bundle bundle) {

		// Built here on the main thread, so handleMessage runs there. It must exist before
		// getDataFromNet, because the worker thread sends to it.
		mHandler = new Handler(this);

		mLeftIB = (ImageButton) view.findViewById(R.id.btn_zhaoshengfraghead_left);
		mRightIB = (ImageButton) view.findViewById(R.id.btn_zhaoshengfraghead_right);
		mBackBtn = (ImageView) view.findViewById(R.id.zhaosheng_back_btn);
		mSearchIv = (ImageView) view.findViewById(R.id.zhaosheng_search_btn);

		mSearchIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity,DailogActivity.class);
				startActivity(intent);
			}
		});

		main = (MainActivity2)getActivity();
		main.hideBottomView();


		// flagTZ, set by handleMsg, picks where the back button goes. Null goes to HomeFragment,
		// and a non-null value other than the three checked does nothing.
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(flagTZ != null) {
					if(flagTZ.equals("home")){
						mainActivity.isJumpLunBo();
					}else if(flagTZ.equals("meinfo")){
						main.switchFragment(MeInfoFragment.class,null,true,false);
					}else  if(flagTZ.equals("careSchool")){
						Intent intent = new Intent(main,MyCareSchoolActivity.class);
						intent.putExtra("zhao2care","zhao2care");
						main.startActivity(intent);
					}
				}else{
					main.switchFragment(HomeFragment.class,null,true,false);
				}
			}
		});

		mLeftIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Steps one tab back and clamps at 0, so pressing it on tab 0 leaves tab 0.
				currentTab = mTabHost.getCurrentTab();
				if (currentTab > 0)
					currentTab--;
				mTabHost.setCurrentTab(currentTab);
			}
		});

		mLeftIB.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					mLeftIB.setImageResource(R.drawable.home_leftbn_press);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					mLeftIB.setImageResource(R.drawable.home_leftbn);
				// Returning false lets the click listener still receive the event after the image
				// swap.
				return false;
			}
		});

		mRightIB.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					mRightIB.setImageResource(R.drawable.home_rightbn);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					mRightIB.setImageResource(R.drawable.home_rightbn_press);
				return false;
			}
		});

		mRightIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mTabsAdapter is null until headers are loaded, so the button does nothing before
				// then. It clamps at getCount() - 1: with 5 tabs, tab 4 stays at 4.
				if(mTabsAdapter != null) {
					currentTab = mTabHost.getCurrentTab();
					if (currentTab < mTabsAdapter.getCount() - 1)
						currentTab++;
					mTabHost.setCurrentTab(currentTab);
				}
			}
		});

		mViewPager = (ViewPager) view.findViewById(R.id.zhaoshengfrag_pager);
		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// A TabHost found by id needs setup() before any tab is added.
		mTabHost.setup();

		scroll = (HorizontalScrollView) view.findViewById(R.id.zhaoshengfrag_scroll);
		mActivity = getActivity();
		// Headers are fetched only while none are loaded; a view made again gets new tabs over the kept ones.
		if(Hlist.size() == 0){
			getDataFromNet();
		}else{
			// Cleared so initHeader builds a fresh adapter on the new views and the current child
			// fragment manager.
			mTabsAdapter = null;
			initHeader();
		}
	}

	/**
	 * MainActivity2 shows this instance again from its back list. This support library keeps a removed fragment's child
	 * fragment manager without its activity ("No activity" at the next attach), so it is dropped here and the next
	 * getChildFragmentManager makes a new one. A library without that field has nothing to drop.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			Field child = Fragment.class.getDeclaredField("mChildFragmentManager");
			child.setAccessible(true);
			child.set(this, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setTitleAndBottomContent() {

	}

	@Override
	public void initData() {

	}

	/**
	 * Stays null if handleMsg never gets a bundle, which sends the back button to HomeFragment.
	 */
	String flagTZ = null;

	@Override
	public void handleMsg(Bundle bundle) {


		if (bundle!=null) {
			//跳转标志
			flagTZ = bundle.getString("flagTZ");
		}
	}

	public void getDataFromNet() {
		new Thread() {
			public void run() {
				// Takes characters 8 to 23 of the UUID, 16 in all. A UUID shorter than 24
				// characters would throw here.
				String device = Utils.getUUID(mActivity).substring(8, 24);
				String url = Utils.getString(mActivity, "baseurl", "") + "portalmenu.php";
				url += "?device=" + device;
				url += "&menu=" + "2";
				// The sign is characters 8 to 23 of an MD5 digest of a fixed prefix plus the
				// device id. getListUrl uses the same scheme.
				url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
				JSONObject jb = Utils.getJson(url);
				try {
					// Only status "1" counts as success. A null response or any other status goes
					// to NetError, and a missing key throws JSONException, caught below.
					if (jb != null && jb.getString("status").equals("1")) {
						// Stores the raw response under the full request URL as the key.
						Utils.saveString(mActivity, url, jb.toString());
						// Clearing first keeps a repeated fetch from duplicating tabs. The leading
						// entry's id matches none of the levels in getListUrl, so its URL carries
						// no level.
						Hlist.clear();
						Header h1 = new Header();
						h1.id = "首页";
						h1.name = "首页";
						Hlist.add(h1);
						JSONArray ja = jb.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = (JSONObject) ja.get(i);
							Header h = new Header();
							h.id = j.getString("id");
							h.name = j.getString("name");
							Hlist.add(h);
						}
						// Message 0 is the only one handleMessage acts on. It hands the filled
						// Hlist back to the main thread.
						mHandler.sendEmptyMessage(0);
					} else {
						NetError();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse errors end in the same retry dialog as network failures.
					NetError();
				}
			};
		}.start();

	}

	private void NetError() {
		// Posted because NetError is called from the worker thread and a dialog needs the main
		// thread.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Left or finished by now: no dialog for a screen that is gone; coming back asks again.
				if (!isAdded()) {
					return;
				}
				new AlertDialog.Builder(mActivity).setTitle("请检查网络").setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("已联网", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Retries the whole fetch. The other button only dismisses the
								// dialog.
								getDataFromNet();
							}
						}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}
		});
	}

	/**
	 * 更新Tabhost
	 */
	private void initHeader() {
		tabTextView = new HeaderTabWidgetButton[Hlist.size()];
		if (mTabsAdapter == null) {
			// Made once per view. Its constructor registers it as the listener on both mTabHost
			// and mViewPager.
			mTabsAdapter = new TabsAdapter(getActivity(), getChildFragmentManager(), mTabHost, mViewPager, scroll,miniWidth ,view);
		}

		// 根据上次记录
		mTabHost.setCurrentTab(currentTab);
		mViewPager.setCurrentItem(currentTab);

		// The runnable runs after initHeader returns, so the loop below has added every tab before
		// the pager gets the adapter. The null check stops a second call from resetting the
		// adapter.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mViewPager.getAdapter() == null) {
					mViewPager.setAdapter(mTabsAdapter);
				}
			}
		},100);


		for (int i = 0; i < Hlist.size(); i++) {
			tabTextView[i] = new HeaderTabWidgetButton(mActivity);
			// Height is overridden to 30dp and width to Const.ZhaoSwitchLenth, so only the type of
			// these params matters.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Utils.dip2px(mActivity, 50));
			lp.height = Utils.dip2px(mActivity, 30);
			lp.width = Const.ZhaoSwitchLenth;
			lp.topMargin = Utils.dip2px(mActivity, 0);
			tabTextView[i].setLayoutParams(lp);
			tabTextView[i].setText(Hlist.get(i).name);
			tabTextView[i].setGravity(Gravity.CENTER);
			tabTextView[i].setBackgroundResource(R.drawable.header_itembg);
			tabTextView[i].setMaxLines(1);

			Bundle args = new Bundle();
			args.putString("service","1");
			args.putString("id", Hlist.get(i).id);
			args.putString("url", getListUrl(Hlist.get(i).id));
			// Index is 1-based: the first tab gets "1".
			args.putString("index", i+1+"");
			// Tag "image"+i is unique per tab. addTab keeps pager position i matched to tab i.
			mTabsAdapter.addTab(mTabHost.newTabSpec("image" + i).setIndicator(tabTextView[i]), ZSListFragment.class,args);
		}

		// Minimum width is applied after every indicator exists.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			mTabHost.getTabWidget().getChildTabViewAt(i).setMinimumWidth(miniWidth );
		}
	}

	/**
	 * Builds one tab's list URL with a fixed page size of 10. A level parameter is added only for
	 * the four ids checked below, e.g. "211" appends &level=211; any other id, including the
	 * leading tab, gets none.
	 */
	private String getListUrl(String portalid) {

		String device = Utils.getUUID(getActivity()).substring(8, 24);

		String url = Utils.getString(getActivity(), "baseurl", "") + "zhaosheng_schoollist.php";
		url += "?device=" + device;

		url += "&act=sel";

		url += "&school=" + Const.schoolid;

		// User id and token come from stored preferences, and are empty strings when absent.
		url += "&user=" + Utils.getString(getActivity(), "userid", "");
		url += "&token=" + Utils.getString(getActivity(), "token", "");

		url += "&size=" + 10;

		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);

		if (portalid.equals("985")) {
			url += "&level=" + "985";
		} else if (portalid.equals("211")) {
			url += "&level=" + "211";
		} else if (portalid.equals("普通")) {
			url += "&level=" + "普通";
		} else if(portalid.equals("高职")) {
			url += "&level=" + "高职";
		}
		Log.d("ZhaoshengDebug", "list url built for level -- "+portalid);
		return url;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				initHeader();
				break;

			default:
				break;
		}
		// Returning false lets Handler run its own handleMessage as well.
		return false;
	}

	/**
	 * Holds one TabInfo per tab and builds each page's fragment from it. It links TabHost and
	 * ViewPager both ways: a tab change selects the page, and a page selection selects the tab and
	 * scrolls the strip.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final HorizontalScrollView scroll;
		private final int minWidth;
		private final View v;

		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		/**
		 * TabHost needs content for each tab. An empty View serves, since the real content lives
		 * in the ViewPager.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				return v;
			}
		}

		private final java.util.ArrayList<TabInfo> mTabs = new java.util.ArrayList<TabInfo>();

		public TabsAdapter(FragmentActivity activity,FragmentManager childFragment, TabHost tabHost, ViewPager pager, HorizontalScrollView scroll, int minWidth,View v) {
			super(childFragment);
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			this.scroll = scroll;
			this.minWidth = minWidth;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setOffscreenPageLimit(0);
			this.v = v;
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			// Called after each tab, so the pager count follows mTabs as it grows.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Makes a new fragment from the class name and args, so the class needs a public
			// no-argument constructor.
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}

		@Override
		public int getItemPosition(Object object) {
			// Marks every page as changed, so notifyDataSetChanged makes the pager drop and
			// rebuild its pages.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public void onTabChanged(String tabId) {
			// Uses the tab's index, not its tag, which works because mTabs and the TabHost share
			// one order.
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			// Blocks focus changes inside the tab widget while the tab is switched, then restores
			// the previous setting.
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
			// From position 3 the strip scrolls minWidth * (position - 2); with minWidth 200,
			// position 5 scrolls to 600px. Positions 0 to 2 scroll back to the start.
			if (position >= 3) {
				scroll.smoothScrollTo(minWidth * (position - 2), 0);
			} else if (position < 3) {
				scroll.smoothScrollTo(0, 0);
			}
			// Writes the outer static field, so the arrow buttons and the next initHeader start
			// from this page.
			currentTab = position;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			Log.e("TabsDebug", "state is "+state);
		}
	}

}
