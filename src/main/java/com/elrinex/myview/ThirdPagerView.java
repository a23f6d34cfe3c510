/*
 * Shows a school's majors in a pull-to-refresh list with a tap-to-load footer, fetching ten at a
 * time on a worker thread. initView builds the list and adapter over the caller's list, then wires
 * refresh to getData(0) and the footer to getData(1). getData builds the URL through getListUrl,
 * parses the major array into a fresh list and sends a result code to mHandler. handleMessage then
 * clears or extends the shared firstPagerBeans, stores the last id as the next cursor, resets
 * header and footer and hands the list back to the adapter. initView must run before any load,
 * since it creates mHandler and the footer views that both paths use.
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
import com.elrinex.adapter.SchoolDetailInfoThirdAdapter;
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

/**
 * Third page: the school's majors. Each row shows the major's name and, when tapped, its
 * introduction. Pull-to-refresh reloads the newest majors, the footer loads more after the
 * saved cursor "thirdpagerlastid"+id (the activity saves it after its first load).
 */
public class ThirdPagerView extends BasePager implements Handler.Callback {

	private View view = null;
	private Handler mHandler;
	private MyListView myListView;
	private SchoolDetailInfoThirdAdapter detailInfoThirdAdapter;
	private LayoutInflater mInflater;
	private View BottomView = null;
	private TextView tv_footertip;
	private View footerPro;

	/**
	 * Owned by the caller and changed in place: refresh clears it and load-more appends to it, so
	 * it must be non-null and mutable.
	 */
	private List<SchoolFirstPagerBean> firstPagerBeans;
	private SchoolDetailInfoActivity activity;
	private String id;
	private String logoIcon;

	public ThirdPagerView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * The context must be a SchoolDetailInfoActivity or the cast throws.
	 */
	public ThirdPagerView(Context context, List<SchoolFirstPagerBean> firstPagerBeans, String id,
			String logoIcon) {
		this(context);
		this.firstPagerBeans = firstPagerBeans;
		this.activity = (SchoolDetailInfoActivity) context;
		this.id = id;
		this.logoIcon = logoIcon;
	}

