/*
 * Lets a user type one message and post it as a bulk send to the group picked by the "isuser"
 * extra, with "yourid" as that group's id. onCreate reads both extras and the stored user id,
 * titles the screen from isuser and wires the back and send buttons. onClick rejects blank text,
 * shows a progress dialog and starts a plain thread that runs Send. Send posts a form to the
 * stored base url plus post.php. Each outcome is posted back through mHandler to dismiss the
 * dialog and toast, and only a JSON status of "1" closes the screen.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 群发: sends one text message to every user of a province (isuser "2"), a city (isuser "3")
 * or all users (isuser "4"), yourid being that province/city id, through post.php.
 */
public class PCSendMSGActivity extends Activity implements View.OnClickListener{
	private Context mContext;
	private ImageButton btn_back;
	private Button btn_send;
	private EditText et;
	private TextView tv_title;
	/**
	 * Target kind from the intent: "2" and "3" pick the province and city titles, and any other
	 * value gets the all-users title. It is sent unchanged as the isuser field.
	 */
	private String isuser;
	private String yourid;
	private String uid;
	public ProgressDialog Loaddialog;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pc_sendmsg);
		mContext = this;
		// Created on the main thread in onCreate, so runnables posted from the Send thread run
		// where the dialog and toasts may be touched.
		mHandler = new Handler();
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("发送中...");
		// Not cancelable and not closed by outside taps, so only the runnables posted by Send
		// dismiss it, and the send button stays covered until the request ends.
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		isuser = getIntent().getStringExtra("isuser");
		yourid = getIntent().getStringExtra("yourid");
		uid = Utils.getString(mContext, "userid", "");

		tv_title = (TextView) findViewById(R.id.pc_pcseng_msg_title);
		if (isuser.equals("2")) {
			tv_title.setText("发送给全省用户");
		} else if (isuser.equals("3")) {
			tv_title.setText("发送给全市用户");
		} else {
			tv_title.setText("发送给全部用户");
		}
		btn_back = (ImageButton) findViewById(R.id.pc_pcseng_msg_btn_back);
		btn_back.setOnClickListener(this);
		btn_send = (Button) findViewById(R.id.pc_pcseng_msg_submit);
		btn_send.setOnClickListener(this);
		et = (EditText) findViewById(R.id.pc_pcseng_msg_edit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pc_pcseng_msg_btn_back:
			finish();
			break;
		case R.id.pc_pcseng_msg_submit:
			// Text that is only whitespace counts as empty, but a message that passes is sent
			// untrimmed as mbody.
			if (et.getText().toString().trim().equals("")) {
				Toast.makeText(mContext, "请输入内容", Toast.LENGTH_SHORT).show();
				return;
			}
			Utils.hideKeyborad(this, mContext, et);
			Loaddialog.show();
			// Send does blocking network I/O, so it must run off the main thread.
			new Thread() {
				@Override
				public void run() {
					Send();
				}
			}.start();
			break;
		default:
			break;
		}
	}

	private void Send() {
		String url;
		String strResult;
		JSONObject jb;
		String code;
		try {
			url = Utils.getString(mContext, "baseurl", "") + "post.php";
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Characters 8 to 23 of the device UUID, 16 chars. The same slice of an MD5 over a
			// fixed prefix plus this value becomes the sign field, so both use one device value.
			String device = Utils.getUUID(mContext).substring(8, 24);
			params.add(new BasicNameValuePair("device", device));
			params.add(new BasicNameValuePair("school", Const.schoolid));
			params.add(new BasicNameValuePair("sign", MD5Calculator.calculateMD5("your-sign-salt" + device).substring(8, 24)));
			params.add(new BasicNameValuePair("attach", ""));
			params.add(new BasicNameValuePair("token", Utils.getString(mContext, "token", "")));
			params.add(new BasicNameValuePair("mbody", et.getText().toString()));
			params.add(new BasicNameValuePair("type", "-1"));
			params.add(new BasicNameValuePair("isuser", isuser));
			params.add(new BasicNameValuePair("id", yourid));
			params.add(new BasicNameValuePair("user", uid));
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			// A status other than 200, or a JSON status other than "1", falls through to the
			// failure toast below. Bad JSON or a missing status key throws into the catch, which
			// ends the same way.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(httpResponse.getEntity());
				Log.d("post", strResult);
				jb = new JSONObject(strResult);
				code = jb.getString("status");
				if (code.equals("1")) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Loaddialog.dismiss();
							Toast.makeText(mContext, "发送成功", Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					// Returning here skips the failure post below, so each send posts exactly one
					// result runnable.
					return;
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Loaddialog.dismiss();
					Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Loaddialog.dismiss();
					Toast.makeText(mContext, "发送失败", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
