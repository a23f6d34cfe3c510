/*
 * Lets a signed-in user request authentication codes of one of three kinds from the server and
 * copy the result. onCreate reads the level extra and a stored pattern setting to decide which
 * kind selectors appear. Tapping a selector stores its kind in flag and resets the form. The
 * generate button changes role by its label: with 生成认证码 it starts getRenZhengCode on a worker
 * thread, which builds a code.php request, parses the JSON reply and posts UI updates back through
 * mHandler; after success the label becomes 返回 and the next press clears the form.
 */
package com.elrinex.school;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

/**我的认证
 * 普通用户认证码
 * 教师认证码
 * 教师管理认证码...
 * */
public class MyRenZhengActivity extends Activity implements View.OnClickListener {

	private String level;
	private ImageButton mBackIB;
	private TextView managerCode,teachCode,userCode,mTip,mRZlist,mCodeIntr;
	private EditText mPNum,mResultCode;//人数，认证码
	private Button mGetCode;//获取验证码
	/**
	 * Created on the main thread, so runnables posted to it from the worker thread run on the UI
	 * thread, where views may be touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Sent as whichone. renzheng_manager sets 1, renzheng_teach sets 2 and renzheng_user sets 3;
	 * it stays 1 if no selector is tapped.
	 */
	private int flag = 1;//认证码种类选择，默认为1普通用户，2教：教师，3：管：教师管理员
	private static int mark = 1;

