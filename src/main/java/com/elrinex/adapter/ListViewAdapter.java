/*
 * Drives a list whose header holds a city grid and an auto-rotating image pager with dot
 * indicators, while the rows themselves are plain textview layouts counted by beans. The
 * constructor inflates the header, and initHeaderView builds the grid, pager and dots before
 * adding the header to mListView. A Timer posts to handler every 3000ms, and handler walks
 * mCurrent back and forth across the pages of integers. onPageSelected writes mCurrent back, so
 * swipes and timer ticks share one position. The timer is cancelled when the header leaves the
 * window and restarted when it returns.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.Header;
import com.elrinex.myview.MyViewPager;
import com.elrinex.util.DipPixUtils;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ListViewAdapter extends BaseAdapter implements ViewPager.OnPageChangeListener {
	private LayoutInflater mInflater;
	private List<Header> beans;
	private Context context;
	private ListView mListView;
	private MyViewPager mPager;
	private LinearLayout mLayout;
	private Timer mTimer;
	private GridView gridView;
	private List<CityItem> cityList;
	/**
	 * Direction of the automatic paging: false steps forward and true steps back; handler flips it
	 * at either end of integers.
	 */
	private boolean flag = false;
	/**
	 * Drawable resource ids, one per pager page and per indicator dot; the pager adapter and both
	 * dot loops take their size from this list.
	 */
	private List<Integer> integers = new ArrayList<Integer>();

	private int mCurrent = 0;

	private Handler handler = new Handler() {
		// Runs on the thread that created the adapter, so setCurrentItem is called there and not
		// on the Timer thread. With three pages the sequence is 0,1,2,1,0,1: at index 2 flag turns
		// true and steps down, and at 0 it turns false and steps up.
		public void handleMessage(Message msg) {
			//重置标志位
			if (mCurrent == integers.size() - 1) {
				flag = true;
			} else if (mCurrent == 0) {
				flag = false;
			}
			//调整当前页面的位置 
			if (flag) {//如果标志位为true，那么说明向前切换（当等于integers.size()-1，达到最后一张图，那么就向前切换）
				mCurrent--;
			} else {//向后切换（当等于0，达到第一张图，那么就向后切换）
				mCurrent++;
			}
			mPager.setCurrentItem(mCurrent);
		};
	};

	public ListViewAdapter(Context context, List<Header> beans,
			ListView mListView) {
		this.mInflater = LayoutInflater.from(context);
		this.beans = beans;
		this.context = context;
		this.mListView = mListView;
		// The header is built once, here in the constructor, and initHeaderView adds it to
		// mListView as its last step.
		View mHeaderView = mInflater.inflate(R.layout.home_fragment_header,
				null);
		initHeaderView(mHeaderView);

	}

	@Override
	public int getCount() {
		return this.beans.size();
	}

	@Override
	public Object getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.textview, parent, false);
			convertView.setTag(holder);
		} else {
			ViewHolder holder = (ViewHolder) convertView.getTag();
		}
		return convertView;
	}

	private class ViewHolder {
		TextView mTitle;
		TextView mTime;
		TextView mDesc;
		TextView mPhone;
		RelativeLayout mBody;
	}

	private void initHeaderView(View v) {
		// Order matters: setData fills cityList before setGridView sizes the grid from it, and
		// integers must be ready before initPoint and the pager adapter read its size.
		gridView = (GridView) v.findViewById(R.id.grid);
		setData();
		setGridView();
		mPager = (MyViewPager) v.findViewById(R.id.vPager);
		mLayout = (LinearLayout) v.findViewById(R.id.viewGroup);
		initData();
		// 初始化指示图
		initPoint();
		mPager.setAdapter(new MyViewPagerAdapter());
		// Keeps up to three pages on each side of the current one alive, so pages are not rebuilt
		// during the back-and-forth rotation.
		mPager.setOffscreenPageLimit(3);
		mPager.setOnPageChangeListener(this);
		mPager.setCurrentItem(mCurrent);
		startTimer();
		// The timer runs while the header is in a window: it stops when the screen goes and
		// starts again when the header comes back.
		v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				startTimer();
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				// A cancelled Timer cannot be scheduled again; nulling it lets the guard in
				// startTimer create a fresh one when the header is reattached.
				mTimer.cancel();
				mTimer = null;
			}
		});
		mListView.addHeaderView(v);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// 重置指示图
		resetImg(mLayout, position);
		// 记录当前点
		mCurrent = position;

	}

	private void setData() {
		cityList = new ArrayList<CityItem>();

		CityItem item = new CityItem();
		item.setCityName("北京");
		item.setCityCode("0755");
		cityList.add(item);

		item = new CityItem();
		item.setCityName("上海");
		item.setCityCode("021");
		cityList.add(item);

		item = new CityItem();
		item.setCityName("天津");
		item.setCityCode("020");
		cityList.add(item);

		item = new CityItem();
		item.setCityName("山东");
		item.setCityCode("010");
		cityList.add(item);

		item = new CityItem();
		item.setCityName("福建");
		item.setCityCode("027");
		cityList.add(item);

		item = new CityItem();
		item.setCityName("大连");
		item.setCityCode("0712");
		cityList.add(item);
		// addAll on the list itself appends a second copy of the six entries, giving twelve
		// cities.
		cityList.addAll(cityList);
	}

	private void setGridView() {
		// 计算Gridview的高
		int num = cityList.size() / 8;
		if (cityList.size() % 8 != 0) {
			num++;
		}

		// The grid is twice the window width less 5dp on each side, and each of the 8 columns gets
		// an equal share after 5dp per column is removed; a 360px window at density 1 gives 720-10
		// = 710px width and (710-40)/8 = 83px columns.
		int gridviewWidth = Utils.getWindowW(context) * 2
				- DipPixUtils.dip2px(context, 5) * 2;
		int itemWidth = (gridviewWidth - DipPixUtils.dip2px(context, 5) * 8) / 8;

		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				gridviewWidth, LinearLayout.LayoutParams.FILL_PARENT);
		params.topMargin = DipPixUtils.dip2px(context, 5);
		params.bottomMargin = DipPixUtils.dip2px(context, 5);
		params.height = DipPixUtils.dip2px(context, num * 90);
		gridView.setLayoutParams(params); // 重点
		gridView.setColumnWidth(itemWidth); // 重点
		gridView.setHorizontalSpacing(5); // 间距
		// NO_STRETCH keeps each column at exactly itemWidth instead of spreading spare width
		// across the columns.
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setNumColumns(8); // 重点

		GridViewAdapter adapter = new GridViewAdapter(context, cityList);
		gridView.setAdapter(adapter);
	}

	// 初始化指示图
	private void initPoint() {
		// One dot per entry of integers, added at index i so that child i of mLayout is the dot
		// for page i; the first starts focused to match mCurrent = 0.
		for (int i = 0; i < integers.size(); i++) {
			ImageView imageView = new ImageView(context);
			LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);// 创建LinearLAyout的布局参数//
			// 设置imageveiw的宽高的参数（相对于外层组件LInearLayout高*宽）
			ll.leftMargin = DipPixUtils.dip2px(context, 5);
			ll.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			ll.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			if (i == 0) {
				imageView.setImageResource(R.drawable.dot_focus);
			} else {
				imageView.setImageResource(R.drawable.dot_normal);
			}
			imageView.setLayoutParams(ll);
			mLayout.addView(imageView, i);

		}
	}

	// 重置指示图
	private void resetImg(LinearLayout layout, int current) {
		for (int i = 0; i < integers.size(); i++) {
			// Relies on the order from initPoint: child i is the dot for page i, so only the dot
			// at current gets dot_focus.
			ImageView imageView = (ImageView) layout.getChildAt(i);
			if (i == current) {
				imageView.setImageResource(R.drawable.dot_focus);
			} else {
				imageView.setImageResource(R.drawable.dot_normal);
			}
		}
	}

	private void initData() {
		
	}

	/*
	 * 定时器用来控制轮播的换页，定时默认为3000毫秒
	 */
	public void startTimer() {
		// While a timer runs, repeat calls do nothing. The first tick comes after
		// 3000ms and then every 3000ms. The task runs on the Timer thread, so it posts to handler
		// instead of touching the pager.
		if (mTimer == null) {
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
			}, 3000, 3000);
		}
	}

	// 适配器
	public class MyViewPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is inflated anew and inserted at index 0 of the pager; the returned view
			// is itself the key that isViewFromObject compares by identity.
			View view = LayoutInflater.from(context).inflate(
					R.layout.home_gallery, null);
			ImageView imageview = (ImageView) view.findViewById(R.id.imageView1);
			imageview.setImageResource(integers.get(position));
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			System.out.println("container = " + container);
			((ViewPager) container).removeViewAt(position);
		}

		@Override
		public int getCount() {
			return integers.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public class GridViewAdapter extends BaseAdapter {
		Context context;
		List<CityItem> list;

		/**
		 * Keeps the list by reference, so the twelve-entry cityList built in setData is what the
		 * grid counts.
		 */
		public GridViewAdapter(Context ctx, List<CityItem> cities) {
			this.list = cities;
			this.context = ctx;
		}

		@Override
		public int getCount() {
			System.out.println("list.size() = " + list.size());
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.textview, parent, false);
			}
			return convertView;
		}
	}

	public class CityItem {
		private String cityName;
		private String cityCode;

		public String getCityName() {
			return cityName;
		}

		public void setCityName(String cityName) {
			this.cityName = cityName;
		}

		public String getCityCode() {
			return cityCode;
		}

		public void setCityCode(String cityCode) {
			this.cityCode = cityCode;
		}

	}

}
