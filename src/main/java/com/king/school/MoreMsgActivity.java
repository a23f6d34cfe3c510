/*
 * Shows earlier messages of one conversation and pages further back each time the list header is
 * tapped. The intent supplies the starting message id, isuser and the other party's id. Each
 * getData call shows a non-cancelable dialog, then a background thread requests 10 messages from
 * message.php with isold=1. It sends as last either the intent value or the mid of the first item
 * already listed. Parsed messages are prepended to ml on the UI thread, and the adapter is created
 * on the first completed load. Every path dismisses the dialog.
 */
package com.king.school;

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

import com.elrinex.adapter.MsglistAda;
import com.elrinex.bean.Msg;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreMsgActivity extends Activity{
	private Context mContext;
	private Handler mHandler;
	/**
	 * Static and public, so code outside this class can reach it; a new dialog replaces it on each
	 * onCreate.
	 */
	public static ProgressDialog Loaddialog;
	private ListView lv;
	private View BottomView = null;
	private MsglistAda ma;
	private ArrayList<Msg> ml=new ArrayList<Msg>();
	/**
	 * Starts as the intent's value and is replaced by the first listed mid once ml has items.
	 */
	String last="";
	private String isuser,yourid;
	private ImageButton btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_msg);
		this.mContext=this;
		this.mHandler = new Handler();
		Loaddialog = new ProgressDialog(mContext);
        Loaddialog.setMessage("请稍候...");
        Loaddialog.setCancelable(false);
        Loaddialog.setCanceledOnTouchOutside(false);
        Intent	intent=getIntent();
		last=intent.getStringExtra("last");
		isuser=intent.getStringExtra("isuser");
		yourid=intent.getStringExtra("yourid");
		btn_back =(ImageButton)this.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
           public void onClick(View arg0) {
              MoreMsgActivity.this.finish();
           }
        });
		lv=(ListView)findViewById(R.id.lv);
		BottomView = LayoutInflater.from(this).inflate(R.layout.header, null);
		// addHeaderView runs here, before getData ever calls setAdapter, which older Android
		// versions require.
		lv.addHeaderView(BottomView);
		// tapping the header loads older messages
		BottomView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				getData();
			}
		});
		getData();
	}
	private void getData() {
		Loaddialog.show();
		new Thread() {
			public void run() {
				String Device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext,"baseurl","")+"message.php";
				url += "?device=" + Device;
		        url += "&school=" + Const.schoolid;
		        // ml.get(0) is the front of the list, the item the next page must come before.
		        if(ml.size()>0)
		        {
		        	Msg m=ml.get(0);
			        last=m.getMid();
		        }
		        url += "&last=" + last;
		        url += "&size=" + "10";
		        url += "&isold=" + "1";
		        url += "&isuser=" + isuser;
		        url += "&id=" + yourid;
		        String user=Utils.getString(mContext,"userid","");
		        url += "&user=" + user;
		        url += "&token=" + Utils.getString(mContext,"token","");
		        url +="&sign="+MD5Calculator.calculateMD5("zhaoshengapp"+Device).substring(8, 24);
		        JSONObject jb = Utils.getJson(url);
		        // String concatenation logs "null" when the request returned nothing.
		        Log.d("schoollllll", jb+"");
		        // ml is the shown adapter's list: the older messages join it on the UI thread
		        final ArrayList<Msg> nl=new ArrayList<Msg>();
				try {
					if(jb!=null&&jb.getString("status").equals("1"))
					{
						JSONArray ja = jb.getJSONArray("list");
						for(int i=0;i<ja.length();i++)
						{
							Msg m=new Msg();
							JSONObject j=ja.getJSONObject(i);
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
					        // Inserting at index 0 reverses the server's order: a list of A, B, C
					        // ends up as C, B, A.
					        nl.add(0,m);
						}
					}
					// Posted whenever parsing finishes, including a null reply or a status other
					// than "1"; nl is then empty, and the dialog is still dismissed.
					mHandler.post(new Runnable(){			
						@Override
						public void run() {
							// Prepending keeps earlier pages below the new ones and makes the new
							// front item the next request's last.
							ml.addAll(0,nl);
							if(ma ==null)
				    		{
				    			ma = new MsglistAda(ml, mContext);
								lv.setAdapter(ma);
				    		}
							ma.notifyDataSetChanged();
				    		Loaddialog.dismiss();
						}});
				} catch (Exception e) {
					mHandler.post(new Runnable(){			
						@Override
						public void run() {
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_LONG).show();
				    		Loaddialog.dismiss();
						}});
				}
			};
		}.start();
	}
}
