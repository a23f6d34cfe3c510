/*
 * Edits the user's special-skill text and submits it to the server. onCreate fills the edit box
 * from the value cached under the user id plus "userspe_skill". The submit button starts
 * getDataProgress, which checks and sends the text on a worker thread, caches the value the server
 * echoes back and signals the outcome to handler. On success handler shows a toast and closes the
 * screen.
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

public class BestLoveActivity extends Activity implements View.OnClickListener{
	private ImageButton mBackIB ;
	private Button submitBn;
	private EditText et;

	/**
	 * Kept so the anonymous inner classes can reach the activity as a Context.
	 */
	private BestLoveActivity main;
	String uid ;
	private String spe_skill;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Has to run before setContentView, which follows below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_best_love);
		main = this;
		uid = Utils.getString(main, "userid", "");
		// The cache key includes the user id, so each account sees its own saved text.
		spe_skill = Utils.getString(main, uid+"userspe_skill", "");
		mBackIB = (ImageButton) findViewById(R.id.best_love_btn_back);
		mBackIB.setOnClickListener(this);
		submitBn = (Button) findViewById(R.id.submit_bestlove);
		submitBn.setOnClickListener(this);
		et = (EditText) findViewById(R.id.bestlove_edit);
		et.setText(spe_skill);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.best_love_btn_back:
			super.onBackPressed();
			break;
		case R.id.submit_bestlove:
			getDataProgress();
		default:
			break;
		}
	}
	
	public void getDataProgress(){
		new Thread(){
			@Override
			public void run() {
				String etStr = et.getText().toString();
				// Blank or whitespace-only input is rejected before any request; the toast is
				// posted to the UI thread because this code runs on the worker.
				if(etStr == null || etStr.trim().length() == 0){
					// Toasts must be shown on the UI thread
					main.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(main, "描述信息不能为空", Toast.LENGTH_SHORT).show();
						}
					});
					return ;
				}
				String key = "SIGN_KEY_PLACEHOLDER";
				String device = Utils.getUUID(main).substring(8, 24);
				String url = Utils.getString(main, "baseurl", "");
				url += "information_modify2.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(main, "userid", "");
				url += "&token=" + Utils.getString(main, "token", "");
				url += "&sign=" + MD5Calculator.calculateMD5(key + device).substring(8, 24);
				url += "&act=special";
				// The text is encoded so spaces and non-ASCII characters survive in the query
				// string.
				url += "&special=" + Utils.encodeParam(etStr);
				JSONObject jo = Utils.getJson(url);
				// A missing response and a status other than "1" both send message 1; a JSON parse
				// error is only printed and sends nothing, so the screen stays open with no toast.
				if (jo == null) {
					handler.sendEmptyMessage(1);
				} else {
					System.out.println("jo === "+jo);
					try {
						if (jo.getString("status").equals("1")) {
							// Stores the server's returned value, not the typed text, under the
							// key onCreate reads, so reopening shows what the server accepted.
							Utils.saveString(main,uid+"userspe_skill", jo.getString("backspecial"));
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Created along with the activity on the main thread, so handleMessage runs there: what 0
	 * means success and closes the activity, what 1 means failure and leaves it open for another
	 * try.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(main, "提交成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1:
				Toast.makeText(main, "提交失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
