/*
 * Shows a paged list of message items from the server's "stranger.php" endpoint. onCreate builds
 * the progress dialog and a footer view, then loads the first page. Each tap on the footer loads
 * the next page. Every load runs on its own thread, which builds a signed GET URL, parses the JSON
 * into a local list and posts the result to the UI thread through mHandler. A failed or empty
 * reply hides the footer, which ends further paging.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.MsgListItem;
import com.elrinex.adapter.StudentDialogueAdapter;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogueActivity extends Activity implements OnClickListener,Callback {
	private ImageButton mBack;
	private Handler mHandler;
	private ListView mListView;
	private StudentDialogueAdapter studentDialogueAdapter;
	/**
	 * Zero-based page index. It is read into the URL and then incremented, so the first request
	 * sends page=0 and the next sends page=1. It also advances when a request fails.
	 */
	private int page =0;
	private View BottomView = null;
	/**
	 * Holds every page loaded so far. It is only appended to inside runnables posted to the UI
	 * thread.
	 */
	ArrayList<MsgListItem> ml=new ArrayList<MsgListItem>();
	private Activity mContext;
	public ProgressDialog Loaddialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialogue);
		// Created on the main thread, so every runnable posted to it runs there. handleMessage
		// returns false and no messages are sent, so only post() is used.
		mHandler = new Handler(this);
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		mContext=this;
		if(BottomView==null)
		{
			
		BottomView=LayoutInflater.from(this).inflate(R.layout.footer, null);
		}
		mBack=(ImageButton) findViewById(R.id.dialogue_back);
		mBack.setOnClickListener(this);
		mListView=(ListView) findViewById(R.id.dialogue_consultation);
		// The footer is added before setAdapter is first called, and tapping it is the only way to
		// load further pages.
		mListView.addFooterView(BottomView);
	
		getData();
		BottomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getData();
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialogue_back:
			finish();
			break;

		default:
			break;
		}
	}
private void getData() {
	Loaddialog.show();
	new Thread(){public void run() {
		
		// The device value is characters 8 to 23 of the UUID, a 16-character slice. The same slice
		// feeds the sign below.
		String urldvc = Utils.getUUID(mContext).substring(8, 24);
        String strUrl=Utils.getString(mContext, "baseurl", "")+"stranger.php";
		strUrl +="?device="+urldvc;
		strUrl += "&school="+ Const.schoolid;
		strUrl = strUrl + "&page="+page++;
		strUrl = strUrl + "&size="+"10";
        strUrl=strUrl+"&user="+Utils.getString(mContext, "userid", "");
        strUrl=strUrl+"&token="+Utils.getString(mContext, "token", "");
        // The sign is characters 8 to 23 of the MD5 of a fixed prefix plus the device slice. It
        // depends only on the device, not on the page or the user.
        String sign= MD5Calculator.calculateMD5("zhaoshengapp"+urldvc).substring(8, 24);
        strUrl = strUrl + "&sign="+sign;
        
        // the token is left out of the log
        Log.d("youde", "youde --- url == "+strUrl.substring(0, strUrl.indexOf("&token=")));
        JSONObject jb = Utils.getJson(strUrl);
        try {
		// A null reply or any status other than "1" goes to the else branch. A reply with no
		// "status" key throws JSONException and is handled in the catch.
		if(jb != null && jb.getString("status").equals("1"))
		{              
            JSONArray ja = jb.getJSONArray("msg");
            // ml is the shown adapter's list: the page joins it on the UI thread
            final ArrayList<MsgListItem> nl = new ArrayList<MsgListItem>();
            for (int i = 0; i < ja.length(); i++) {
                    JSONObject j = (JSONObject) ja.get(i);
                    MsgListItem m = new MsgListItem();
                    // getString throws if a key is missing, so every listed field is required for
                    // each item.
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
					BottomView.setVisibility(View.VISIBLE);
					// A new adapter over the whole of ml is built and set for every page instead
					// of reusing the previous one.
					studentDialogueAdapter = new StudentDialogueAdapter(ml,DialogueActivity.this);
					mListView.setAdapter(studentDialogueAdapter);
	                studentDialogueAdapter.notifyDataSetChanged();
					Loaddialog.dismiss();
				    }
            });
		}else{
			mHandler.post(new Runnable() {
					
			@Override
				public void run() {
					Log.d("strenger msg", "jb is null");
					// Hiding the footer removes the only trigger for getData, so paging stops
					// after a failed or empty load.
					BottomView.setVisibility(View.GONE);
					Loaddialog.dismiss();
					Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
					    }
				});
			
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					Loaddialog.dismiss();
					BottomView.setVisibility(View.GONE);
					Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
					    }
			        });
		}
    }}.start();	
  		
	}
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
