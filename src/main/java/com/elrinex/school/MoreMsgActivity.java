/*
 * Shows a conversation's older messages and pages further back each time the list header is
 * tapped. getData fetches ten messages per request on a background thread, using the oldest shown
 * message's id as the cursor. The UI thread then prepends the parsed batch to the adapter's list.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.MsglistAda;
import com.elrinex.bean.Msg;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreMsgActivity extends Activity {
	private ListView lv;
	private Context mContext;
	private Handler mHandler;
	private View BottomView = null;
	/**
	 * Static, shown at the start of every fetch and dismissed on both paths back to the UI thread.
	 */
	public static ProgressDialog Loaddialog;
	private ImageButton btn_back;
	private MsglistAda ma;
	private ArrayList<Msg> ml = new ArrayList<Msg>();
	String last = "";
	private String isuser, yourid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_msg);
		this.mContext = this;
		mHandler = new Handler();
		Loaddialog = new ProgressDialog(mContext);
		Loaddialog.setMessage("请稍候...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		Intent intent = getIntent();
		// Cursor for the first request only; once the list has entries, getData uses the oldest
		// entry's id instead.
		last = intent.getStringExtra("last");
		isuser = intent.getStringExtra("isuser");
		yourid = intent.getStringExtra("yourid");
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv = (ListView) findViewById(R.id.lv);
		// 点击列表头部加载更早的消息
		BottomView = LayoutInflater.from(this).inflate(R.layout.header, null);
		lv.addHeaderView(BottomView);
		BottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});
		getData();
	}

	private void getData() {
		Loaddialog.show();
		new Thread() {
			public void run() {
				// Characters 8 to 23 of the UUID, so getUUID must return at least 24 characters.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "message.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				// Index 0 holds the oldest message, because every batch is added at the front.
				if (ml != null && ml.size() > 0)
					last = ml.get(0).getMid();
				url += "&last=" + last;
				url += "&size=" + "10";
				url += "&isold=" + "1";
				url += "&isuser=" + isuser;
				url += "&id=" + yourid;
				final String uid = Utils.getString(mContext, "userid", "");
				url += "&user=" + uid;
				url += "&token=" + Utils.getString(mContext, "token", "");
				// Characters 8 to 23 of the MD5 result for the fixed prefix joined to the device
				// value, so the sign depends only on the device.
				url += "&sign="
						+ MD5Calculator.calculateMD5(
								"YOUR_SIGN_SALT" + device).substring(8, 24);
				// token 和 sign 不写入日志
				System.out.println("url == " + url.substring(0, url.indexOf("&token=")));
				JSONObject mainJson = Utils.getJson(url);
				Log.d("schoollllll", mainJson+"");
				// ml is the shown adapter's list: the older messages join it on the UI thread
				final ArrayList<Msg> nl = new ArrayList<Msg>();
				try {
					if (mainJson != null) {
						// A null response or a status other than "1" leaves the batch empty, but
						// the adapter is still set up and the dialog dismissed.
						if (mainJson.getString("status").equals("1")) {
							JSONArray ja = mainJson.getJSONArray("list");
							for (int i = 0; i < ja.length(); i++) {
								Msg m=new Msg();
								JSONObject j = ja.getJSONObject(i);
								m.setMid(j.getString("mid"));
								m.setUid(j.getString("uid"));
								m.setMbody(j.getString("mbody"));
								m.setAttach(j.getString("attach"));
								m.setSmall(j.getString("small"));
								m.setType(j.getString("type"));
								m.setTime(j.getString("time"));
								m.setLogin(j.getString("login"));
								m.setMemo(j.getString("memo"));
								m.setPic(j.getString("pic"));
								m.setIsuser(isuser);
								m.setYourid(yourid);
								// Inserting at 0 reverses the server's order, so [a, b, c] becomes
								// [c, b, a]. The whole batch then goes above the messages already
								// shown.
								nl.add(0, m);
							}
						}
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							ml.addAll(0, nl);
							// Built once, on the first result, around the shown list itself; later
							// batches only need notifyDataSetChanged.
							if (ma == null) {
								ma = new MsglistAda(ml, mContext);
								lv.setAdapter(ma);
							}
							ma.notifyDataSetChanged();
							Loaddialog.dismiss();
						}
					});
				} catch (Exception e) {
					// Any parse error, such as a missing key, drops the whole batch, including
					// items read before it, and only shows a toast.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_LONG).show();
							Loaddialog.dismiss();
						}
					});
				}
			}
		}.start();
	}
}
