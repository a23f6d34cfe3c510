/*
 * Shows another user's profile loaded from the server and offers either adding them as a friend or
 * opening a chat. onCreate reads userid and isuser from the Intent, shows a blocking progress
 * dialog, binds the views and starts a thread that requests userinfo.php. The response is applied
 * on the main thread through mHandler, which also fills loginname, picurl and ismyfrend. The
 * single button then acts on ismyfrend: with "0", addf sends a friend request and sets it to "1"
 * on success. Otherwise it opens a conversation, or simply closes the screen when isuser is "1".
 * Every outcome of either request dismisses the dialog.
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

public class UserinfoActivity extends Activity implements Handler.Callback {

	private ImageButton btn_back;
	private Button btn_send;
	/**
	 * The dialog cannot be cancelled by the back key or an outside touch, so the screen stays
	 * blocked until one of the request paths calls dismiss.
	 */
	public ProgressDialog Loaddialog;
	private CircularImage head;

	private String userid;
	private String loginname = "";
	private String picurl = "";
	private TextView tv_name, tv_memo, tv_id, tv_logintime, tv_retime, tv_fans,
			tv_frends, tv_pro, tv_city, tv_school, tv_type;

	private Context mContext;
	private Handler mHandler;
	/**
	 * Taken from the Intent extra. When it is "1", the button for a friend closes this screen
	 * instead of starting a new ConversationActivity.
	 */
	private String isuser;
	/**
	 * Stays "0" until the profile response supplies isfriend, and addf sets it to "1" after a
	 * successful add.
	 */
	private String ismyfrend = "0";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		mContext = this;
		// Handler(this) binds to the main looper with this class as its callback. Only post is
		// used here, so posted runnables never reach handleMessage.
		mHandler = new Handler(this);
		Intent i = getIntent();
		// The userid extra must be present, because it is used unchecked by equals below and in
		// both request URLs.
		userid = i.getStringExtra("userid");
		isuser = i.getStringExtra("isuser");
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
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
		tv_id.setText(userid);
		tv_logintime = (TextView) findViewById(R.id.logintime);
		tv_retime = (TextView) findViewById(R.id.registtime);
		tv_fans = (TextView) findViewById(R.id.fans);
		tv_frends = (TextView) findViewById(R.id.frends);
		tv_pro = (TextView) findViewById(R.id.proname);
		tv_city = (TextView) findViewById(R.id.cityname);
		tv_school = (TextView) findViewById(R.id.school);
		tv_type = (TextView) findViewById(R.id.type);
		
		// When the profile is the signed-in user's own, the stored userid matches and the button
		// is hidden.
		if (userid.equals(Utils.getString(mContext, "userid", ""))) {
			btn_send.setVisibility(View.GONE);

		}
		btn_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button label was set from the same ismyfrend value, so "添加好友" (add friend)
				// leads to addf and "发送消息" (send message) leads to the chat branch.
				if (ismyfrend.equals("0")) {
					addf();
				}else{
					if(isuser!=null&&isuser.equals("1")){
						finish();
					}else{
					Intent i = new Intent(mContext, ConversationActivity.class);
					i.putExtra("isuser", "1");
					i.putExtra("yourid", userid);
					i.putExtra("name", loginname);
					i.putExtra("pic", picurl);
					startActivity(i);
					}
				}

			}
		});
		new Thread() {
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "userinfo.php";
				url = url + "?device=" + device;
				url = url + "&school=" + Const.schoolid;
				// id is the profile being viewed, while user and token identify the signed-in
				// account making the request.
				url = url + "&id=" + userid;
				url = url + "&user=" + Utils.getString(mContext, "userid", "");
				url = url + "&token=" + Utils.getString(mContext, "token", "");
				url = url
						+ "&sign="
						+ MD5Calculator.calculateMD5("<SIGN_SALT>" + device)
								.substring(8, 24);
				JSONObject jo = Utils.getJson(url);

				// There are four outcomes: a null response, a status other than "1", a parse
				// failure, or success. Only status "1" fills the views, and every branch dismisses
				// the dialog.
				if (jo != null) {
					try {
						if (jo.getString("status").equals("1")) {
							mHandler.post(new Runnable() {
								public void run() {
									try {
										// Keys are read in order, so a missing key throws partway
										// and leaves the earlier views filled; the catch then
										// dismisses the dialog and shows a toast.
										tv_name.setText(jo.getString("name"));
										loginname=jo.getString("name");
										tv_memo.setText(jo.getString("login"));
										tv_logintime.setText(jo
												.getString("lasttime"));
										tv_retime.setText(jo
												.getString("regtime"));
										tv_fans.setText(jo.getString("fans"));
										tv_frends.setText(jo.getString("friend"));
										tv_pro.setText(jo.getString("province"));
										tv_city.setText(jo.getString("city"));
										tv_school.setText(jo
												.getString("mschool"));
										// An admin value of "1" shows the teacher label; any other
										// value shows student.
										if (jo.getString("admin").equals("1")) {
											tv_type.setText("老师");
										} else {
											tv_type.setText("学生");
										}
										ismyfrend = jo.getString("isfriend");
										if (ismyfrend.equals("0")) {
											btn_send.setText("添加好友");
										} else {
											btn_send.setText("发送消息");
										}
										// An empty pic skips ImageLoader, so head keeps its layout
										// image. picurl is still stored either way and later
										// passed as the chat extra.
										if(!jo.getString("pic").equals("")){
										ImageLoader.getInstances().displayImage(
												jo.getString("pic"), head);
										}
										picurl=jo.getString("pic");
										Loaddialog.dismiss();
									} catch (JSONException e) {
										e.printStackTrace();
										// This code already runs on the main thread, so the post
										// only queues the dismiss and toast behind the current
										// runnable.
										mHandler.post(new Runnable() {
											public void run() {
												Loaddialog.dismiss();
												Toast.makeText(mContext,
														"返回数据格式不对",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
										
									}
								}
							});
						} else {
							mHandler.post(new Runnable() {
								public void run() {
									Loaddialog.dismiss();
									Toast.makeText(mContext, "网络异常",
											Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							public void run() {
								Loaddialog.dismiss();
								Toast.makeText(mContext,
										"返回数据格式不对",
										Toast.LENGTH_SHORT)
										.show();
							}
						});
						
					}
				} else {
					mHandler.post(new Runnable() {
						public void run() {
							Loaddialog.dismiss();
							Toast.makeText(mContext, "网络异常",
									Toast.LENGTH_SHORT)
									.show();
						}
					});
					
				}
			}

		}.start();

	}

	private void addf() {
		new Thread() {
			public void run() {

				// The dialog is shown through mHandler because this code runs on the worker
				// thread.
				mHandler.post(new Runnable() {
					public void run() {
						Loaddialog.show();
					}
				});
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "friend.php";
				url = url + "?device=" + device;
				// act=add with flist set to the viewed userid asks friend.php to add that single
				// user.
				url = url + "&act=" + "add";
				url = url + "&flist=" + userid;
				url = url + "&school=" + Const.schoolid;
				url = url + "&user=" + Utils.getString(mContext, "userid", "");
				url = url + "&token=" + Utils.getString(mContext, "token", "");
				url = url
						+ "&sign="
						+ MD5Calculator.calculateMD5("<SIGN_SALT>" + device)
								.substring(8, 24);
				JSONObject json = Utils.getJson(url);
				try {
					if (json.getString("status").equals("1")) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "添加成功",
										Toast.LENGTH_SHORT).show();
								// Updating ismyfrend here makes the next tap open the conversation
								// instead of sending another add request.
								ismyfrend = "1";
								btn_send.setText("发送消息");
								Loaddialog.dismiss();
							}
						});

					} else {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT)
										.show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					// also covers a null response when the request failed
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT)
									.show();
							Loaddialog.dismiss();
						}
					});
				}
			}

		}.start();

	}

	/**
	 * Returning false leaves any message to the Handler's own handling; nothing in this class
	 * sends messages.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		return false;
	}

}
