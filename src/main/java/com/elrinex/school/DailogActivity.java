/*
 * Dialog-style screen where the user types a school name and picks a province, a school type and a
 * class type from drop-down popup lists, then starts SearchResultActivity. Each pick field opens
 * sharePopup2 with its own flag, and the chosen item is stored in mSearchData[flag + 1]. The name
 * goes in slot 0 when the search button is pressed. The four slots are joined with '#' into the
 * "shuzu_params" extra; an unpicked slot is still null and is joined as the text "null".
 */
package com.elrinex.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.king.school.R;

import java.util.ArrayList;

/**
 * 用于搜索就读学校的界面 Dialog类型的Activity
 * 
 */
public class DailogActivity extends Activity {

	private DailogActivity main;
	/**
	 * 用于Popupwindow的设置
	 */
	private PopupWindow mPopProvince;
	private MyPopAdapter myPopAdapter;

	ArrayList<String> mProvinces = new ArrayList<String>();
	ArrayList<String> mTypes = new ArrayList<String>();
	ArrayList<String> mClassTypes = new ArrayList<String>();

	/**
	 * Slot 0 holds the name, slots 1 to 3 hold the province, type and class type picks.
	 */
	private String[] mSearchData = new String[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popwindow_search);
		main = this;
		// 初始化三个控件的分类
		if (mProvinces.size() <= 0) {
			initProvince();
		}
		if (mTypes.size() <= 0) {
			initType();
		}
		if (mClassTypes.size() <= 0) {
			initClassTypes();
		}