	@Override
	protected View initView() {
		view = View.inflate(context, R.layout.school_detail_pagerview_three, null);
		// Bound to the looper of the thread running initView, which is where handleMessage runs;
		// the worker threads in getData only send messages to it.
		mHandler = new Handler(this);
		myListView = (MyListView) view.findViewById(R.id.school_pagerthree_mylv);
		detailInfoThirdAdapter = new SchoolDetailInfoThirdAdapter(context, logoIcon);
		detailInfoThirdAdapter.initList(firstPagerBeans);
		myListView.setAdapter(detailInfoThirdAdapter);
		myListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				// The saved cursor is dropped so a later load-more starts after the fresh page.
				Utils.removeString(context, "thirdpagerlastid" + id);// 获取最新信息
				getData(0);
			}
		});
		mInflater = LayoutInflater.from(context);
		// The footer views are inflated once and kept, so a second initView reuses them instead of
		// making new ones.
		if (BottomView == null) {
			BottomView = mInflater.inflate(R.layout.footer, null);
			footerPro = BottomView.findViewById(R.id.fooder_progressBar);
			tv_footertip = (TextView) BottomView.findViewById(R.id.footer_tipsTextView);
		}
		// Removing before adding keeps the same footer from being attached twice when initView
		// runs again.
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

	/**
	 * A null lastid means load-more, which reads the saved cursor. An empty string asks for the
	 * newest majors. Ten items are requested per call.
	 */
	private String getListUrl(String lastid) {
		// Characters 8 to 23 of the UUID string, 16 in all; the sign below is derived from this
		// same value, so the UUID must be at least 24 characters long.
		String device = Utils.getUUID(context).substring(8, 24);

		String url = Utils.getString(context, "baseurl", "") + "zhaosheng_school.php";
		url += "?device=" + device; // 设备号
		url += "&school=" + Const.schoolid; // 当前学校id

		url += "&act=major";
		url += "&id=" + id;

		url += "&user=" + Utils.getString(context, "userid", ""); // 用户id
		url += "&token=" + Utils.getString(context, "token", ""); // 用户token

		// sign is characters 8 to 23 of the MD5 result of a fixed prefix plus device, so it
		// depends on the device alone.
		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24); // 签名

		// E.g. after a page ending with major id 57 the stored cursor is "57", so load-more sends
		// &last=57, while refresh sends &last= with nothing after it.
		if (lastid == null) {
			url += "&last=" + Utils.getString(context, "thirdpagerlastid" + id, ""); // 获取更多
		} else {
			url += "&last=" + lastid; // 获取最新
		}

		url += "&size=" + "10";

		// Only the logged copy has its token value masked as ***; the returned URL keeps it.
		Log.d("youde", "url -- " + url.replaceAll("&token=[^&]*", "&token=***"));

		return url;
	}

	/**
	 * The request runs on a worker thread and parses into a new list; the page's list is changed
	 * in handleMessage on the UI thread: 0 refresh done, 3 more loaded, 1 no more data,
	 * 2 a failed request or bad status.
	 */
	private void getData(final int mode) {// mode=0是最新获取,mode=1向前加载更多内容
		new Thread() {
			public void run() {
				String url = mode == 0 ? getListUrl("") : getListUrl(null);
				// A null reply, like a status other than "1", ends in message 2.
				JSONObject jb = Utils.getJson(url);
				try {
					if (jb != null && jb.getString("status").equals("1")) {
						List<SchoolFirstPagerBean> got = new ArrayList<SchoolFirstPagerBean>();
						String major = jb.getString("major");
						// An absent major list can arrive as an empty string or as the text "null"
						// or "false"; all three leave got empty instead of failing in the
						// JSONArray parser.
						if (major.length() > 0 && !major.equals("null") && !major.equals("false")) {
							JSONArray jsonArray = new JSONArray(major);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jbtemp = (JSONObject) jsonArray.get(i);
								SchoolFirstPagerBean bean = new SchoolFirstPagerBean();
								bean.id = jbtemp.getString("id");
								bean.name = jbtemp.getString("name");
								// The introduction is wrapped into a minimal HTML document that
								// becomes the row's body.
								bean.body = "<html><body>" + jbtemp.getString("jieshao") + "</body></html>";
								got.add(bean);
							}
						}
						Message msg = mHandler.obtainMessage();
						msg.obj = got;
						// Refresh always reports 0, even with no majors, so an empty reply empties
						// the page; only load-more tells an empty page (1) from a full one (3).
						if (mode == 0) {
							msg.what = 0;
						} else {
							msg.what = got.size() > 0 ? 3 : 1;
						}
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(2);
					}
				} catch (JSONException e) {
					// A missing field or a non-object array element lands here and is reported as
					// 2, so the header and footer still get reset.
					e.printStackTrace();
					mHandler.sendEmptyMessage(2);
				}
			};
		}.start();
	}

	/**
	 * Nothing to load here: the first page arrives through the constructor's list.
	 */
	@Override
	public void initData() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:// 下拉刷新: 换成最新的一页
		case 3:// 加载更多: 接在后面
			List<SchoolFirstPagerBean> got = (List<SchoolFirstPagerBean>) msg.obj;
			if (msg.what == 0) {
				firstPagerBeans.clear();
			}
			firstPagerBeans.addAll(got);
			// With an empty page the old cursor is kept, and after a refresh it stays removed.
			if (got.size() > 0) {
				// The id of the last major becomes the cursor sent as "last" by the next load-more.
				Utils.saveString(context, "thirdpagerlastid" + id, got.get(got.size() - 1).id);
			}
			// Header and footer are reset whichever gesture started the load.
			myListView.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("点击加载更多");
			// The adapter gets the same list object back, so it sees the cleared or extended
			// contents.
			detailInfoThirdAdapter.initList(firstPagerBeans);
			activity.refreshViewPager();//刷新viewpager
			break;
		case 1:
			myListView.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("没有更多数据了");
			break;
		case 2:
			myListView.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("点击加载更多");
			break;
		default:
			break;
		}
		// Returning false lets Handler fall back to its own handleMessage, which this plain
		// Handler does not override.
		return false;
	}
}
