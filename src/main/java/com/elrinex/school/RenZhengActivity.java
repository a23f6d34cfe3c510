/*
 * Shows the user's certification level and lets them submit a certification code. The level is
 * read from per-user storage, and setLevel uses it to choose the prompt text, the hint views and
 * whether the code-list link is shown. Submitting runs a request on a new thread and posts every
 * UI change back through mHandler. A successful reply saves the new level and calls setLevel
 * again, so the screen updates in place. Teachers and admins (levels "2" and "3") can open
 * RenZhengListActivity from the link.
 */
package com.elrinex.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RenZhengActivity extends Activity implements View.OnClickListener {
	/**
	 * main holds this Activity so the anonymous thread and runnables can pass it as a Context.
	 */
	private RenZhengActivity main;
	private ImageButton mBack;
	private TextView title;
	private TextView mListCode;
	private TextView showTextView;
	private TextView showTextView1;
	private TextView showTextView2;
	private EditText mEt;
	/**
	 * Created on the UI thread when the Activity is constructed, so runnables posted from the
	 * worker thread run on the main thread.
	 */
	private Handler mHandler = new Handler();
	private Button bn;
	private String level;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ren_zheng);
		level = this.getIntent().getStringExtra("level_rz");
		this.main = this;
		mEt = (EditText) findViewById(R.id.renzheng_popNum);
		mBack = (ImageButton) findViewById(R.id.ren_zheng_btn_back);
		mBack.setOnClickListener(this);
		bn = (Button) findViewById(R.id.ren_zheng_get);
		bn.setOnClickListener(this);
		mListCode = (TextView) findViewById(R.id.ren_zheng_listcode);
		mListCode.setOnClickListener(this);
		showTextView = (TextView) findViewById(R.id.tishi_textview);
		showTextView1 = (TextView) findViewById(R.id.tishi_textview1);
		showTextView2 = (TextView) findViewById(R.id.tishi_textview2);
		title = (TextView) findViewById(R.id.ren_zheng_toptitle);
		setLevel();

	}

	@SuppressWarnings("deprecation")
	private void setLevel() {
		// The level is stored per user, under the user id followed by "user_assure"; for user 42
		// the key is "42user_assure". An empty string means nothing is stored yet.
		String uid = Utils.getString(main, "userid", "");

		String assure = Utils.getString(main, uid + "user_assure", "");
		// "0" and "" show the same code-entry prompt. "1" adds the two hint views. "2" and "3"
		// also show the list link. Any other value leaves the views as the layout set them.
		if (assure.equals(0 + "")) {
			mListCode.setVisibility(View.GONE);
			showTextView.setText("请输入老师给你的认证码");
			showTextView1.setVisibility(View.GONE);
			showTextView2.setVisibility(View.GONE);
		} else if (assure.equals(1 + "")) {
			mListCode.setVisibility(View.GONE);
			showTextView.setText("普通用户");
			showTextView1.setVisibility(View.VISIBLE);
			showTextView2.setVisibility(View.VISIBLE);
		} else if (assure.equals("")) {
			mListCode.setVisibility(View.GONE);
			showTextView.setText("请输入老师给你的认证码");
			showTextView1.setVisibility(View.GONE);
			showTextView2.setVisibility(View.GONE);
		} else if (assure.equals(2 + "")) {
			mListCode.setVisibility(View.VISIBLE);
			showTextView.setText("中学老师");
			showTextView1.setVisibility(View.VISIBLE);
			showTextView2.setVisibility(View.VISIBLE);
		} else if (assure.equals(3 + "")) {
			mListCode.setVisibility(View.VISIBLE);
			showTextView.setText("中学管理员");
			showTextView1.setVisibility(View.VISIBLE);
			showTextView2.setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ren_zheng_btn_back:
			finish();
			break;
		case R.id.ren_zheng_listcode:
			String uid = Utils.getString(main, "userid", "");
			// The level is read again at click time rather than cached, so it reflects a level
			// saved after a successful certification. Only "2" and "3" open the list, and that
			// value is passed on as "level_rz".
			String assure = Utils.getString(main, uid + "user_assure", "");
			System.out.println("assure ==" + assure);
			// intent 判断当前级别 跳转到不同的列表
			if (assure.equals(2 + "")) {
				Intent intent = new Intent(this, RenZhengListActivity.class);
				intent.putExtra("level_rz", "2");
				startActivity(intent);
			} else if (assure.equals(3 + "")) {
				Intent intent = new Intent(this, RenZhengListActivity.class);
				intent.putExtra("level_rz", "3");
				startActivity(intent);
			}
			break;
		case R.id.ren_zheng_get:
			getRenZhengCode();
		}
	}

	private void getRenZhengCode() {
		new Thread() {
			public void run() {
				// The request runs off the UI thread. Toasts and setLevel are posted through
				// mHandler, because views may only be touched on the main thread.
				String url = Utils.getString(main, "baseurl", "");
				url += "validate.php?";
				// The device id is characters 8 to 23 of Utils.getUUID, so that string must be at
				// least 24 characters long or substring throws. The same id goes into "device" and
				// into the sign: the MD5 of a fixed prefix plus the id, again cut to characters 8
				// to 23.
				String uuid = Utils.getUUID(main).substring(8, 24);
				url += "school=" + Const.schoolid;
				url += "&device=" + uuid;
				url += "&user=" + Utils.getString(main, "userid", "");
				url += "&token=" + Utils.getString(main, "token", "");
				url += "&sign=" + MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"
						+ uuid).substring(8, 24);
				// The text typed in mEt is appended last, as the "content" parameter.
				String content = mEt.getText().toString();
				JSONObject jo = Utils.getJson(url + "&content=" + content);
				// A null result from Utils.getJson produces the generic failure toast.
				if (jo == null) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(main, "认证失败，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}
				try {
					String status = jo.getString("status");
					final String msg = jo.getString("msg");
					// On status "1" the returned level is saved under the same per-user key that
					// setLevel reads, and setLevel is then posted so the screen refreshes. The
					// server's msg is toasted for every status. A missing "status", "msg" or (on
					// success) "assure" throws JSONException, which produces the failure toast
					// instead.
					if (status.equals("1")) {
						String assure = jo.getString("assure");
						Utils.saveString(main,
								Utils.getString(main, "userid", "")
										+ "user_assure", assure);
						mHandler.post(new Runnable() {

							public void run() {
								setLevel();
							}
						});
					}

					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(main, msg, Toast.LENGTH_SHORT)
									.show();
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(main, "认证失败，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				}

			}
		}.start();
	}

}
