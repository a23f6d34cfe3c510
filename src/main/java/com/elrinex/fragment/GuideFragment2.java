/*
 * Shows a row of tab labels above a ViewPager of ListFragment pages, one per header fetched from
 * the portal menu endpoint. When no headers are held yet, initData fetches them on a background
 * thread, and the main-thread handler then builds the labels and the pager adapter. Left and right
 * buttons, label taps and page swipes all converge on currentPager, on resetTVInLayout to
 * highlight the chosen label, and on changeViewPORTV to scroll it into view. Label width comes
 * from the screen width minus the two buttons' measured width, which is held in RLWidth.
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

/**
 * 
 * 导引fragment
 * 
 * 
 */
public class GuideFragment2 extends BaseFragment implements View.OnClickListener  {

	/**
	 * Copy of the static mainActivity taken in initView; the background fetch and the error dialog
	 * use it.
	 */
	private MainActivity2 mActivity;

	private HorizontalScrollView mHorizontalScrollView;
	private Resources resources;
	private LinearLayout mLayout;
	private LinearLayout mLayout_LL;
	private ImageButton rightIB;
	private ImageButton leftIB;
    
	/**
	 * Index of the selected tab; the button checks keep it between 0 and headers.size()-1, and
	 * page and label events set it directly.
	 */
	private int currentPager = 0;
	private MyFragmentPagerAdapter fragmentPagerAdapter;
	private ViewPager mvPager;
	/**
	 * Combined measured width of the left and right buttons; static, so it is shared by every
	 * instance and overwritten in each initView.
	 */
	private static  int RLWidth=0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private List<Header> headers = new ArrayList<Header>();
	/**
	 * Built only once: init skips creation when the list is non-empty, so a recreated view reuses
	 * the same pages.
	 */
	private List<BasePager> fragments = new ArrayList<BasePager>();

