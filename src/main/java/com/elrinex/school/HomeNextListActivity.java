/*
 * Shows one portal's list and pages through it with a cursor kept in preferences under "lastid"
 * plus portalid. getData loads the first page, getnewData reloads it on pull-to-refresh, and
 * getMoreData fetches the page after the saved cursor when the footer is tapped. All three run on
 * worker threads, parse the JSON "list" into ProtalListItem rows with Portal children, save the
 * last row's id as the new cursor and hand the result to handleMessage. The list the adapter shows
 * is only extended or swapped there, on the main thread. initView must run before initEvent, which
 * uses the inflater, list and title views that initView finds.
 */
package com.elrinex.school;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.PilistAdapter2;
import com.elrinex.bean.Portal;
import com.elrinex.bean.ProtalListItem;
import com.elrinex.comui.MyListView;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the portal items for portalid with pull-to-refresh and a tap-to-load-more footer. Worker
 * threads fill the lists and send a code to handleMessage on the main thread: 0 first load, 1
 * failure, 2 refresh done, 4 more loaded (the page in msg.obj).
 */
public class HomeNextListActivity extends Activity implements Handler.Callback {
	private String portalid;
	private String strTitle;
	private MyListView listview;
	private HomeNextListActivity context;
	private TextView tv_message;
	/**
	 * Rows the adapter shows; getData replaces this list and message 2 swaps in PinewList, so pa
	 * is rebuilt whenever the reference changes.
	 */
	private ArrayList<ProtalListItem> PiList = new ArrayList<ProtalListItem>();
	/**
	 * Built by getnewData apart from the shown list, then adopted as PiList by message 2.
	 */
	private ArrayList<ProtalListItem> PinewList = new ArrayList<ProtalListItem>();
	private Handler mHandler;
	private ImageButton mIB;
	private TextView mTV;
	PilistAdapter2 pa;
	/**
	 * Set while getData runs, so initEvent skips the first load if one is already under way.
	 */
	private boolean isRun = false;
	private View BottomView = null;
	private TextView tv_footertip;
	private View footerPro;
	private LayoutInflater mInflater = null;
	/**
	 * Passed unchanged to every PilistAdapter2 this screen creates.
	 */
	private String flag = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_nextlist);
		mHandler = new Handler(this);
		context = this;
		// 获取传入值ID
		portalid = getIntent().getStringExtra("url_id");
		strTitle = getIntent().getStringExtra("homenext_title");
		initView();
		initEvent();
	}

	/**
	 * 数据操作
	 */
	private void initEvent() {
		// In onCreate PiList is empty and isRun is false, so the first page is requested here.
		if ((PiList == null || PiList.size() == 0) && !isRun) {
			getData();
		}
		// 设置刷新时动作
		listview.setonRefreshListener(new MyListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Drops the saved cursor before the reload; getnewData saves the new page's last
				// id in its place, or leaves none if the page is empty.
				Utils.removeString(context, "lastid" + portalid);
				getnewData(); // 获取最新数据

				// The footer is shown again because a failed getMoreData can have hidden it, and
				// its tip is reset from the loading text.
				BottomView.setVisibility(View.VISIBLE);
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
			}
		});

		// BottomView starts null, so the footer is inflated once and its views are kept for the
		// click handler and message 4.
		if (BottomView == null) {
			BottomView = mInflater.inflate(R.layout.footer, null);
			footerPro = BottomView.findViewById(R.id.fooder_progressBar);
			BottomView.findViewById(R.id.tv_visible).setVisibility(View.INVISIBLE);
			tv_footertip = (TextView) BottomView.findViewById(R.id.footer_tipsTextView);
		}
		// Removing first keeps the footer from being added twice if this runs again.
		listview.removeFooterView(BottomView);
		listview.addFooterView(BottomView);
		BottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerPro.setVisibility(View.VISIBLE);
				tv_footertip.setText("加载中..");
				getMoreData();
			}
		});
		// 返回键监听
		mIB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HomeNextListActivity.this.finish();
			}
		});
		mTV.setText(strTitle);

	}

	/**
	 * 初始化
	 */
	private void initView() {
		mInflater = LayoutInflater.from(this);
		mIB = (ImageButton) findViewById(R.id.home_next_back);
		mTV = (TextView) findViewById(R.id.home_next_title);
		listview = (MyListView) findViewById(R.id.homenext_mylv);
		tv_message = (TextView) findViewById(R.id.homenext_list_message);

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			pa = new PilistAdapter2(PiList, context, flag);
			listview.setAdapter(pa);
			pa.notifyDataSetChanged();
			break;
		case 1:
			// A failure from any of the three loaders ends here: the refresh header is closed and
			// the message text becomes a retry that calls getData again.
			listview.onRefreshComplete();
			tv_message.setText("暂无数据,点此重试");
			tv_message.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tv_message.setText("加载中...");
					getData();
				}
			});
			break;
		case 2:

			// Adopts the list built by getnewData; a new adapter is needed because the old one
			// holds the previous list, and the view jumps back to the first row.
			PiList = PinewList;
			pa = new PilistAdapter2(PiList, context, flag);
			listview.setAdapter(pa);
			listview.setSelection(0);
			pa.notifyDataSetChanged();
			listview.onRefreshComplete();
			break;
		case 3:
			listview.onRefreshComplete();
			break;
		case 4:
			// The loader thread sends its page in msg.obj. It is appended to PiList here, so the
			// adapter from an earlier message 0 or 2 only needs a redraw.
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("点击加载更多");
			PiList.addAll((ArrayList<ProtalListItem>) msg.obj);
			pa.notifyDataSetChanged();
		}
		return true;
	}

	/**
	 * 下拉刷新获取最新加载数据
	 */
	private void getnewData() {
		new Thread() {
			@Override
			public void run() {
				// An empty last id asks for the first page, the same as getData.
				String url = getListUrl("");
				JSONObject jb = Utils.getJson(url);
				JSONObject j;
				JSONArray ja, jaa;
				ProtalListItem pi;
				Portal p;
				try {
					// A fresh list for each refresh leaves the shown PiList untouched on this
					// thread until message 2 swaps it in.
					PinewList = new ArrayList<ProtalListItem>();
					// A null reply from Utils.getJson or any status other than "1" is reported as
					// message 1; a missing key or a non-numeric "count" throws JSONException and
					// does the same.
					if (jb != null && jb.getString("status").equals("1")) {
						ja = jb.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							j = ja.getJSONObject(i);
							pi = new ProtalListItem();
							pi.setId(j.getString("id"));
							pi.setConunt(j.getInt("count"));
							jaa = j.getJSONArray("portal");
							for (int k = 0; k < jaa.length(); k++) {
								JSONObject jo = jaa.getJSONObject(k);
								p = new Portal();
								p.setTitile(jo.getString("title"));
								p.setSubtitle(jo.getString("subtitle"));
								p.setPic(jo.getString("pic"));
								p.setCid(jo.getString("cid"));
								p.setTime(jo.getString("time"));
								p.setView(jo.getString("view"));
								pi.getPlist().add(p);
							}
							PinewList.add(pi);
						}
						if (!PinewList.isEmpty()) {
							// The last row's id becomes the cursor: if it is "42", the next
							// getMoreData sends last=42.
							Utils.saveString(context, "lastid" + portalid, PinewList.get(PinewList.size() - 1).getId());
						}
						mHandler.sendEmptyMessage(2);
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * 点击加载更多
	 */
	private void getMoreData() {
		new Thread() {
			@Override
			public void run() {
				// Null makes getListUrl read the cursor saved by the previous load.
				String url = getListUrl(null);
				JSONObject jb = Utils.getJson(url);
				JSONObject j;
				JSONArray ja, jaa;
				ProtalListItem pi;
				Portal p;
				try {
					if (jb != null && jb.getString("status").equals("1")) {
						// The page is built in a list of its own; message 4 appends it to the shown
						// PiList on the main thread.
						ArrayList<ProtalListItem> more = new ArrayList<ProtalListItem>();
						ja = jb.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							j = ja.getJSONObject(i);
							pi = new ProtalListItem();
							pi.setId(j.getString("id"));
							pi.setConunt(j.getInt("count"));
							jaa = j.getJSONArray("portal");
							for (int k = 0; k < jaa.length(); k++) {
								JSONObject jo = jaa.getJSONObject(k);
								p = new Portal();
								p.setTitile(jo.getString("title"));
								p.setSubtitle(jo.getString("subtitle"));
								p.setPic(jo.getString("pic"));
								p.setCid(jo.getString("cid"));
								p.setTime(jo.getString("time"));
								p.setView(jo.getString("view"));
								pi.getPlist().add(p);
							}
							more.add(pi);
						}
						if (!more.isEmpty()) {
							Utils.saveString(context, "lastid" + portalid, more.get(more.size() - 1).getId());
						}
						// The page travels in msg.obj, so this thread never touches PiList.
						mHandler.obtainMessage(4, more).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A JSON error here is treated as the end of the list: the footer is hidden
					// and a toast says there is no more data, posted so the views change on the
					// main thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							BottomView.setVisibility(View.GONE);
							Toast.makeText(context, "没有数据了", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 获取第一列表最初数据
	 */
	private void getData() {
		// Set before the thread starts so a repeated initEvent check sees a load in progress.
		isRun = true;
		new Thread() {

			@Override
			public void run() {
				String url = getListUrl("");
				JSONObject jb = Utils.getJson(url);
				JSONObject j;
				JSONArray ja, jaa;
				ProtalListItem pi;
				Portal p;
				try {
					if (jb != null && jb.getString("status").equals("1")) {
						// A retry from the message text can come while PiList is shown: the first page
						// goes into a new list, which message 0 then shows.
						PiList = new ArrayList<ProtalListItem>();
						ja = jb.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							j = ja.getJSONObject(i);
							pi = new ProtalListItem();
							pi.setId(j.getString("id"));
							pi.setConunt(j.getInt("count"));
							jaa = j.getJSONArray("portal");
							for (int k = 0; k < jaa.length(); k++) {
								JSONObject jo = jaa.getJSONObject(k);
								p = new Portal();
								p.setTitile(jo.getString("title"));
								p.setSubtitle(jo.getString("subtitle"));
								p.setPic(jo.getString("pic"));
								p.setCid(jo.getString("cid"));
								p.setTime(jo.getString("time"));
								p.setView(jo.getString("view"));
								pi.getPlist().add(p);
							}
							PiList.add(pi);
						}
						if (!PiList.isEmpty()) {
							Utils.saveString(context, "lastid" + portalid, PiList.get(PiList.size() - 1).getId());
						}
						// Cleared before the message is sent so the retry offered by message 1 can
						// start a new load.
						isRun = false;
						mHandler.sendEmptyMessage(0);
					} else {
						isRun = false;
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isRun = false;
					mHandler.sendEmptyMessage(1);
				}
				isRun = false;
			}
		}.start();
	}

	/**
	 * Builds the portallist.php request from the stored baseurl. device is characters 8 to 23 of
	 * the UUID, so the UUID needs at least 24 characters. A null lastid reads the saved cursor,
	 * while any other value, "" included, is sent as is. The sign is characters 8 to 23 of the MD5
	 * of a fixed prefix plus device, and user and token come from preferences, empty when absent.
	 */
	private String getListUrl(String lastid) {
		// 当前手机设备编号
		String device = Utils.getUUID(context).substring(8, 24);
		// 主地址
		String url = Utils.getString(context, "baseurl", "");
		// 列表文件路径
		url += "portallist.php";
		// 传入手机设备号
		url += "?device=" + device;
		// 传入学校
		url += "&school=" + Const.APP;
		// 传入类型
		url += "&portal=" + portalid;
		// 传入最后一个ID
		if (lastid == null) {
			// 默认加载传入最后一个
			url += "&last=" + Utils.getString(context, "lastid" + portalid, "");
		} else {
			// 使用传入的ID
			url += "&last=" + lastid;
		}
		// 传入一次获取数据条数
		url += "&size=" + "10";
		// 传入用户ID
		url += "&user=" + Utils.getString(context, "userid", "");
		// 传入用户登陆Token值
		url += "&token=" + Utils.getString(context, "token", "");
		// 签名
		String sign = MD5Calculator.calculateMD5("YOUR_SIGN_SALT" + device).substring(8, 24);
		// 拼接
		url += "&sign=" + sign;
		// Every request asks for 10 rows, fixed in the size parameter.
		return url;
	}
}
