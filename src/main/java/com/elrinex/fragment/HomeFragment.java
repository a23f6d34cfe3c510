/*
 * Builds the home screen: a horizontal strip of tab labels above a ViewPager of list pages, with
 * one page per menu header fetched from the server. initView wires the title-bar buttons according
 * to Const.SHOW_TOP_TITLE and the stored "yuanlai_admin" value. initData either reuses headers
 * already held in memory or starts a background thread that loads them, then posts message 0 to
 * mHandler so the strip and pager are built on the handler's thread. Arrow buttons, tab clicks and
 * pager swipes all go through resetTVInLayout and changeViewPORTV, and each of them updates the
 * shared currentPager index.
 */
package com.elrinex.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.adapter.MyFragmentPagerAdapter;
import com.elrinex.bean.Header;
import com.elrinex.myview.BasePager;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.MyCareSchoolActivity;
import com.elrinex.school.MySettingActivity;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {

	/**
	 * 左右按钮的宽度之和
	 */
	private static int RLWidth = 0;
	private ImageButton titleLeftIb, leftIB, rightIB,mHideTopTitleIB;
	private LinearLayout titleRightIb,mHideTopTitleRightLL;
	private TextView title,mHideTopTitleTV;
	
	
	private MyFragmentPagerAdapter fragmentPagerAdapter;
	/**
	 * Index of the selected page, shared by the arrow buttons, the tab labels and the page
	 * listener; addTV2Layout highlights the label whose index matches it when the strip is built.
	 */
	private int currentPager = 0;
	private ViewPager mvPager;

	private HorizontalScrollView mHorizontalScrollView;
	private LinearLayout mLayout;
	private Resources resources;
	private MainActivity2 mainActivity;
	/**
	 * Filled by the background thread in getDataFromNet; initData skips the network whenever this
	 * list is non-empty.
	 */
	private List<Header> headers = new ArrayList<Header>();
	/**
	 * Pages are created only once, in init, and reused on later calls.
	 */
	private List<BasePager> fragments = new ArrayList<BasePager>();
	private RelativeLayout mTopTitle;
	private LinearLayout mLayout_LL;
	
	

	@Override
	public int setLayout() {
		return R.layout.homefragment;
	}

	@Override
	public void initView(Bundle bundle) {

		mainActivity = BaseFragment.mainActivity;
		resources = mainActivity.getResources();
		
		mHideTopTitleRightLL = (LinearLayout) view.findViewById(R.id.ll_mainhead_right);
		mHideTopTitleIB = (ImageButton) view.findViewById(R.id.ll_mainhead_right_iv);
		mHideTopTitleTV = (TextView) view.findViewById(R.id.ll_mainhead_right_tv);
		
		titleLeftIb = (ImageButton) view.findViewById(R.id.btn_main_left); 
		titleRightIb=(LinearLayout) view.findViewById(R.id.btn_main_right);				
		title = (TextView) view.findViewById(R.id.homefragment_title);
		mTopTitle = (RelativeLayout) view.findViewById(R.id.home_main_head);
		
		mLayout_LL = (LinearLayout) view.findViewById(R.id.mlayout_ll);
		
		rightIB = (ImageButton) view.findViewById(R.id.btn_mainhead_right);
		leftIB = (ImageButton) view.findViewById(R.id.btn_mainhead_left);		
		mLayout = (LinearLayout) view.findViewById(R.id.topswich_ll);
		mvPager = (ViewPager) view.findViewById(R.id.pager);		
		mvPager.setOnPageChangeListener(new MyOnPagerChangeListener());

		// An empty value or "5" selects normal mode with a settings icon; any other value shows a
		// back button instead.
		String yl_admin = Utils.getString(mainActivity, "yuanlai_admin", "");
		

		
		// Chooses between two header layouts: the visible title bar with left/right arrows, or a
		// hidden title with a right-side link.
		if (Const.SHOW_TOP_TITLE) {

			
			mTopTitle.setVisibility(View.VISIBLE);
			mHideTopTitleRightLL.setVisibility(View.GONE);
			rightIB.setVisibility(View.VISIBLE);
							
			title.setText(Const.APP_NAME);
			rightIB.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Advances only while a later page exists, so with 4 headers it stops at index
					// 3; the label highlight, the pager and the strip scroll are then updated in
					// that order.
					if (currentPager < headers.size() - 1) {
						currentPager++;
						resetTVInLayout(currentPager);
						mvPager.setCurrentItem(currentPager);
						changeViewPORTV(currentPager);
					}
				}
			});

			leftIB.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (currentPager > 0) {
						currentPager--;
						resetTVInLayout(currentPager);
						mvPager.setCurrentItem(currentPager);
						changeViewPORTV(currentPager);
					}
				}
			});

			// Returning false leaves the event unconsumed, so the click listener still runs after
			// the image swap.
			leftIB.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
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
			
		}else{
			
			//隐藏上面title
			mHideTopTitleRightLL.setVisibility(View.VISIBLE);

			mTopTitle.setVisibility(View.GONE);
			rightIB.setVisibility(View.GONE);
			
			 // With the title hidden, the container loses its padding and the pager gets a 45dp
			 // top padding, converted to pixels.
			 mLayout_LL.setPadding(0, 0, 0, 0);
				mvPager.setPadding(0, Utils.dip2px(mainActivity, 45), 0, 0);
			mHideTopTitleRightLL.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("flagTZ", "home");
					mainActivity.switchFragment(ZhaoshengFragment2.class, bundle, true, false);
					
				}
			});
			
			if (yl_admin ==null || yl_admin.length()==0 || yl_admin.equals("5") || yl_admin.equals("")) {
				leftIB.setImageResource(R.drawable.icon_setting);
				leftIB.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {						
						Intent i = new Intent(getActivity(), MySettingActivity.class);
						getActivity().startActivity(i);

					}
				});
			}else{
				leftIB.setImageResource(R.drawable.back);  
				leftIB.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Copies the current "yuanlai_admin" into "admin", then sets it to "5" so
						// the next build takes normal mode. It overwrites the static school
						// constants with fixed values and opens LoadingActivity through an
						// explicit MAIN/LAUNCHER intent.
						Utils.saveString(mainActivity, "admin", Utils.getString(mainActivity, "yuanlai_admin", ""));

						Utils.saveString(mainActivity, "yuanlai_admin", "5");
						Const.schoolid = "2";
						Const.schoolIcon = Const.old_APP_ICON;
						Const.schoolName = "北京大学";
						Const.school_id = "31";
						Const.APP = "2";
						Const.APP_NAME = "北京大学";
						Const.APP_ICON = Const.old_APP_ICON;
						Const.APP_ID = "31";
						Intent intent = new Intent(Intent.ACTION_MAIN);   
						intent.addCategory(Intent.CATEGORY_LAUNCHER);       
					    ComponentName cn = new ComponentName("com.king.school", "com.elrinex.school.LoadingActivity");     
					    intent.setComponent(cn); 
					    startActivity(intent);  
					}
				});
			}
			
			
		}
		
		titleRightIb.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				Bundle bundle = new Bundle();
				bundle.putString("flagTZ", "home");
				mainActivity.switchFragment(ZhaoshengFragment2.class, bundle, true, false);
			}
		});
		
		// The title opens MyCareSchoolActivity only for a logged-in user in normal mode; HomeTitle
		// is set to -1 before the launch.
		if (Utils.haslogin(getActivity())&&( yl_admin ==null || yl_admin.length()==0 || yl_admin.equals("5"))) {
			title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MyCareSchoolActivity.class);
				MainActivity2.HomeTitle = -1;
				startActivity(intent);
				
			}
		});
		
		}
		
		// Same normal-mode versus back-button choice as above, applied to the left button of the
		// visible title bar.
		if (yl_admin ==null || yl_admin.length()==0 || yl_admin.equals("5") || yl_admin.equals("")) {
			titleLeftIb.setImageResource(R.drawable.icon_setting);
			titleLeftIb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {						
					Intent i = new Intent(getActivity(), MySettingActivity.class);
					getActivity().startActivity(i);

				}
			});
		}else{
			titleLeftIb.setImageResource(R.drawable.back);  
			titleLeftIb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Utils.saveString(mainActivity, "admin", Utils.getString(mainActivity, "yuanlai_admin", ""));

					Utils.saveString(mainActivity, "yuanlai_admin", "5");
					Const.schoolid = "2";
					Const.schoolIcon = Const.old_APP_ICON;
					Const.schoolName = "北京大学";
					Const.school_id = "31";
					Const.APP = "2";
					Const.APP_NAME = "北京大学";
					Const.APP_ICON = Const.old_APP_ICON;
					Const.APP_ID = "31";
					Intent intent = new Intent(Intent.ACTION_MAIN);   
					intent.addCategory(Intent.CATEGORY_LAUNCHER);       
				    ComponentName cn = new ComponentName("com.king.school", "com.elrinex.school.LoadingActivity");     
				    intent.setComponent(cn); 
				    startActivity(intent);  
				}
			});
		}
		
		// The views are measured before layout so that getMeasuredWidth returns real sizes here;
		// their sum is the width that changeViewPORTV subtracts from the screen.
		Utils.mesureView(leftIB);
		Utils.mesureView(rightIB);

		RLWidth = rightIB.getMeasuredWidth() + leftIB.getMeasuredWidth();
		
		mHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.scroll);
	}

	/**
	 * Builds pages only when none exist yet; under both SHOW_TOP_TITLE and SLIDE_ANIMA_FLAG each
	 * ListFragment also receives the pager and the container. A new adapter is set on every call.
	 */
	private void init(List<Header> headers) {
		if (fragments.size() <= 0) {
			for (int i = 0; i < headers.size(); i++) {
				if (Const.SHOW_TOP_TITLE && Const.SLIDE_ANIMA_FLAG) {
					BasePager bf = new ListFragment(mainActivity, headers.get(i).id, "1",mvPager,mLayout_LL);
					fragments.add(bf);
				}else{
					BasePager bf = new ListFragment(mainActivity, headers.get(i).id, "1");
					fragments.add(bf);
				}
			}
		}
		// A cached HomeFragment shown again keeps its pages, whose views still hang on the old ViewPager.
		for (BasePager f : fragments) {
			if (f.getView() != null && f.getView().getParent() != null) {
				((ViewGroup) f.getView().getParent()).removeView(f.getView());
			}
		}
		mvPager.setAdapter(new MyFragmentPagerAdapter(fragments));

	}

	/**
	 * 动态添加Header头部布局中的条目
	 * 
	 * @param h
	 */
	@SuppressWarnings("deprecation")
	private void addTV2Layout(Header h, int i) {
		// Each label gets a fixed width of Const.HomeSwitchLenth and a height of 25dp, which
		// replace the WRAP_CONTENT/FILL_PARENT values passed to the constructor.
		TextView tv = new TextView(mainActivity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.width = Const.HomeSwitchLenth;
		lp.height = Utils.dip2px(mainActivity, 25);
		tv.setLayoutParams(lp);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(0);
		tv.setText(h.name);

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
	 * 设置数据给顶部的title 每个position选项对应一个fragment动态的添加到该layout中
	 */
	public void initHScrollVContent() {

		// Appends one label per header in header order, which lets resetTVInLayout map child i to
		// header i; it runs from mHandler or from initData.
		for (int i = 0; i < headers.size(); i++) {
			this.addTV2Layout(headers.get(i), i);
		}
		init(headers);

	}

	/**
	 * void 当点击参选皮时实时更新参选皮的显示颜色及点出效果
	 * 
	 * @param num
	 */
	private void resetTVInLayout(int num) {
		for (int i = 0; i < headers.size(); i++) {
			// Relies on mLayout holding exactly one TextView per header, at the same index.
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

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the fragment. Only what 0 does work: it builds the strip and the pager; other
	 * codes do nothing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 更新view显示
				initHScrollVContent();
				break;
			case 1:
				
				break;
			}

		}

	};

	@Override
	public void initData() {

		//如果内存记录里面headers是有数据的，那么就取内存记录的header
		if (headers != null && headers.size() > 0) {
			initHScrollVContent();
		} else {
			//否则开启线程，获取新的数据
			getDataFromNet();
		}
	}

	/**
	 * Holds the text of the last response whose status was "1".
	 */
	public static String jbs = null;

	public void getDataFromNet() {
		new Thread() {
			public void run() {
				// Uses characters 8 through 23 of the UUID, so the UUID must be at least 24
				// characters long. The resulting URL is baseurl + "portalmenu.php?device=<16
				// chars>&menu=1&school=<schoolid>&sign=<16 chars>".
				String device = Utils.getUUID(getActivity()).substring(8, 24);
				String url = Utils.getString(getActivity(), "baseurl", "") + "portalmenu.php";
				url += "?device=" + device;
				url += "&menu=" + "1";
				url += "&school=" + Const.schoolid;
				// The sign is characters 8 through 23 of the MD5 of a fixed prefix followed by the
				// device string.
				url += "&sign=" + MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device).substring(8, 24);
				mHandler.sendEmptyMessage(2);
				System.out.println("urkl === " + url);
				// When the result is null or its status is not "1", no headers are added and
				// message 0 is never sent, so the strip stays empty.
				JSONObject jb = Utils.getJson(url);
				try {
					if (jb != null && jb.getString("status").equals("1")) {
						jbs = jb.toString();
						System.out.println("jb =jb= " + jb);
						if (jb != null && jb.getString("status").equals("1")) {

							JSONArray ja = jb.getJSONArray("list");
							// Every element must carry string fields "id" and "name". A
							// JSONException is printed and swallowed, and any headers added before
							// the failing element stay in the list.
							for (int i = 0; i < ja.length(); i++) {
								JSONObject j = (JSONObject) ja.get(i);
								Header h = new Header();
								h.id = j.getString("id");
								h.name = j.getString("name");
								headers.add(h);
							}
							// The views are built through the handler rather than on this worker
							// thread.
							mHandler.sendEmptyMessage(0);
						} else {
							mHandler.sendEmptyMessage(1);
						}
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 内部类 监听滑动view时头部顶部动态变化
	 * 
	 */
	class MyOnPagerChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			resetTVInLayout(position);
			changeViewPORTV(position);
			currentPager = position;
		}
	}

	/**
	 * 根据点击的效果滑动的到正确效果
	 * 
	 * @param i
	 */
	private void changeViewPORTV(int i) {

		// 滑动思想跟进p = a(x-b)的一次函数
		int screenW = Utils.getWindowW(mainActivity);
		// Worked example: with a screen of 1080px, RLWidth 180 and HomeSwitchLenth 150, w is 900
		// and tempI is 6. For i of 4 or more the strip scrolls to (i-3)*150, so i=4 gives 150 and
		// i=5 gives 300, which keeps two labels after the selected one visible; smaller i scrolls
		// back to 0.
		int w = screenW - RLWidth;
		int tempI = w / Const.HomeSwitchLenth;
		if (i >= tempI - 2) {
			mHorizontalScrollView.scrollTo((i - tempI + 3) * Const.HomeSwitchLenth, 0);
		} else {
			mHorizontalScrollView.scrollTo(0, 0);
		}
	}

	@Override
	public void handleMsg(Bundle bundle) {
		// Resets the main activity's bottom view and then shows it.
		mainActivity.resetBottomView();
		mainActivity.showBottomView();
	}

	/**
	 * Holds a label's header and index; a click runs the same highlight, page and scroll sequence
	 * as the arrow buttons.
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

	@Override
	public void setTitleAndBottomContent() {

	}
}
