/*
 * Lets a signed-in user change their password. A tap on submit checks the typed old password
 * against the stored hashed one, then checks the new password's length and its repeat, and only
 * then starts a worker thread that sends both passwords, hashed the same way, to the server along
 * with the device, school, user, token and a sign value. Results come back to the main thread
 * through the Handler. On success the stored user id is copied to olduid and the login keys are
 * removed, so the user must log in again.
 */
package com.elrinex.school;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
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

import org.json.JSONObject;

public class UpdatePassWordActivity extends Activity implements View.OnClickListener {
	private ImageButton mBackIB;
	private Button mSubmitBn;
	private EditText mOldPassWord, mNewPassWprd, mAgainPassWord;
	/**
	 * Created in onCreate on the main thread, so runnables posted from the worker thread in
	 * modifypsw show toasts and change preferences on the main thread.
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_update_password);
		mHandler = new Handler();
		initView();
	}

	private void initView() {
		mBackIB = (ImageButton) findViewById(R.id.update_password_btn_back);
		mBackIB.setOnClickListener(this);
		mOldPassWord = (EditText) findViewById(R.id.me_info_input_oldpass_tv);
		mNewPassWprd = (EditText) findViewById(R.id.me_info_input_newpass_tv);
		mAgainPassWord = (EditText) findViewById(R.id.me_info_input_againpass_tv);
		mSubmitBn = (Button) findViewById(R.id.update_password);
		mSubmitBn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_password_btn_back:
			super.onBackPressed();

			break;
		case R.id.update_password:
			// The saved psw value is compared with characters 8 to 23 (16 characters) of the MD5
			// of Const.pswsecret plus the typed text, so it must have been stored in that same
			// form. An empty field is rejected before any hashing.
			String oldPass = Utils.getString(UpdatePassWordActivity.this,
					"psw", "");
			String etOldPass = mOldPassWord.getText().toString();
			if (etOldPass == null || etOldPass.length() == 0
					|| !MD5Calculator.calculateMD5(Const.pswsecret + etOldPass).substring(8, 24).equals(oldPass)) {
				Toast.makeText(UpdatePassWordActivity.this, "输入的密码不正确",
						Toast.LENGTH_SHORT).show();
				return;
			}
			String newpass = mNewPassWprd.getText().toString();
			String againpass = mAgainPassWord.getText().toString();
			// The new password needs at least 5 characters: "abcd" is rejected, while "abcde" goes
			// on to the check against the repeat field.
			if (newpass == null || newpass.length() < 5) {
				Toast.makeText(UpdatePassWordActivity.this, "输入的密码长度小于5",
						Toast.LENGTH_SHORT).show();
			} else if (!newpass.equals(againpass)) {
				Toast.makeText(UpdatePassWordActivity.this, "两次输入的密码不一致",
						Toast.LENGTH_SHORT).show();
			} else {

				// Plain text is passed here, and modifypsw hashes both values before they go into
				// the URL.
				modifypsw(newpass, etOldPass);
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Runs on a new thread so the request made by Utils.getJson does not run on the main thread.
	 */
	private void modifypsw(final String newpwd, final String oldpwd) {
		new Thread() {
			public void run() {
				// The device id is a 16-character slice of the UUID string, and the same value
				// feeds the sign parameter below.
				String device = Utils
						.getUUID(UpdatePassWordActivity.this)
						.substring(8, 24);
				String url = Utils.getString(UpdatePassWordActivity.this,
						"baseurl", "")
						+ "usereditpwd.php";
				url = url + "?device=" + device;
				url = url + "&school=" + Const.schoolid;
				url = url
						+ "&user="
						+ Utils.getString(UpdatePassWordActivity.this,
								"userid", "");
				url = url
						+ "&token="
						+ Utils.getString(UpdatePassWordActivity.this,
								"token", "");
				// The sign is the 16-character MD5 slice of a fixed prefix followed by the device,
				// so it matches the device value sent in the same URL.
				url = url
						+ "&sign="
						+ MD5Calculator.calculateMD5(
								"<SIGN_SALT>" + device).substring(8, 24);
				url = url + "&oldpwd="
						+ MD5Calculator.calculateMD5(Const.pswsecret + oldpwd).substring(8, 24);
				url = url + "&newpwd="
						+ MD5Calculator.calculateMD5(Const.pswsecret + newpwd).substring(8, 24);

				// A null response or a missing status key throws inside the try and falls into the
				// catch, which shows the failure toast.
				JSONObject json = Utils.getJson(url);
				try {
					if (json.getString("status").equals("1")) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(
										UpdatePassWordActivity.this,
										"修改成功,请重新登陆",
										Toast.LENGTH_SHORT).show();

								// The userid is saved as olduid before it is removed, then userid,
								// token and admin are cleared; the psw key is left unchanged.
								String olduid = Utils.getString(
										UpdatePassWordActivity.this, "userid",
										"");
								Utils.saveString(UpdatePassWordActivity.this,
										"olduid", olduid);
								Utils.removeString(
										UpdatePassWordActivity.this, "userid");
								Utils.removeString(
										UpdatePassWordActivity.this, "token");
								Utils.removeString(
										UpdatePassWordActivity.this, "admin");
							}
						});
					}
				} catch (Exception e) {

					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(UpdatePassWordActivity.this,
									"修改失败", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}

			}
		}.start();

	}
}