		final EditText etName = (EditText) findViewById(R.id.name_school);
		final TextView etProvice = (TextView) findViewById(R.id.search_provice);
		etProvice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropping the current popup forces sharePopup2 to build a new one with this
				// field's list, since it reuses a popup only when mPopProvince is non-null.
				if (mPopProvince != null) {
					mPopProvince.dismiss();
					mPopProvince = null;
				}
				sharePopup2(v, 0);
			}
		});

		final TextView etType = (TextView) findViewById(R.id.search_type);
		etType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopProvince != null) {
					mPopProvince.dismiss();
					mPopProvince = null;
				}
				sharePopup2(v, 1);
			}
		});

		final TextView etClassType = (TextView) findViewById(R.id.search_classtype);
		etClassType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopProvince != null) {
					mPopProvince.dismiss();
					mPopProvince = null;
				}
				sharePopup2(v, 2);
			}
		});

		Button searchBN = (Button) findViewById(R.id.search_btn);
		searchBN.setTag(etName);
		searchBN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) v.getTag();
				mSearchData[0] = et.getText().toString();
				Intent intent = new Intent(main,SearchResultActivity.class);
				// E.g. name "abc" with only a province picked gives "abc#北京#null#null".
				intent.putExtra("shuzu_params", mSearchData[0]+"#"+mSearchData[1]+"#"+mSearchData[2]+"#"+mSearchData[3]);
				main.startActivity(intent);
			}
		});
		
		Button closeBN = (Button) findViewById(R.id.close_btn);
		closeBN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch the views do not consume closes the dialog.
		finish();
		return true;
	}

	private void initClassTypes() {
		mClassTypes.add("985");
		mClassTypes.add("211");
		mClassTypes.add("普通");
		mClassTypes.add("高职");
		mClassTypes.add("独立学院");
		mClassTypes.add("其他");
	}

	private void initType() {
		mTypes.add("综合类");
		mTypes.add("理工类");
		mTypes.add("语言类");
		mTypes.add("艺术类");
		mTypes.add("农林类");
		
		mTypes.add("名族类");
		mTypes.add("医药类");
		mTypes.add("师范类");
		mTypes.add("财经类");
		mTypes.add("体育类");
		
		mTypes.add("政法类");
		mTypes.add("军事类");
		mTypes.add("其他");
	}

	private void initProvince() {
		mProvinces.add("北京");
		mProvinces.add("上海");
		mProvinces.add("天津");
		mProvinces.add("重庆");
		mProvinces.add("河北");
		
		mProvinces.add("河南");
		mProvinces.add("湖北");
		mProvinces.add("湖南");
		mProvinces.add("山东");
		mProvinces.add("山西");
		
		mProvinces.add("广东");
		mProvinces.add("广西");
		mProvinces.add("江苏");
		mProvinces.add("江西");
		mProvinces.add("青海");
		
		mProvinces.add("西藏");
		mProvinces.add("新疆");
		mProvinces.add("内蒙古");
		mProvinces.add("宁夏");
		mProvinces.add("辽宁");
		
		mProvinces.add("吉林");
		mProvinces.add("黑龙江");
		mProvinces.add("甘肃");
		mProvinces.add("贵州");
		mProvinces.add("四川");
		
		mProvinces.add("陕西");
		mProvinces.add("浙江");
		mProvinces.add("福建");
		mProvinces.add("安徽");
		mProvinces.add("台湾");
		
		mProvinces.add("海南");
		mProvinces.add("云南");
		mProvinces.add("澳门");
		mProvinces.add("香港");
		
	}

	/**
	 * 弹出列表的控件
	 * @param parent 弹出列表的父视图
	 * @param flag 弹出列表的标识符，来区分哪个控件弹出的
	 */
	private void sharePopup2(final View parent, final int flag) {
		// Width is 84% of the screen, e.g. 1080 px gives (int) 907.2 = 907; height is a fixed 500,
		// 400 or 300 px depending on the list.
		if (mPopProvince == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) main
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mLayoutInflater
					.inflate(R.layout.my_popwindow_sch_info, null);

			final ListView mListView = (ListView) view
					.findViewById(R.id.popwindow_mylv);
			switch (flag) {
			case 0:
				myPopAdapter = new MyPopAdapter(mProvinces);
				break;
			case 1:
				myPopAdapter = new MyPopAdapter(mTypes);
				break;
			case 2:
				myPopAdapter = new MyPopAdapter(mClassTypes);
				break;
			}
			mListView.setAdapter(myPopAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					mPopProvince.dismiss();
					mPopProvince = null;
					// flag 0, 1 and 2 map to slots 1, 2 and 3; the clicked view's text is set to
					// the choice.
					mSearchData[flag+1] = (String) myPopAdapter.getItem(arg2);
					TextView tv = (TextView) parent;
					tv.setText(mSearchData[flag+1]);
				}
			});

			int mScreenW;

			DisplayMetrics dm = new DisplayMetrics();
			main.getWindowManager().getDefaultDisplay().getMetrics(dm);
			mScreenW = dm.widthPixels;
			int mScreenH = dm.heightPixels;
			switch (flag) {
			case 0:
				mPopProvince = new PopupWindow(view, (int) (mScreenW * 0.84),
						500, true);
				break;
			case 1:
				mPopProvince = new PopupWindow(view, (int) (mScreenW * 0.84),
						400, true);
				break;
			case 2:
				mPopProvince = new PopupWindow(view, (int) (mScreenW * 0.84),
						300, true);
				break;
			}

		}

		// 得到焦点
		mPopProvince.setFocusable(true);
		// 不让外部点击
		mPopProvince.setOutsideTouchable(false);
		mPopProvince.setBackgroundDrawable(new BitmapDrawable());
		// 设置软键盘的模式：SOFT_INPUT_ADJUST_RESIZE
		mPopProvince.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopProvince.showAsDropDown(parent);
		// 监听关闭事件
		mPopProvince.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
		mPopProvince.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets every touch reach the popup's own handling.
				return false;
			}
		});
	}
	
	/**
	 * Adapts one of the three string lists for the popup ListView; every item id is 0.
	 */
	class MyPopAdapter extends BaseAdapter {
		private ArrayList<String> mArrayList;

		public MyPopAdapter(ArrayList<String> mArrayList) {
			this.mArrayList = mArrayList;
		}

		public int getCount() {
			return mArrayList.size();
		}

		public Object getItem(int position) {
			return mArrayList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Reuses recycled rows, and the holder caches the TextView so findViewById runs only
			// once per inflated row.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(DailogActivity.this.main,
						R.layout.my_popwindow_lv_adapter, null);
				mHolder.myTextView = (TextView) convertView
						.findViewById(R.id.mypopwindow_lv_tv);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.myTextView.setText(mArrayList.get(position));
			return convertView;
		}

		class ViewHolder {
			TextView myTextView;
		}
	}

}
