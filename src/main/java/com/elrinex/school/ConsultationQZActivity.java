/*
 * Loads the groups for one level (2, 3 or 4, from the "level" extra) from the server, a page at a
 * time, and shows them in a pull-to-refresh list with a "load more" footer. getDataFromNet builds
 * the request on a background thread and calls jsonPaser for each group list in the reply. All
 * changes to chatBeans, the adapter and the footer are posted through mHandler, so they run on the
 * UI thread in the order they were posted. The gid of the last row is saved in preferences under
 * userID + title, and the next "load more" request sends it as the paging cursor. A pull-down
 * refresh deletes that saved gid first.
 */
package com.elrinex.school;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.adapter.ConsultationQZAdapter;
import com.elrinex.bean.ChatBean;
import com.elrinex.comui.MyListView;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分组讨论、公共咨询、自由交流的群组列表
 */
public class ConsultationQZActivity extends Activity implements
		View.OnClickListener, Handler.Callback {

	private ImageButton mIBBack;
	private TextView mTitleName;
	private MyListView myListView;
	private LayoutInflater mInflater;

	private ConsultationQZAdapter adapter;
	/**
	 * Backing list of the adapter; only changed inside Runnables posted to mHandler.
	 */
	private ArrayList<ChatBean> chatBeans = new ArrayList<ChatBean>();// 列表的数据
	private View BottomView = null;
	private View footerPro;
	private TextView tv_footertip;
	private String level, title;
	private Handler mHandler;
	private ConsultationQZActivity context;
	private String userID;
	/** Posted when a load brings no page: ends the refresh indicator and resets the footer. */
	private final Runnable loadEnded = new Runnable() {
		@Override
		public void run() {
			myListView.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("点击加载更多");
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_consult_qz);
		level = getIntent().getStringExtra("level");
		// Throws NumberFormatException if the extra is missing or not numeric; a value other than
		// 2, 3 or 4 leaves title null.
		int levelInt = Integer.parseInt(level);
		mHandler = new Handler(this);
		switch (levelInt) {
		case 2:
			title = "分组讨论";
			break;
		case 3:
			title = "公共咨询";
			break;
		case 4:
			title = "自由交流";
			break;
		}
		mIBBack = (ImageButton) findViewById(R.id.btn_back);
		mIBBack.setOnClickListener(this);
		mTitleName = (TextView) findViewById(R.id.title_qzlist);

		myListView = (MyListView) findViewById(R.id.consul_qz_list);
		adapter = new ConsultationQZAdapter(chatBeans, this);
		myListView.setAdapter(adapter);
		mTitleName.setText(title);

		context = this;
		userID = Utils.getString(context, "userid", "");

		myListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The saved cursor key is userID + title, so each level keeps its own paging
				// position per user.
				Utils.removeString(context, userID + title);// 下拉刷新的，先去掉保存的Gid，然后进行刷新
				getDataFromNet(level, 0);
				// jsonPaser hides the footer after a short (last) page; a refresh shows it again and
				// resets its text.
				BottomView.setVisibility(View.VISIBLE);
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
			}
		});

		mInflater = LayoutInflater.from(this);
		if (BottomView == null) {
			BottomView = mInflater.inflate(R.layout.footer, null);
			footerPro = BottomView.findViewById(R.id.fooder_progressBar);
			tv_footertip = (TextView) BottomView
					.findViewById(R.id.footer_tipsTextView);
		}

		// Removing before adding keeps at most one copy of the footer in the list.
		myListView.removeFooterView(BottomView);
		myListView.addFooterView(BottomView);

		BottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerPro.setVisibility(View.VISIBLE);
				tv_footertip.setText("加载中..");
				// flag 1 asks for the page after the saved last gid.
				getDataFromNet(level, 1);
			}
		});

		// 加载数据
		if (chatBeans.size() == 0) {
			getDataFromNet(level, 0);
		}
	}

	private void getDataFromNet(final String level, final int flag) {
		new Thread() {
			public void run() {
				// The device id is characters 8 to 23 (16 chars) of the UUID; substring throws if
				// the UUID is shorter than 24.
				String device = Utils.getUUID(context).substring(8, 24);
				String url = Utils.getString(context, "baseurl", "");
				url += "grouplist.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&size=" + "10";
				url += "&user=" + userID;
				url += "&token=" + Utils.getString(context, "token", "");
				// The signature is characters 8 to 23 of the MD5 of a fixed prefix joined with the
				// same device id.
				url += "&sign="
						+ MD5Calculator.calculateMD5(
								"SIGN_SALT_PLACEHOLDER" + device).substring(8, 24);
				// flag 0 sends an empty cursor, so the newest page comes back; flag 1 resumes from
				// the stored gid.
				if (flag == 0) { // 下拉刷新的最后一个Id为“”
					url += "&last=";
				} else {
					url += "&last="
							+ Utils.getString(context, userID + title, "");
				}
				url += "&size=" + "10";
				url += "&level=" + level;
				// Masks the token value before logging, e.g. "token=abc&sign=x" becomes
				// "token=***&sign=x".
				Log.d("youde", "urllll = =" + url.replaceAll("token=[^&]*", "token=***"));
				JSONObject jb;
				try {
					jb = Utils.getJson(url);
					if (jb != null) {

						if (jb.getString("status").equals("1")) {
							// 1.成功，下拉刷新是最新，上拉是更老
							// 下拉刷新首先清空Item
							if (flag == 0) {
								// the list the adapter shows changes on the UI thread only
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										chatBeans.clear();
									}
								});
							}

							// Every list key present is parsed in turn, and each one appends its
							// rows to the same chatBeans.
							if (jb.has("group2list")) {
								jsonPaser("group2list", jb);
							}
							if (jb.has("group3list")) {
								jsonPaser("group3list", jb);
							}
							if (jb.has("group4list")) {
								jsonPaser("group4list", jb);
							}
							if (jb.has("leveltwolist")) {
								jsonPaser("leveltwolist", jb);
							}
						} else {
							mHandler.post(loadEnded);
						}
					} else {
						// 网络错误
						mHandler.post(loadEnded);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(loadEnded);
				}
			};
		}.start();

	}

	private void jsonPaser(String key, JSONObject jo) throws JSONException {

		// 判断是否存在这个group列表
		String gStr = jo.getString(key);
		ArrayList<ChatBean> list = new ArrayList<ChatBean>();
		// When the key is present but its value is the text "null" (no groups, or none left), the
		// refresh indicator is ended and the footer reset.
		if (gStr != null && !(gStr.equals("null"))) {
			JSONArray arrayG = jo.getJSONArray(key);
			if (arrayG != null && arrayG.length() != 0 && !arrayG.equals("null")) {
				for (int i = 0; i < arrayG.length(); i++) {
					JSONObject j = arrayG.getJSONObject(i);
					ChatBean chatBean = new ChatBean();
					chatBean.gid = j.getString("gid");
					chatBean.pic = j.getString("pic");
					chatBean.gname = j.getString("gname");
					chatBean.level = j.getString("level");
					chatBean.intro = j.getString("intro");
					chatBean.msgId = j.getString("messageid");
					chatBean.count = j.getString("count");
					list.add(chatBean);
				}
				// A page of up to 10 rows ends the pull-to-refresh indicator.
				if (list.size() < 11) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							myListView.onRefreshComplete();
						}
					});
				}
				// 保存当前Id
				Utils.saveString(context, userID + title,
						list.get(list.size() - 1).gid);
				// 隐藏底部的加载更多 once a page comes back short (the last one)
				final ArrayList<ChatBean> page = list;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						chatBeans.addAll(page);
						adapter.notifyDataSetChanged();
						// A short page means no more data, e.g. 7 rows hides the footer, while 10
						// rows keeps it.
						if (page.size() < 10) {
							BottomView.setVisibility(View.GONE);
						}
						footerPro.setVisibility(View.GONE);
						tv_footertip.setText("点击加载更多");
					}
				});
			}
		} else {
			mHandler.post(loadEnded);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// mHandler is only used with post(), so this callback never handles a message.
		return false;
	}

}
