/*
 * Shows another user's profile loaded from the server and lets the viewer either add that user as
 * a friend or open a chat with them. onCreate wires the views, shows a blocking progress dialog
 * and starts a background thread that requests userinfo.php. The reply is posted back to the main
 * thread through mHandler, which fills the text views and sets the shared fields ismyfrend,
 * loginname and picurl. The send button reads ismyfrend: "0" calls addf, which sends a friend.php
 * add request on another thread and sets the field to "1" on success. Any other value opens
 * ConversationActivity or finishes.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.myview.CircularImage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserinfoActivity2 extends Activity implements Handler.Callback{

	/**
	 * Shared by the load in onCreate and by addf, which shows it again and dismisses it on each
	 * result.
	 */
	public ProgressDialog Loaddialog;

	private ImageButton btn_back;
	private Button btn_send;
	private CircularImage head;
	private TextView tv_name;
	private TextView tv_id;
	private TextView tv_memo; 	
	private TextView tv_logintime; 
	private TextView tv_retime; 	 
	private TextView tv_fans;
	private TextView tv_frends; 
	private TextView tv_pro; 
	private TextView tv_city; 
	private TextView tv_school; 
	private TextView tv_type; 
	private String userid; 
	private String isuser;
	private String loginname = ""; 
	private String picurl = "";
	/**
	 * Stays "0" until the profile reply arrives, so a press before loading finishes takes the
	 * add-friend path.
	 */
	private String ismyfrend = "0";

	private Context mContext;
	private Handler mHandler;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		mContext = this;
		// Created on the main thread, so runnables posted from the worker threads run where views
		// may be touched; it is used only for post.
		mHandler = new Handler(this); 
		Intent i = getIntent(); 
		userid = i.getStringExtra("userid"); 
		isuser = i.getStringExtra("isuser"); 
		Loaddialog =  new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		// The dialog cannot be dismissed by the user, so it stays up until one of the result
		// branches dismisses it.
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		Loaddialog.show();
		btn_back = (ImageButton) findViewById(R.id.btn_back); 
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_send = (Button) findViewById(R.id.btn_sendmsg); 

		head = (CircularImage) findViewById(R.id.head); 
		tv_memo = (TextView) findViewById(R.id.memo);
		tv_name = (TextView) findViewById(R.id.name);
		tv_id = (TextView) findViewById(R.id.id);
		// The id comes from the intent and is shown at once, before the request returns.
		tv_id.setText(userid);
		tv_logintime = (TextView) findViewById(R.id.logintime); 
		tv_retime = (TextView) findViewById(R.id.registtime); 
		tv_fans = (TextView) findViewById(R.id.fans); 
		tv_frends = (TextView) findViewById(R.id.frends); 
		tv_pro = (TextView) findViewById(R.id.proname); 
		tv_city = (TextView) findViewById(R.id.cityname); 
		tv_school = (TextView) findViewById(R.id.school); 
		tv_type = (TextView) findViewById(R.id.type); 

		// Needs the "userid" extra to be present, or this throws; the button is hidden when the
		// profile is the viewer's own stored id.
		if(userid.equals(Utils.getString(mContext, "userid", ""))){
			btn_send.setVisibility(View.GONE); 
		} 
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ismyfrend.equals("0")){
					addf();		 
				} else {
					//如果isuser=1则是从对话页面跳转过来的，所以此时点击直接结束此ACTIVITY就好
					if(isuser != null && isuser.equals("1")){
						finish(); 
					} else { 
						//如果从其他页面跳转，属于正常的发消息，则跳到聊天界面
						Intent i = new Intent(mContext, ConversationActivity.class);  
						// Name and picture come from the profile reply and are still empty strings
						// if it has not arrived.
						i.putExtra("isuser", "1"); 
						i.putExtra("yourid", userid); 
						i.putExtra("name", loginname); 
						i.putExtra("pic", picurl); 
						startActivity(i);
					} 
				}
			}
		});

		new Thread(){
			@Override
			public void run() {
				// The stored UUID must have at least 24 characters; the 16 characters at indexes 8
				// to 23 are sent.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "") + "userinfo.php";
				url += "?device="+device;
				url += "&school="+Const.schoolid;
				url += "&id="+userid;
				url += "&user="+Utils.getString(mContext, "userid", "");
				url += "&token="+Utils.getString(mContext, "token", "");
				// The signature is the same 16-character slice of the MD5 of a fixed prefix plus
				// the device value, built identically in addf and the service.
				url += "&sign="+MD5Calculator.calculateMD5("zhaoshengapp"+device).substring(8, 24);
				final JSONObject jo = Utils.getJson(url);
				if(jo!=null){
					try { 
						// Only status "1" counts as success; a missing status key throws and lands
						// in the outer catch.
						if(jo.getString("status").equals("1")){
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									try { 
										tv_name.setText(jo.getString("name")); 
										loginname = jo.getString("name"); 
										tv_memo.setText(jo.getString("login"));
										tv_logintime.setText(jo.getString("lasttime"));
										tv_retime.setText(jo.getString("regtime"));
										tv_fans.setText(jo.getString("fans"));
										tv_frends.setText(jo.getString("friend"));
										tv_pro.setText(jo.getString("province"));
										tv_city.setText(jo.getString("city"));
										tv_school.setText(jo.getString("mschool"));
										// An admin value of "1" labels the user as a teacher, any
										// other value as a student.
										if(jo.getString("admin").equals("1")){
											tv_type.setText("老师");
										} else {
											tv_type.setText("学生"); 
										}  
										ismyfrend = jo.getString("isfriend");
										if(ismyfrend.equals("0")){
											btn_send.setText("添加好友");
										} else {
											btn_send.setText("发送消息");
										}
										// The image is loaded only for a non-empty URL, but picurl
										// is stored either way for the chat screen.
										if(!jo.getString("pic").equals("")){
											ImageLoader.getInstances().displayImage(jo.getString("pic"), head);
										}
										picurl = jo.getString("pic"); 
										Loaddialog.dismiss();
									} catch (JSONException e) {
										e.printStackTrace();
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												Loaddialog.dismiss();
												Toast.makeText(mContext, "返回数据格式不对", Toast.LENGTH_SHORT).show();
											}
										});
									}
								}
							});	 
						} else {
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									Loaddialog.dismiss();
									Toast.makeText(mContext, "网络异常", Toast.LENGTH_SHORT).show();
								}
							});		
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Loaddialog.dismiss();
								Toast.makeText(mContext, "返回数据格式不对", Toast.LENGTH_SHORT).show();
							}
						});		
					} 
				} else {
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Loaddialog.dismiss();
							Toast.makeText(mContext, "网络异常", Toast.LENGTH_SHORT).show();
						}
					});		
				}
			}
		}.start();
	}

	private void addf() {
		new Thread(){
			@Override
			public void run() {
				// The dialog was dismissed after the profile loaded, so it is shown again for this
				// request.
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						Loaddialog.show();
					}
				});
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "") + "friend.php";
				url += "?device="+device;
				url += "&act=" + "add";
				// The viewed user's id is sent as the list of users to add.
				url += "&flist=" + userid; 
				url += "&school=" + Const.schoolid;
				url += "&user="+Utils.getString(mContext, "userid", "");
				url += "&token="+Utils.getString(mContext, "token", "");
				url += "&sign="+MD5Calculator.calculateMD5("zhaoshengapp"+device).substring(8, 24);
				JSONObject json = Utils.getJson(url);
				try {
					if(json != null && json.getString("status").equals("1")){
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show(); 
								// From now on the same button opens the chat instead of adding
								// again.
								ismyfrend = "1";
								btn_send.setText("发送消息");
								Loaddialog.dismiss();
							}
						});		
					} else {
						// no response or rejected: report failure and release the dialog
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();		 
							Loaddialog.dismiss();
						}
					});		
				}
			}
		}.start();
	}

	@Override
	public boolean handleMessage(Message msg) { 
		// No messages are sent to this handler, so it declines all of them.
		return false;
	}

}
