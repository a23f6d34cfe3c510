/*
 * Shows a paged list of messages from strangers for the mid passed in the intent, and opens
 * ConversationActivity for a tapped row. getData fetches one page of ten on a worker thread while
 * a blocking progress dialog is up. It then posts back through mHandler to the main thread, which
 * appends the rows to ml and refreshes the adapter. Each click on the footer view requests the
 * next page.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.MsgListItem;
import com.elrinex.adapter.MsglistAdapter;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrengerMsgListActivity extends Activity implements
		Handler.Callback {
	private Context mContext;
	private ListView lv;
	private Handler mHandler;
	public ProgressDialog Loaddialog;
	private ImageButton btn_back;
	/**
	 * Next page number to request; it rises on every request, failed ones included, so after three
	 * calls the next one asks for page 3.
	 */
	int page = 0;
	String mid;
	/**
	 * Rows shown by ad; changed only on the main thread, so list positions match its order.
	 */
	ArrayList<MsgListItem> ml = new ArrayList<MsgListItem>();
	private View BottomView = null;
	MsglistAdapter ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strenger_msg_list);
		lv = (ListView) findViewById(R.id.msglist);
		mContext = this;
		mHandler = new Handler(this);
		Loaddialog = new ProgressDialog(mContext);
		Loaddialog.setMessage("加载中...");
		// The user can't dismiss the dialog, so every result path in getData must dismiss it.
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		BottomView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		lv.addFooterView(BottomView);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mid = getIntent().getStringExtra("mid");
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				Intent i = new Intent(mContext, ConversationActivity.class);
				// position indexes ml directly, which holds because the list has no header view.
				i.putExtra("yourid", ml.get(position).getId());
				i.putExtra("isuser", "1");
				i.putExtra("name", ml.get(position).getLogin());
				i.putExtra("pic", ml.get(position).getPic());
				startActivity(i);
			}
		});
		getData();
		// 点击底部加载下一页
		BottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}

	private void getData() {
		// The dialog is shown on the calling thread before the worker starts, so getData must be
		// called on the main thread.
		Loaddialog.show();
		new Thread() {
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "stranger.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				// Post-increment: the first request sends page=0 and leaves page at 1.
				url += "&page=" + (page++);
				url += "&size=" + "10";
				url += "&mid=" + mid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign="
						+ (MD5Calculator.calculateMD5("zhaoshengapp" + device))
								.substring(8, 24);
				JSONObject jb;
				JSONArray ja;
				jb = Utils.getJson(url);
				try {
					if (jb != null && jb.getString("status").equals("1")) {
						Log.d("strenger msg", jb.toString());
						ja = jb.getJSONArray("msg");
						// ml is the shown adapter's list: the page joins it on the UI thread
						final ArrayList<MsgListItem> nl = new ArrayList<MsgListItem>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = (JSONObject) ja.get(i);
							MsgListItem m = new MsgListItem();
							m.setNewnum(j.getString("new"));
							m.setId(j.getString("id"));
							m.setMbody(j.getString("mbody"));
							m.setType(j.getString("type"));
							m.setAttach(j.getString("attach"));
							m.setCount(j.getString("count"));
							m.setLogin(j.getString("login"));
							m.setPic(j.getString("pic"));
							m.setTime(j.getString("time"));
							m.setSmall(j.getString("small"));
							nl.add(m);
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								ml.addAll(nl);
								// The adapter is made on the first successful page only; later
								// pages reuse it over the same ml.
								if (ad == null) {
									ad = new MsglistAdapter(mContext, ml);
									lv.setAdapter(ad);
								}
								BottomView.setVisibility(View.VISIBLE);
								ad.notifyDataSetChanged();
								Loaddialog.dismiss();
							}
						});
					} else {
						// A null reply or a status other than "1" hides the footer, so no further
						// page can be asked for from it, and shows "没有数据".
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Log.d("strenger msg", "jb is null");
								BottomView.setVisibility(View.GONE);
								Loaddialog.dismiss();
								Toast.makeText(mContext, "没有数据",
										Toast.LENGTH_SHORT).show();
							}
						});

					}
				} catch (JSONException e) {
					// A missing key in any row drops the whole page, since rows are collected in
					// nl before any of them reach ml.
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Loaddialog.dismiss();
							BottomView.setVisibility(View.GONE);
							Toast.makeText(mContext, "没有数据",
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			}
		}.start();
	}

	/**
	 * Returning false lets every message fall through to Handler's default handling; this class
	 * only uses post on mHandler.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
