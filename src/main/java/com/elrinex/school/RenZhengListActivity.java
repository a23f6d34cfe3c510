/*
 * Lists certification codes ten at a time, with pull-to-refresh and a tappable "load more" footer.
 * getDataProgress runs the request on a new thread, parses each row into a RenZhengBean, stores
 * the last row's id for paging, and sends a numbered message to handler. Only handler changes
 * renZhengBeans and the views, so the shared list is modified on the UI thread alone. A refresh
 * clears the saved paging id and loads page 0; load-more sends that saved id as "last". The top
 * link opens MyRenZhengActivity with the level this screen was opened with.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.elrinex.adapter.RenZhengListAdapter;
import com.elrinex.bean.RenZhengBean;
import com.elrinex.comui.MyListView;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenZhengListActivity extends Activity implements View.OnClickListener {
	private RenZhengListActivity main;
	private ImageButton mBack;
	private TextView mRZCode;
	private MyListView myListView;
	private RenZhengListAdapter renZhengListAdapter;
	/**
	 * This list is shared by reference with the adapter. It is changed only in handler, and
	 * notifyDataSetChanged follows there.
	 */
	private List<RenZhengBean> renZhengBeans = new ArrayList<RenZhengBean>();
	private View BottomView;
	private View footerPro;
	private TextView tv_footertip;
	/**
	 * The dialog is shown by message -1 at the start of every load and dismissed by each outcome
	 * message.
	 */
	public ProgressDialog Loaddialog;
	/**
	 * 定义Handler. A loaded page comes in msg.obj and is put into renZhengBeans here, on the UI
	 * thread: it replaces the rows on a refresh (arg1 0), follows them on load-more.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Messages sent with sendEmptyMessage carry no obj, so the list is left alone; after
			// an error (code 1) the rows already loaded stay on screen.
			if (msg.obj != null) {
				if (msg.arg1 == 0) {
					renZhengBeans.clear();
				}
				renZhengBeans.addAll((List<RenZhengBean>) msg.obj);
			}
			switch (msg.what) {

			case -1:
				Loaddialog.show();
				break;
			case 0:
				Loaddialog.dismiss();
				myListView.onRefreshComplete();
				renZhengListAdapter.notifyDataSetChanged();
				break;
			case 1:
				Loaddialog.dismiss();
				myListView.onRefreshComplete();
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
				Toast.makeText(main, "请检查您的网络", Toast.LENGTH_SHORT).show();
				break;
			// Code 2 has no break, so it also runs the code 3 steps. It is sent for a null
			// response and for an empty first page. In the empty-page case obj is an empty list
			// with arg1 0, so the rows are cleared.
			case 2:
				Loaddialog.dismiss();
			case 3:
				Loaddialog.dismiss();
				myListView.onRefreshComplete();
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
				renZhengListAdapter.notifyDataSetChanged();
				break;
			case 4:
				Loaddialog.dismiss();
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
				renZhengListAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
	/**
	 * level is received as "level_rz" and forwarded unchanged to MyRenZhengActivity.
	 */
	String level;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renzheng_list);
		main = this;
		level = this.getIntent().getStringExtra("level_rz");
		mRZCode = (TextView) findViewById(R.id.renzhenglist_code);
		mRZCode.setOnClickListener(this);
		mBack = (ImageButton) findViewById(R.id.renzhenglist_btn_back);
		mBack.setOnClickListener(this);
		myListView = (MyListView) findViewById(R.id.my_renzheng_listview);

		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);

		renZhengListAdapter = new RenZhengListAdapter(this, renZhengBeans);
		myListView.setAdapter(renZhengListAdapter);
		LayoutInflater mInflater = LayoutInflater.from(this);
		myListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh drops the saved last id before loading page 0, so the next load-more
				// continues after the fresh first page.
				Utils.removeString(
						main,
						Utils.getString(main, "userid", "")
								+ "myrenzhenglist_last");
				getDataProgress(0);
			}
		});
		if (BottomView == null) {
			BottomView = mInflater.inflate(R.layout.footer, null);
			footerPro = BottomView.findViewById(R.id.fooder_progressBar);
			tv_footertip = (TextView) BottomView
					.findViewById(R.id.footer_tipsTextView);
		}
		// Removing before adding keeps exactly one footer instance attached to the list.
		myListView.removeFooterView(BottomView);
		myListView.addFooterView(BottomView);
		BottomView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the footer shows its spinner and loads the next page (flag 1).
				footerPro.setVisibility(View.VISIBLE);
				tv_footertip.setText("加载中..");
				getDataProgress(1);
			}
		});
		getDataProgress(0);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.renzhenglist_btn_back:
			finish();
			break;
		// 添加认证code
		case R.id.renzhenglist_code:

			Intent intent = new Intent(this, MyRenZhengActivity.class);
			intent.putExtra("level_rz", level);
			startActivity(intent);
			break;
		}
	}

	// 获取数据
	public void getDataProgress(final int flag) {
		new Thread() {
			public void run() {
				// 发送线程打开加载弹层
				handler.sendEmptyMessage(-1);
				// Same device and sign scheme as the certification request: characters 8 to 23 of
				// the UUID, which therefore needs at least 24 characters.
				String uuid = Utils.getUUID(main).substring(8, 24);
				String url = Utils.getString(main, "baseurl", "");
				url += "validatelist.php";
				url += "?device=" + uuid;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(main, "userid", "");
				url += "&token=" + Utils.getString(main, "token", "");
				url += "&sign=" + MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"
						+ uuid).substring(8, 24);
				url += "&size=10";
				/**
				 * 当点击加载更多 请求到后台的是最后一条的id
				 */
				if (flag == 1) {
					url += "&last="
							+ Utils.getString(main, Utils.getString(main, "userid", "") + "myrenzhenglist_last", "");
				}
				System.out.println("url == url == " + url);
				JSONObject jo = Utils.getJson(url);
				System.out.println("jo == jo ==" + jo);
				if (jo == null) {
					handler.sendEmptyMessage(2);
					return;
				}
				try {
					String status = jo.getString("status");
					if (status.equals("1")) {
						List<RenZhengBean> backBeans = new ArrayList<RenZhengBean>();
						String list = jo.getString("validatelist");
						// "validatelist" is read as a string. An empty or blank value, or the
						// literal "null", means no rows. On the first page this clears the list
						// through code 2 with an empty obj; on load-more it sends code 3 with no
						// obj, so the existing rows are kept.
						if (list == null || list.trim().length() == 0
								|| list.equals("null")) {
							if (flag == 0) {
								handler.obtainMessage(2, flag, 0, backBeans).sendToTarget();
								return;
							} else if (flag == 1) {
								handler.sendEmptyMessage(3);
								return;
							}
						} else {

							JSONArray jsonArray = new JSONArray(list);
							for (int i = 0; i < jsonArray.length(); i++) {
								// Each element must carry all seven keys. One missing key throws
								// JSONException, which sends code 1 and drops the whole page. The
								// "allowcount" value is stored in the field allowcoubt as named.
								JSONObject jbtemp = (JSONObject) jsonArray
										.get(i);
								RenZhengBean backBean = new RenZhengBean();
								backBean.addtime = jbtemp.getString("addtime");
								backBean.endtime = jbtemp.getString("endtime");
								backBean.content = jbtemp.getString("content");
								backBean.totalcount = jbtemp
										.getString("totalcount");
								backBean.allowcoubt = jbtemp
										.getString("allowcount");
								backBean.validatelevel = jbtemp
										.getString("validatelevel");
								backBean.id = jbtemp.getString("id");
								backBeans.add(backBean);

							}
							// The cursor moves only on a non-empty page, so an empty page keeps
							// the previous one.
							if (!backBeans.isEmpty()) {
								Utils.saveString(
										main,
										Utils.getString(main, "userid", "")
												+ "myrenzhenglist_last",
										backBeans.get(backBeans.size() - 1).id);
							}

							// arg1 carries the flag, which is how handler knows to replace the
							// rows (0) or append to them (1).
							if (flag == 0) {
								handler.obtainMessage(0, flag, 0, backBeans).sendToTarget();
								return;
							} else {
								handler.obtainMessage(3, flag, 0, backBeans).sendToTarget();
								return ;
							}
						}

					} else {
						// Any status other than "1" is reported through code 1, the network-error
						// toast.
						handler.sendEmptyMessage(1);
						return;
					}

				} catch
				(JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
					return;
				}
			}

		}.start();
	}
}
