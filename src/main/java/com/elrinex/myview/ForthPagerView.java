/*
 * Shows the school's picture entries in a pull-to-refresh list with a tap-to-load-more footer.
 * Both triggers call getData, which fetches a page of five entries on a background thread, parses
 * it and posts it to the Handler. handleMessage then edits the shared bean list on the UI thread
 * and asks the activity to refresh its pager. The paging position is the id of the last received
 * entry, kept in preferences under a key per page id. The Handler is created in initView before
 * either trigger is attached.
 */
package com.elrinex.myview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.adapter.SchoolDetailInfoForthAdapter;
import com.elrinex.bean.SchoolFirstPagerBean;
import com.elrinex.comui.MyListView;
import com.elrinex.school.SchoolDetailInfoActivity;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForthPagerView extends BasePager implements Handler.Callback {

	private View view = null;
	private Handler mHandler;
	private MyListView myListView;
	private LayoutInflater mInflater;
	private View BottomView = null;
	private TextView tv_footertip;
	private View footerPro;
	private SchoolDetailInfoForthAdapter detailInfoForthAdapter;
	private List<SchoolFirstPagerBean> firstPagerBeans;
	private SchoolDetailInfoActivity activity;
	 private String id;
	 private String logoIcon;
	
	public ForthPagerView(Context context) {
		super(context);
		this.context=context;
	}
	public ForthPagerView(Context context,List<SchoolFirstPagerBean> firstPagerBeans,String id,String logoIcon) {
		this(context);
		this.firstPagerBeans=firstPagerBeans;
		// The context must be a SchoolDetailInfoActivity, or the cast throws. firstPagerBeans is
		// the adapter's own list, so edits to it show after notifyDataSetChanged.
		this.activity=(SchoolDetailInfoActivity) context;
		this.id = id;
		this.logoIcon = logoIcon;
	}

	@Override
	protected View initView() {
		view=View.inflate(context, R.layout.school_detail_pagerview_forth, null);
		mHandler = new Handler(this);
		myListView = (MyListView) view.findViewById(R.id.school_pagerforth_mylv);
		detailInfoForthAdapter = new SchoolDetailInfoForthAdapter(context, firstPagerBeans,logoIcon);
		myListView.setAdapter(detailInfoForthAdapter);
		myListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				// Clears the saved last id before refreshing, so a failed refresh leaves no old
				// paging position behind.
				Utils.removeString(context, "forthpagerlastid"+id);// 获取最新信息
				getData(0);
			}
		});
		mInflater = LayoutInflater.from(context); 
        if (BottomView == null) {
            BottomView = mInflater.inflate(R.layout.footer, null);
            footerPro = BottomView.findViewById(R.id.fooder_progressBar);
            tv_footertip = (TextView) BottomView.findViewById(R.id.footer_tipsTextView);
        }
        // Removing the footer before adding it keeps it from being attached twice if initView runs
        // again on the same list.
        myListView.removeFooterView(BottomView);
        myListView.addFooterView(BottomView);
        BottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sp) {
                footerPro.setVisibility(View.VISIBLE);
                tv_footertip.setText("加载中..");
                getData(1);
            }
        });
		return view;
	}
	
	private void getData(final int mode) {// mode=0是最新获取,mode=1向前加载更多内容
		new Thread() {
			public void run() {
				String url = null;
				// Mode 0 sends an empty last value to get the newest page. Mode 1 sends the saved
				// last id to continue after it.
				if(mode == 0){
					url = getListUrl("");
				}else{
					url = getListUrl(null);
				}
				JSONObject jb = Utils.getJson(url);
				System.out.println("jb == == " + jb);
				try {
					// A missing response, or any status other than "1", posts message 1, which
					// shows the no-more-data tip.
					if (jb != null && jb.getString("status").equals("1")) {
						// Parsed into a list of its own; the shown list changes in handleMessage.
						List<SchoolFirstPagerBean> got = new ArrayList<SchoolFirstPagerBean>();
						String pic = jb.getString("pic");
						JSONArray jsonArray = new JSONArray(pic);
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject jbtemp = (JSONObject) jsonArray.get(index);
							 SchoolFirstPagerBean bean=new SchoolFirstPagerBean();
							 bean.id=jbtemp.getString("id");
							 bean.name=jbtemp.getString("name");
							 bean.small=jbtemp.getString("small");
							 bean.url=jbtemp.getString("url");
							 
							 got.add(bean);
						}						
						
						// If ids 11 to 15 arrive, "15" is saved and the next load-more asks for
						// five entries after it. An empty page leaves the saved id unchanged.
						if (!got.isEmpty()) {
							Utils.saveString(context, "forthpagerlastid"+id, 
									got.get(got.size()-1).id);
						}
						
						// An empty page is still posted, and in mode 0 it empties the shown list.
						if (mode == 0) {
							mHandler.obtainMessage(0, got).sendToTarget();
						} else {
							mHandler.obtainMessage(3, got).sendToTarget();
						}
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}
			};
		}.start();
	}
	private String getListUrl(String lastid) {
		// Characters 8 to 23 of the device UUID, 16 in all, form the device value. The same slice
		// of an MD5 over a fixed prefix plus this value becomes the sign.
		String device = Utils.getUUID(context).substring(8, 24);

		// If no base URL is stored, the address starts with the script name alone.
		String url = Utils.getString(context, "baseurl", "") + "zhaosheng_school.php";
		url += "?device=" + device; // 设备号
		url += "&school=" + Const.schoolid; // 当前学校id
		
		url += "&act=pic";
		url += "&id="+id;

		url += "&user=" + Utils.getString(context, "userid", ""); // 用户id
		url += "&token=" + Utils.getString(context, "token", ""); // 用户token

		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24); // 签名

		if (lastid == null) {
			url += "&last=" + Utils.getString(context, "forthpagerlastid"+id, ""); // 获取更多
		} else {
			url += "&last=" + lastid; // 获取最新
		}

		url += "&size=" + "5";

		Log.d("youde", "url -- " + url.replaceAll("&token=[^&]*", "&token=***"));
		
		return url;
	}
	@Override
	public void initData() {

	}
	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the thread that created mHandler in initView. Returning false lets the Handler
		// also run its own handleMessage.
		switch (msg.what) {
		case 0:
			// A refresh replaces the list; load-more (3) appends to it.
			firstPagerBeans.clear();
			firstPagerBeans.addAll((List<SchoolFirstPagerBean>) msg.obj);
			myListView.onRefreshComplete();
			detailInfoForthAdapter.notifyDataSetChanged();
			activity.refreshViewPager();//刷新viewpager
			break;
		// On failure, any refresh is ended and the no-more-data tip is shown, but the current
		// entries are kept.
		case 1:
			myListView.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("没有更多数据了");
			detailInfoForthAdapter.notifyDataSetChanged();
			activity.refreshViewPager();//刷新viewpager
			break;
		// Load-more appends the entries and resets the footer tip so it can be tapped again.
		case 3:
			firstPagerBeans.addAll((List<SchoolFirstPagerBean>) msg.obj);
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("点击加载更多");
			detailInfoForthAdapter.notifyDataSetChanged();
			activity.refreshViewPager();//刷新viewpager
			
			break;

		default:
			break;
		}
		return false;
	}

}
