/*
 * Shows a list of entries fetched from the server and returns the one the user taps to the calling
 * screen. onCreate shows a progress dialog that the user cannot dismiss, then starts a background
 * thread that builds a signed request from the stored base URL, the device id and the school id,
 * and keeps the reply in jb and ja. The thread reports back through mHandler: message 0 means a
 * reply arrived, and 1 means there was no reply or its status could not be read. handleMessage
 * then runs on the main thread, fills pl, attaches a ProAdapter and dismisses the dialog.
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
import android.widget.ImageView;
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

public class ListProvActivity extends Activity implements Handler.Callback {

	/**
	 * Filled only in handleMessage, in reply order, so a row position from the click listener
	 * indexes the same entry.
	 */
	private ArrayList<Prov> pl = new ArrayList<Prov>();
	private Context context;
	private Activity act;
	private ListView listview;
	private JSONObject jb;
	private JSONArray ja;
	private ImageView iv_back;
	public ProgressDialog Loaddialog;
	private ProAdapter pa;
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_prov);
		context = this;
		act = this;
		listview = (ListView) findViewById(R.id.prolist);
		// The handler is created on the main thread with this activity as its callback, so
		// messages from the worker thread reach handleMessage on the UI thread.
		mHandler = new Handler(this);
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		// With both cancel paths off, the dialog closes only when handleMessage dismisses it.
		Loaddialog. setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		Loaddialog.show();
		iv_back = (ImageView) findViewById(R.id.btn_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
		}
		});
		new Thread(){
			@Override
			public void run() {
				// Keeps characters 8 to 23 of the UUID, a 16-character id, so the UUID must be at
				// least 24 characters long.
				String device  = Utils.getUUID(context).substring(8,24);
				String url = Utils.getString(context, "baseurl", "")+"province.php";
				url = url+"?device="+device;
				url = url+"&school="+Const.schoolid;
				// The signature is the middle 16 characters of the MD5 of a fixed prefix plus the
				// device id, so it changes with the device.
				url = url+"&sign="+MD5Calculator.calculateMD5("YOUR_SIGN_SALT"+device).substring(8,24);
				jb = Utils.getJson(url);
				if(jb==null){
					mHandler.sendEmptyMessage(1);
				}else{
					try {
						// A status other than "1" still sends message 0 and leaves ja null. A
						// missing status key throws and sends message 1.
						if(jb.getString("status").equals("1")){
							ja = jb.getJSONArray("list");
						}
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
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Intent i = new Intent();
				i.putExtra("pname", pl.get(position).getName());
				i.putExtra("pid", pl.get(position).getId());
				// The caller reads the name and id extras under result code 111.
				setResult(111, i);
				finish();
			}
		});

	}
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case 0:
			try {
				// ja stays null when the server reports a status other than "1"
				for(int i=0;ja!=null&&i<ja.length();i++){
					Prov p = new Prov();
					JSONObject j = ja.getJSONObject(i);
					p.setId(j.getString("id"));
					p.setName(j.getString("name"));
					pl.add(p);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The adapter is built even when pl is empty, so an empty reply shows an empty list
			// instead of an error.
			pa = new ProAdapter(pl, getApplicationContext());
			listview.setAdapter(pa);
			pa.notifyDataSetChanged();
			Loaddialog.dismiss();
			break;
		case 1:
			Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();
			Loaddialog.dismiss();
			break;
		}
		return true;
	}
}
