/*
 * Lists the cities of the province given by the "pid" extra and returns the one tapped. A worker
 * thread fetches city.php with a signed URL and leaves the JSON in jb and ja. Message 0 turns ja
 * into Prov rows on the main thread and message 1 reports a network error; both close the loading
 * dialog. A tap finishes the screen with result code 222 and the city's name and id in "cname" and
 * "cid".
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.ProAdapter;
import com.elrinex.bean.Prov;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListCityActivity extends Activity implements Handler.Callback {
	private String pid;
	private ArrayList<Prov> pl = new ArrayList<Prov>();
	private ListView listview;
	private Handler mHandler;
	private JSONObject jb;
	private Context context;
	private Activity act;
	/**
	 * Written by the worker and read by message 0 after it is sent; it stays null when the status
	 * is not "1".
	 */
	private JSONArray ja;
	private ProAdapter pa;
	private ImageButton mIBBack;
	public ProgressDialog Loaddialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_city);
		context = this;
		act = this;
		pid = getIntent().getStringExtra("pid");
		listview = (ListView) findViewById(R.id.prolist);
		mIBBack = (ImageButton) findViewById(R.id.btn_back);
		mIBBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHandler = new Handler(this);
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		// Not cancellable, so the screen stays blocked until handleMessage dismisses it on either
		// outcome.
		Loaddialog.show();

		new Thread() {
			@Override
			public void run() {
				String device = Utils.getUUID(context).substring(8, 24);
				String url = Utils.getString(context, "baseurl", "");
				url += "city.php";
				url += "?device=" + device;
				url += "&province=" + pid;
				url += "&school=" + Const.schoolid;
				String sign = MD5Calculator.calculateMD5("YOUR_SIGN_SALT" + device)
						.substring(8, 24);
				url += "&sign=" + sign;

				jb = Utils.getJson(url);
				// A null reply from Utils.getJson means the request failed.
				if (jb == null) {
					mHandler.sendEmptyMessage(1);
				} else {
					try {
						if (jb.getString("status").equals("1")) {
							ja = jb.getJSONArray("list");
						}
						// Sent for any status, so a status other than "1" shows an empty list
						// rather than an error.
						mHandler.sendEmptyMessage(0);
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(1);
					}
				}
			}
		}.start();

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent i = new Intent();
				// arg2 indexes pl directly, and pl is filled in the order of ja.
				i.putExtra("cname", pl.get(arg2).getName());
				i.putExtra("cid", pl.get(arg2).getId());
				setResult(222, i);
				ListCityActivity.this.finish();
			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Prov p;
			JSONObject j;
			try {
				// 状态不为1时没有列表
				if (ja != null) {
					for (int i = 0; i < ja.length(); i++) {
						p = new Prov();
						j = ja.getJSONObject(i);
						p.setId(j.getString("id"));
						p.setName(j.getString("name"));
						pl.add(p);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			pa = new ProAdapter(pl, getApplicationContext());
			listview.setAdapter(pa);
			pa.notifyDataSetChanged();
			Loaddialog.dismiss();

			break;
		case 1:

			// After a network error the list stays empty and no retry is offered on this screen.
			Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			Loaddialog.dismiss();
			break;

		default:
			break;
		}
		return true;
	}
}
