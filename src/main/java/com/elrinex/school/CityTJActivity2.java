/*
 * Shows per-city statistics for the province in the "pid" extra, using a SwipeListView whose rows
 * slide left. onCreate first sets the swipe behaviour through reload, which uses the screen width.
 * A worker thread then fetches statscity.php and parses the entries into ProvTJ objects. It posts
 * back to the UI thread to bind a CityTJAdapter2 built with flag and to dismiss the progress
 * dialog.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.CityTJAdapter2;
import com.elrinex.bean.ProvTJ;
import com.elrinex.myview.swipelistview.SwipeListView;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityTJActivity2 extends Activity implements Handler.Callback{

	private TextView tv_title;
	/**
	 * Held as an Activity and passed to CityTJAdapter2 along with the list.
	 */
	private Activity mContext;
	private Handler mHandler;
	private ArrayList<ProvTJ> ptlist;
	private SwipeListView lv;
	private String pid;
	/**
	 * 1 when sotype is "1" (teachers), otherwise 0; CityTJAdapter2 receives it alongside ptlist.
	 */
	private int flag;
	private String sotype;
	public ProgressDialog Loaddialog;
	private ImageButton btn_back;
	
	private int deviceWidth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pid = getIntent().getStringExtra("pid");
		sotype = getIntent().getStringExtra("sotype");
		setContentView(R.layout.activity_city_tj2);
		tv_title = (TextView)findViewById(R.id.title);
		// The sotype extra is required; "1" selects the teacher title and flag 1, any other value
		// the user title and flag 0.
		if(sotype.equals("1")){
			tv_title.setText("老师城市统计");
			flag = 1;
		}else{
			tv_title.setText("用户城市统计");
			flag = 0;
		}
		mContext = this;
		mHandler = new Handler(this);
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		lv = (SwipeListView)findViewById(R.id.lv);
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		Loaddialog.show();
		
		// The width must be known before reload, which computes the swipe offset from it.
		deviceWidth = getDeviceWidth();
		reload();
		
		new Thread() {
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")+ "statscity.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&province=" + pid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign="+ MD5Calculator.calculateMD5("SIGN_KEY_PLACEHOLDER" + device).substring(8,24);
				try {
					JSONObject jo = Utils.getJson(url);
					// A null response, a status other than "1", or any parsing exception all
					// dismiss the dialog and show the same "no data" toast.
					if (jo != null) {
						if (jo.getString("status").equals("1")) {
							JSONArray ja = jo.getJSONArray("list");
							ptlist = new ArrayList<ProvTJ>();
							for (int i = 0; i < ja.length(); i++) {
								ProvTJ p = new ProvTJ();
								JSONObject j = ja.getJSONObject(i);
								// Each entry must have id, name, admin, user and talk; a missing
								// key throws, drops the whole list and goes to the catch.
								p.setId(j.getString("id"));
								p.setName(j.getString("name"));
								p.setAdmin(j.getString("admin"));
								p.setUser(j.getString("user"));
								p.setTalk(j.getString("talk"));
								ptlist.add(p);
							}
							// The adapter is built and the dialog dismissed only inside the posted
							// Runnable, because views belong to the UI thread.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									CityTJAdapter2 pa = new CityTJAdapter2(ptlist, mContext,flag);
									lv.setAdapter(pa);
									Loaddialog.dismiss();
								}
							});
						} else {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Loaddialog.dismiss();
		                            Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Loaddialog.dismiss();
	                            Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Loaddialog.dismiss();
                            Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();

	}

	/**
	 * Returns the display width in pixels, read from the resources' DisplayMetrics.
	 */
	private int getDeviceWidth(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels;
    }
	
	private void reload() {
	    lv.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
	    lv.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
	    // Four fifths of the screen width, e.g. 1080 px gives 864 px; the multiplication happens
	    // first, so integer division does not turn 4/5 into zero.
	    lv.setOffsetLeft(deviceWidth*4/5); // left side offset
	    // Zero makes swipes open and close with no animation.
	    lv.setAnimationTime(0); // Animation time
	    lv.setSwipeOpenOnLongPress(false);
	}
	@Override
	public boolean handleMessage(Message arg0) {
		// Returning false leaves every message unhandled; the Handler is only used to post
		// Runnables.
		return false;
	}

}
