/*
 * Shows entries fetched with act=jianzhang in a pull-to-refresh list with a tap-to-load-more
 * footer. Each fetch runs on a background thread, reads only the first element of the returned
 * array, wraps its body in HTML tags and posts it to the Handler. handleMessage edits the shared
 * list on the UI thread and refreshes the activity's pager. The last received id is kept in
 * preferences under a key per page id and sent as the paging position on load-more, with ten
 * entries requested each time.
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
import com.elrinex.adapter.SchoolDetailInfoTwoAdapter;
import com.elrinex.bean.SchoolFirstPagerBean;
import com.elrinex.comui.MyListView;
import com.elrinex.school.SchoolDetailInfoActivity;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondPagerView extends BasePager implements Handler.Callback {

	private View view = null;
	private Handler mHandler;
	private MyListView myListView;
	private SchoolDetailInfoTwoAdapter schoolDetailInfoTwoAdapter;
	private LayoutInflater mInflater;
	private View BottomView = null;
	private TextView tv_footertip;
	private View footerPro;

	private List<SchoolFirstPagerBean> firstPagerBeans;
	private String id;
	private SchoolDetailInfoActivity activity;
	
	
	public SecondPagerView(Context context) {
		super(context);
		this.context = context;
	}

	public SecondPagerView(Context context, List<SchoolFirstPagerBean> firstPagerBeans,String id) {
		this(context);
		this.firstPagerBeans = firstPagerBeans;
		this.id = id;
		// The context must be a SchoolDetailInfoActivity, or the cast throws. firstPagerBeans is
		// the adapter's list and is edited only in handleMessage.
		this.activity=(SchoolDetailInfoActivity) context;
	}

	@Override
	protected View initView() {
		view = View.inflate(context, R.layout.school_detail_pagerview_two, null);
		mHandler = new Handler(this);
		myListView = (MyListView) view.findViewById(R.id.school_pagertwo_mylv);
		schoolDetailInfoTwoAdapter = new SchoolDetailInfoTwoAdapter(context,
				firstPagerBeans);
		myListView.setAdapter(schoolDetailInfoTwoAdapter);
		myListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				// Clears the saved last id first, so a failed refresh leaves no old paging
				// position behind.
				Utils.removeString(context, "jianzhanglastid" + id);// 获取最新信息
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

	private String getListUrl(String lastid) {
		// Uses the same signing scheme as ForthPagerView: UUID characters 8 to 23 as the device
		// value, and the matching slice of an MD5 over the fixed prefix plus that value as the
		// sign.
		String device = Utils.getUUID(context).substring(8, 24);

		String url = Utils.getString(context, "baseurl", "")
				+ "zhaosheng_school.php";
		url += "?device=" + device; // 设备号
		url += "&school=" + Const.schoolid; // 当前学校id

		url += "&act=jianzhang";
		url += "&id=" + id;

		url += "&user=" + Utils.getString(context, "userid", ""); // 用户id
		url += "&token=" + Utils.getString(context, "token", ""); // 用户token

		url += "&sign="
				+ MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(
						8, 24); // 签名

		// null means load-more and sends the saved last id. An empty string means refresh and
		// sends an empty last value.
		if (lastid == null) {
			url += "&last="
					+ Utils.getString(context, "jianzhanglastid" + id, ""); // 获取更多
		} else {
			url += "&last=" + lastid; // 获取最新
		}

		url += "&size=" + "10";

		Log.d("youde", "url -- " + url.replaceAll("&token=[^&]*", "&token=***"));

		return url;
	}

	private void getData(final int mode) {// mode=0是最新获取,mode=1向前加载更多内容
		new Thread() {
			public void run() {
				String url = null;
				if (mode == 0) {
					url = getListUrl("");
				} else {
					url = getListUrl(null);
				}
				JSONObject jb = Utils.getJson(url);
				try {
					if (jb != null && jb.getString("status").equals("1")) {
						String jianzhang = jb.getString("jianzhang");
						JSONArray jsonArray = new JSONArray(jianzhang);
						// Only the first element is read. An empty array makes get throw
						// JSONException, which leads to message 2.
						JSONObject jb2 = (JSONObject) jsonArray.get(0);

						SchoolFirstPagerBean bean = new SchoolFirstPagerBean();
						bean.id = jb2.getString("id");
						bean.title = jb2.getString("title");
						String content = jb2.getString("body");
						content = "<html><body>" + content + "</html></body>";
						bean.body = content;

						// The entry goes to the shown list in handleMessage (0 and 1), on the UI thread.
						mHandler.sendEmptyMessage(1);

						// The empty message 1 just posted is handled first: case 1 with no obj
						// ends any refresh and sets the no-more-data tip. The saved id then
						// becomes the paging position for the next load-more.
						Utils.saveString(context, "jianzhanglastid" + id,
								bean.id);

						// A refresh posts 0 to replace the list. Load-more posts 1 to append the
						// entry and keep the no-more-data tip.
						if (mode == 0) {
							mHandler.obtainMessage(0, bean).sendToTarget();
						} else {
							mHandler.obtainMessage(1, bean).sendToTarget();
						}
					} else {
						// A missing response, or a status other than "1", is handled the same way
						// as a parse error.
						mHandler.sendEmptyMessage(2);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			};
		}.start();
	}

	@Override
	public void initData() {
	}

	/**
	 * The codes differ from ForthPagerView. Here 2 is the failure path and restores the load-more
	 * tip so the footer can be tapped again. A loaded entry comes in msg.obj: a refresh (0) replaces
	 * the list with it, load-more (1) appends it.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			firstPagerBeans.clear();
			firstPagerBeans.add((SchoolFirstPagerBean) msg.obj);
			myListView.onRefreshComplete();
			schoolDetailInfoTwoAdapter.notifyDataSetChanged();
			activity.refreshViewPager();//刷新viewpager
			break;
		case 1:
			// obj is null for the empty message 1 that precedes each data message, so nothing is
			// added in that case.
			if (msg.obj != null) {
				firstPagerBeans.add((SchoolFirstPagerBean) msg.obj);
			}
			myListView.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("没有更多数据了");
			schoolDetailInfoTwoAdapter.notifyDataSetChanged();
			activity.refreshViewPager();//刷新viewpager
			break;
		case 2:
			myListView.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("点击加载更多");
			schoolDetailInfoTwoAdapter.notifyDataSetChanged();
			activity.refreshViewPager();//刷新viewpager
			
			break;
		default:
			break;
		}
		return false;
	}
}
