/*
 * Lets the user view and change one social-account text saved per user. onCreate fills the edit
 * box from preferences under the user id plus "usersocial". The submit button runs
 * getDataProgress, which checks and sends the text on a worker thread and reports through handler.
 * In handler, case 0 shows a toast and closes the screen, while case 1 only shows a toast.
 */
package com.elrinex.school;

import android.app.Activity;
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

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 个人中心的社交账号列表
 *
 */
public class SocialLactActivity extends Activity implements View.OnClickListener{

	private Button submitBn;
	private ImageButton mBackIB;
	private EditText edittext;
	private String social;
	/**
	 * This activity itself, used as the Context for preferences and toasts, including from the
	 * worker thread.
	 */
	private SocialLactActivity main;
	String uid;
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
            	Toast.makeText(main, "提交成功", Toast.LENGTH_SHORT).show();
            	finish();
            	break;
            case 1:
            	Toast.makeText(main, "提交失败，请检查网络", Toast.LENGTH_SHORT).show();
            	break;
            }
        }
    };	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_lact);
		main = this;
		uid = Utils.getString(main, "userid", "");
		// The key is per user: for uid "12" it reads "12usersocial".
		social = Utils.getString(main, uid + "usersocial", "");
		mBackIB = (ImageButton) findViewById(R.id.social_lact_btn_back);
		mBackIB.setOnClickListener(SocialLactActivity.this);
		submitBn = (Button) findViewById(R.id.submit_social_lact);
		submitBn.setOnClickListener(this);
		edittext = (EditText) findViewById(R.id.social_lact_edit);
		edittext.setText(social);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.social_lact_btn_back:		//返回
			super.onBackPressed();
			break;
		case R.id.submit_social_lact:
			getDataProgress();
			break;

		default:
			break;
		}
	}
	
	public void getDataProgress(){
		new Thread() {
			public void run() {
				String etStr = edittext.getText().toString();
				// Text made only of spaces counts as empty; nothing is sent and the user only sees
				// a toast.
				if(etStr==null||etStr.trim().length()==0){
					// Toast须在主线程显示
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(main, "描述信息不能为空", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				String device = Utils.getUUID(main).substring(8, 24);
				String url = Utils.getString(main, "baseurl", "")
						+ "information_modify2.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(main, "userid", "");
				url += "&token=" + Utils.getString(main, "token", "");
				url += "&sign="
						+ (MD5Calculator.calculateMD5("zhaoshengapp" + device))
								.substring(8, 24);
				url += "&act=social";
				// The entered text is URL-encoded before it joins the query.
				url += "&social=" + Utils.encodeParam(etStr);
				JSONObject jo = Utils.getJson(url);
				if (jo == null) {
					handler.sendEmptyMessage(1);
				}else{
					// 日志中不输出token
					System.out.println("jo === "+jo+"    url == "+url.replaceAll("token=[^&]*", "token=***"));
					try {
						if (jo.getString("status").equals("1")) {
							// What gets saved is the backsocial value from the reply, not the
							// typed text, so the next visit shows the server's version.
							Utils.saveString(main, uid+"usersocial", jo.getString("backsocial"));
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						// A reply without a status or backsocial key only prints the error; no
						// message reaches handler, so no toast appears and the screen stays open.
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
}