	private MyRenZhengActivity main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renzheng);
		main = this;
		level = getIntent().getStringExtra("level_rz");
		System.out.println("level == "+level);
		// The intent must carry level_rz as a decimal string; a missing or non-numeric extra makes
		// parseInt throw and onCreate fail.
		int intLevel = Integer.parseInt(level);
		
		managerCode = (TextView) findViewById(R.id.renzheng_manager);
		managerCode.setOnClickListener(this);
		teachCode = (TextView) findViewById(R.id.renzheng_teach);
		teachCode.setOnClickListener(this);
		userCode = (TextView) findViewById(R.id.renzheng_user);
		userCode.setOnClickListener(this);
		mBackIB = (ImageButton) findViewById(R.id.renzheng_btn_back);
		mBackIB.setOnClickListener(this);
		mTip = (TextView) findViewById(R.id.renzheng_tip);
		
		mRZlist = (TextView) findViewById(R.id.renzheng_code_list);
		
		mPNum = (EditText) findViewById(R.id.renzheng_popNum);
		
		mResultCode = (EditText) findViewById(R.id.renzheng_code);
		// TYPE_NULL keeps the soft keyboard from opening, so a tap on the code field only reaches
		// the copy branch in onClick.
		mResultCode.setInputType(InputType.TYPE_NULL);
		mResultCode.setOnClickListener(this);
		mResultCode.setVisibility(View.GONE);
		
		mGetCode = (Button) findViewById(R.id.renzheng_get);
		mGetCode.setOnClickListener(this);

		mCodeIntr = (TextView) findViewById(R.id.renzheng_code_info);
		mCodeIntr.setVisibility(View.GONE);
		
		// Level 2 hides every selector, 3 shows manager and teach, and 4 shows all three; any
		// other level keeps the layout's own visibility.
		switch (intLevel) {
		case 2 :
			managerCode.setVisibility(View.GONE);
			teachCode.setVisibility(View.GONE);
			userCode.setVisibility(View.GONE);
			break;
		case 3 :
			managerCode.setVisibility(View.VISIBLE);
			teachCode.setVisibility(View.VISIBLE);
			userCode.setVisibility(View.GONE);
			break;
		case 4 :
			managerCode.setVisibility(View.VISIBLE);
			teachCode.setVisibility(View.VISIBLE);
			userCode.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}


		// Runs after the switch, so a stored pattern of 1 hides all selectors whatever the level.
		if(Utils.getString(main, "pattern", "").equals("1")){
			managerCode.setVisibility(View.GONE);
			teachCode.setVisibility(View.GONE);
			userCode.setVisibility(View.GONE);

		}		

	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.renzheng_btn_back :
			finish();
			break;
		case R.id.renzheng_manager :
			resetTvBg();
			flag = 1;
			mGetCode.setText("生成认证码");
			mTip.setText("生成普通用户认证码");
			v.setBackgroundColor(getResources().getColor(R.color.zhaosheng_color_pre));
			break;
		case R.id.renzheng_teach :
			resetTvBg();
			flag = 2;
			mGetCode.setText("生成认证码");
			mTip.setText("生成普通教师认证码");
			v.setBackgroundColor(getResources().getColor(R.color.zhaosheng_color_pre));
			break;
		case R.id.renzheng_user :
			resetTvBg();
			flag = 3;
			mGetCode.setText("生成认证码");
			mTip.setText("生成教师管理员认证码");
			v.setBackgroundColor(getResources().getColor(R.color.zhaosheng_color_pre));
			break;
		case R.id.renzheng_code :
			EditText et = (EditText) v;
			String content = et.getText().toString();
			if (content != null && content.length() > 0) {
				ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				clip.setText(content); // 复制
				Toast.makeText(this, "已经将内容复制到剪切板上了", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.renzheng_get :
			// The button label doubles as state: 生成认证码 means no code is shown yet, and any other
			// label (返回 after success) means reset the form.
			if (((String) mGetCode.getText()).equals("生成认证码")) {
				getRenZhengCode();
			} else {
				//清空
				mPNum.setText(null);
				mResultCode.setVisibility(View.GONE);
				mCodeIntr.setVisibility(View.GONE);
				mGetCode.setText("生成认证码");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called before each change of kind so only the tapped selector keeps the highlight and a code
	 * generated for the previous kind is hidden.
	 */
	private void resetTvBg() {
		managerCode.setBackgroundColor(getResources().getColor(R.color.zhaosheng_color_nor));
		teachCode.setBackgroundColor(getResources().getColor(R.color.zhaosheng_color_nor));
		userCode.setBackgroundColor(getResources().getColor(R.color.zhaosheng_color_nor));
		mResultCode.setVisibility(View.GONE);
		mCodeIntr.setVisibility(View.GONE);
		mPNum.setText(null);
	}

	private void getRenZhengCode() {
		new Thread() {
			public void run() {
				String url = Utils.getString(main,"baseurl", "");
				url = url + "code.php?";
				// Takes characters 8 to 23 of the UUID, 16 in all; the UUID must be at least 24
				// characters long or substring throws.
				String device = Utils.getUUID(main).substring(8, 24);
				url = url + "school=" + Const.schoolid;
				url = url + "&device=" + device;
				url = url + "&user="+ Utils.getString(main, "userid","");
				url = url + "&token="+ Utils.getString(main, "token","");
				// The sign is the MD5 of a fixed prefix followed by the device string, cut to its
				// middle 16 characters the same way as the device id.
				url = url + "&sign="+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+ device).substring(8, 24);
				url = url + "&whichone=" + flag;
				String mNum = mPNum.getText().toString();
				// Digit-only input such as 5 is sent as given, while text like 5a falls back to 1.
				// An empty field also passes isDigitsOnly, so count is then sent with no value.
				if (TextUtils.isDigitsOnly(mNum)) {
					url = url + "&count=" + mNum;
				} else {
					url = url + "&count=1";
				}
				// 日志中隐藏 token
				Log.d("youde", "url =code= " + url.replaceAll("token=[^&]*", "token=***"));
				JSONObject jo = Utils.getJson(url);
				if (jo == null) {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(main, "获取认证码失败，请重试",
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					try {
						// getString throws JSONException if status or msg is missing, which leads
						// to the 数据异常 toast.
						final String status = jo.getString("status");
						final String msg = jo.getString("msg");
						if (status.equals("1")) {
							final String limit = jo.getString("limit");
							final String endTime = jo.getString("endtime");
							final String content = jo.getString("content");
							mHandler.post(new Runnable() {
								public void run() {
									mPNum.setText("此认证码可被" + limit + "个用户使用，\n有效期为" + endTime);
									mResultCode.setText(content);
									mResultCode.setVisibility(View.VISIBLE);
									mCodeIntr.setVisibility(View.VISIBLE);
									mGetCode.setText("返回");
								}
							});
						} 
						// Posted whether or not status is 1, so the server's msg is shown on both
						// success and refusal.
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(main, msg,
										Toast.LENGTH_SHORT).show();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(main, "数据异常",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
		}.start();
	}

}
