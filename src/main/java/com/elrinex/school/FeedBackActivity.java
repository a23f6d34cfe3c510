/*
 * Sends the user's typed text as feedback and closes the screen on success. onClick checks the
 * text and hands it to getDataProgress, which posts a UTF-8 form on a worker thread. It then
 * reports to handler: 0 for an HTTP 200 reply whose status is "1", 1 for anything else. handler,
 * on the main thread, dismisses the dialog, shows a toast and finishes only on 0.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * 意见反馈: sends the typed text as a new feedback (feedback.php), then closes.
 */
public class FeedBackActivity extends Activity implements View.OnClickListener{
	private ImageButton mBackIB;
	private Button submitBn;
	private EditText et;
	private FeedBackActivity main;
	public ProgressDialog Loaddialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		main = this;
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		mBackIB = (ImageButton) findViewById(R.id.feedback_btn_back);
		mBackIB.setOnClickListener(this);
		submitBn = (Button) findViewById(R.id.submit_feedback);
		submitBn.setOnClickListener(this);
		et = (EditText) findViewById(R.id.feedback_edit);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.feedback_btn_back:
			// Runs the Activity's normal back handling, the same as the system back key.
			super.onBackPressed();
			break;
		case R.id.submit_feedback:
			String etStr = et.getText().toString();
			// Only empty or blank-only input is rejected; the text itself is sent untrimmed.
			if (etStr.trim().length() == 0) {
				Toast.makeText(main, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			Utils.hideKeyborad(main, main, et);
			getDataProgress(etStr);
			break;
		default:
			break;
		}
	}

	public void getDataProgress(final String content){
		Loaddialog.show();
		new Thread(){
			@Override
			public void run() {
				try {
					String url = Utils.getString(main, "baseurl", "") + "feedback.php";
					HttpPost httpRequest = new HttpPost(url);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String device = Utils.getUUID(main).substring(8, 24);
					params.add(new BasicNameValuePair("device", device));
					params.add(new BasicNameValuePair("school", Const.schoolid));
					// sign is characters 8 to 23 of the MD5 result of a fixed prefix plus the
					// device value above.
					params.add(new BasicNameValuePair("sign", MD5Calculator.calculateMD5("YOUR_SIGN_SALT" + device).substring(8, 24)));
					params.add(new BasicNameValuePair("user", Utils.getString(main, "userid", "")));
					params.add(new BasicNameValuePair("token", Utils.getString(main, "token", "")));
					params.add(new BasicNameValuePair("content", content));
					// The form is encoded as UTF-8, so Chinese text in content goes through as
					// typed.
					httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
					// A status code other than 200, or a status field other than "1", falls
					// through to message 1.
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject jo = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
						if (jo.getString("status").equals("1")) {
							// The return stops the failure message below from also being sent.
							handler.sendEmptyMessage(0);
							return;
						}
					}
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					// Catches failures from the request, the JSON parse and the UUID slicing
					// alike, so the dialog is always dismissed.
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Loaddialog.dismiss();
				Toast.makeText(main, "提交成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1:
				Loaddialog.dismiss();
				Toast.makeText(main, "提交失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