	@Override
	public int setLayout() {
		return R.layout.guidefrag_2;
	}

	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_mainhead_left:
			// Left button: stays put on the first tab, otherwise moves back one and syncs the
			// highlight, the pager and the scroll position.
			if(currentPager<=0)return;
			currentPager--;
			resetTVInLayout(currentPager);
			mvPager.setCurrentItem(currentPager);
			changeViewPORTV(currentPager);
			break;
		case R.id.btn_mainhead_right:
			// Stops at the last index, e.g. 4 headers allow up to 3; with no headers the bound is
			// -1, so the click is ignored.
			if(currentPager>=headers.size() - 1)return ;
			currentPager++;
			resetTVInLayout(currentPager);
			mvPager.setCurrentItem(currentPager);
			changeViewPORTV(currentPager);
			break;
		default:
			break;
		}
	}
	
	private void  init( List<Header> headers){
		// One ListFragment per header, given the header id and the fixed value "4"; when
		// Const.SLIDE_ANIMA_FLAG is set, the pager and mLayout_LL are passed along too.
		if(fragments.size()<=0){
			for (int i = 0; i < headers.size(); i++) {
				BasePager bf;
				if(Const.SLIDE_ANIMA_FLAG){
					bf = new ListFragment(mainActivity,headers.get(i).id,"4",mvPager,mLayout_LL);
					fragments.add(bf);
				}else{
					bf = new ListFragment(mainActivity,headers.get(i).id,"4");
					fragments.add(bf);
				}
			}
		}
		
		// A new adapter is set on every call, wrapping the same fragments list.
		mvPager.setAdapter(new MyFragmentPagerAdapter(fragments));
	}
	
	/**
	 * 向TabLayout添加 TextView 元素
	 * @param h  Header
	 * @param i  索引,判断是否为当前项
	 */
	private void addTV2Layout(Header h,int i){
		TextView tv = new TextView(mainActivity);
		
		//设置子标题
		//计算分配的width
		//获取标题的长度
		int screenW =Utils.getWindowW(mainActivity);
		//减掉剩余 长度
		int w = screenW-RLWidth;
		System.out.println(" w === " +w );
		// If the free width w exceeds headers.size() * HomeSwitchLenth, labels split w evenly;
		// otherwise each gets HomeSwitchLenth and the row scrolls. E.g. w = 920 with 4 headers and
		// a HomeSwitchLenth of 200: 920 > 800, so each label is 230 wide.
		LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(
			       LinearLayout.LayoutParams.WRAP_CONTENT, 
			       LinearLayout.LayoutParams.MATCH_PARENT); 
		
		//如果tv的长度够大
		if(  w >headers.size()* Const.HomeSwitchLenth ){
			// Integer division drops the remainder, so the labels can fill a few pixels less than
			// w.
			realW=w/headers.size();
			lp.width=realW;
		}else{
			//其他情况
			lp.width= Const.HomeSwitchLenth;
		}
		
		 // Height is fixed at 25dp converted to pixels, replacing the MATCH_PARENT given above.
		 lp.height=Utils.dip2px(mainActivity, 25);
		 tv.setLayoutParams(lp);
		 
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(0x00000000);
		//设置tv 样式
		tv.setText(h.name);
		// Only the label at currentPager starts highlighted; resetTVInLayout later applies the
		// same two styles.
		if(currentPager==i){
			tv.setTextColor(resources.getColor(R.color.main_menu_textcolor_pre));
			tv.setBackgroundResource(R.drawable.home_clicked);
		}
		else{
			tv.setBackgroundResource(0x00000000);
			tv.setTextColor(resources.getColor(R.color.main_menu_textcolor_nor));
		}
		tv.setOnClickListener(new HorizontalTVListener(h,i));
		mLayout.addView(tv);
	}
	private int realW;
	/**
	 * 向HorizontialScrollView 添加TextView 元素
	 */
	public void initHScrollVContent() {
		// 在根布局LinearLayout里面添加子项
		for (int i = 0; i < headers.size(); i++) {
			// Labels are added in header order, so child i of mLayout, header i and pager page i
			// all match; resetTVInLayout and the listeners rely on this.
			addTV2Layout(headers.get(i),i);
		}

		init(headers) ;
	}
	/**
	 * 重置LL中 textview 的值
	 *@param num 
	 */
	private void resetTVInLayout(int  num ){
		for(int i = 0 ;i< headers.size();i++)
		{
			// Child i must be the label for header i; the loop restyles every label, so exactly
			// one shows the selected colors.
			TextView tv = (TextView)mLayout.getChildAt(i);
			if(i==num){
				tv.setTextColor(resources.getColor(R.color.main_menu_textcolor_pre));
				tv.setBackgroundResource(R.drawable.home_clicked);
			}else{
				tv.setBackgroundResource(0x00000000);
				tv.setTextColor(resources.getColor(R.color.main_menu_textcolor_nor));
			}
		}
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		// Views and resources are captured here and later methods depend on them, so this must run
		// before initData, as BaseFragment orders it.
		mActivity=mainActivity;
		resources = mainActivity.getResources();
		mLayout_LL =(LinearLayout) view.findViewById(R.id.mlayout_ll);
		//按钮
		rightIB = (ImageButton) view.findViewById(R.id.btn_mainhead_right);
		rightIB.setOnClickListener(this);
		leftIB  = (ImageButton) view.findViewById(R.id.btn_mainhead_left);
		leftIB.setOnClickListener(this);
		//添加事件 颜色变化
		leftIB.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swaps to the pressed image on down and back on up; returning false lets the
				// click still reach onClick.
				if (event.getAction() == MotionEvent.ACTION_DOWN ) {
					leftIB.setImageResource(R.drawable.home_leftbn_press);
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					leftIB.setImageResource(R.drawable.home_leftbn);
				}
				return false;
			}
		});
		// Same pattern for the right button with its own pair of images; returning false keeps
		// onClick working.
		rightIB.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN ) {
					rightIB.setImageResource(R.drawable.home_rightbn);
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					rightIB.setImageResource(R.drawable.home_rightbn_press);
				}
				return false;
			}
		});
		
		//计算两个按钮的总体长度,从而为 textview 分配长度
		Utils.mesureView(leftIB);
		// The buttons are measured before layout so that their widths can be subtracted from the
		// screen width when sizing labels.
		Utils.mesureView(rightIB);
		RLWidth= rightIB.getMeasuredWidth() + leftIB.getMeasuredWidth();
		
		//下划线滚动条
		mHorizontalScrollView = (HorizontalScrollView) view.findViewById(R.id.scroll);
		mLayout = (LinearLayout) view.findViewById(R.id.topswich_ll);
		//页
		mvPager = (ViewPager) view.findViewById(R.id.pager);
		
		mvPager.setOnPageChangeListener(new MyOnPagerChangeListener());
	}

	@Override
	public void setTitleAndBottomContent() {

		}

	@Override
	public void initData() {
		// A non-empty list, kept from an earlier load by this instance, is rebuilt into labels
		// without a new request.
		if (headers != null && headers.size() > 0) {
			initHScrollVContent();
		}
		else{
			//从网络连接获取数据
			getDataFromNet();
		}
	}
	
	@Override
	public void handleMsg(Bundle arguments) {
		
	}

	/**
	 * Bound to the looper of the thread that constructed the fragment. Message 0 means the headers
	 * are ready; 11 falls to default and does nothing, since NetError handles the failure.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				initHScrollVContent() ;
				break;

			default:
				break;
			}

		};
	};
	
	/**
	 * 
	 * 获取并解析标题json数据
	 * 
	 */
	public void getDataFromNet(){
		//开启线程,获取json数据，解析
				new Thread(){
					public void run() {
						JSONObject jb = null;
						// Device id is characters 8 to 23 of the UUID; substring throws if the
						// UUID is shorter than 24 characters.
						String device = Utils.getUUID(mActivity).substring(8, 24);
						String url = Utils.getString(mActivity, "baseurl", "");
						url = url + "portalmenu.php";
						url = url + "?device=" + device;
						url = url + "&menu=" + "3";
						url = url + "&school=" + Const.schoolid;
						// sign is characters 8 to 23 of the MD5 of a fixed prefix joined to the
						// device id.
						url = url
								+ "&sign="
								+ MD5Calculator.calculateMD5("zhaoshengapp" + device)
										.substring(8, 24);
						 jb = Utils.getJson(url);
						try {
						// Success needs a non-null reply whose status is "1"; a missing status or
						// list key throws JSONException and takes the error path.
						if (jb != null && jb.getString("status").equals("1")) {
							// Stores the raw reply with the full request URL as the key.
							Utils.saveString(mActivity, url,
									jb.toString());
							// Replaces any earlier headers with the new list.
							headers.clear();
							JSONArray ja = jb.getJSONArray("list");
							for (int i = 0; i < ja.length(); i++) {
								JSONObject j = (JSONObject) ja.get(i);
								Header h = new Header();
								h.id = j.getString("id");
								h.name = j.getString("name");
								//将数据添加到链表
								headers.add(h);
							}
							// Hands label building to the handler, since views must not be touched
							// from this worker thread.
							mHandler.sendEmptyMessage(0);
						}
						else{	
							mHandler.sendEmptyMessage(11);
							NetError();
						}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(11);
							NetError();
						}
					}
				}.start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void NetError(){
		// Posted to the handler so that the dialog is built on its thread rather than the worker.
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
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 重新连接
								getDataFromNet();
							}
						})
				.setNegativeButton("退出",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
					}
				});
	}
	
	 /**
	  * Selecting a label runs the same sync as the buttons, then records its index as current.
	  */
	 class HorizontalTVListener implements View.OnClickListener {
		private Header h;
		private int i;

		public HorizontalTVListener(Header h, int i) {
			super();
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
	/*
	 *  保持 TV 剧中
	 * @param i
	 */
	private void changeViewPORTV(int i) {
		//初始化
		int screenW =Utils.getWindowW(mainActivity);
		//减掉剩余 长度
		int w = screenW-RLWidth;
		//如果tv的长度够大
		if(  w >headers.size()*Const.HomeSwitchLenth ){
			// When all labels fit in the free width, nothing scrolls; only realW is recomputed.
			realW=w/headers.size();
		}else{
			//控制 剧中位置
			int tempI = w/Const.HomeSwitchLenth;
			//end头部
			if( i>=tempI-2){
				// tempI is how many labels fit; from index tempI-2 onward, the row scrolls so the
				// chosen label stays visible. E.g. w = 900 and HomeSwitchLenth 200 give tempI 4: i
				// = 3 scrolls to (3-4+3)*200 = 400, and i = 1 scrolls to 0.
				mHorizontalScrollView.scrollTo( (i - tempI + 3)*Const.HomeSwitchLenth, 0);
			}else{
				mHorizontalScrollView.scrollTo( 0, 0);	
			}
		}
		
	}
	
	//分割线
	//-------------------------------------------------------------------------
	
	class MyOnPagerChangeListener	 implements ViewPager.OnPageChangeListener {

		//选项卡被选中
		@Override
		public void onPageSelected(int i) {
			// Swipes land here too, so currentPager follows swipes as well as taps.
			resetTVInLayout(i);
			changeViewPORTV(i);
			currentPager =i;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	}
}
