/*
 * Lets a user sign in with a phone number and password by posting them to the server, then caches
 * the returned profile in shared preferences. Clicks arrive in onClick. The login button may first
 * ask for confirmation when a different phone is typed, then calls login(), which does the request
 * on a background thread. That thread reports every outcome to the handler as an integer what
 * code. The handler shows or dismisses the progress dialog, shows a toast, and finishes the
 * activity on success.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private LoginActivity mActivity;
	private ImageButton mBack;
	private EditText mPhone, mPWD;
	private ImageView mClosePH, mClosePwd;
	/**
	 * Filled by the worker thread from the input boxes just before the request, and read again in
	 * the success branch to hash and store the password.
	 */
	private String psw = "";
	private String tel = "";
	private Button loginBn;
	private ProgressDialog Loaddialog;
	private DBManage db;
	private TextView mRegister;
	private TextView mForgetPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before setContentView, otherwise Android throws, so
		// this call stays ahead of the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginfragment);
		mActivity = this;
		initView();
	}

	/**
	 * 初始化布局控件
	 * */
	public void initView() {
		mBack = (ImageButton) findViewById(R.id.login_btn_back);
		mBack.setOnClickListener(this);
		mRegister = (TextView) findViewById(R.id.login_toptitle);
		mRegister.setOnClickListener(this);
		mPhone = (EditText) findViewById(R.id.login_phoneNum);
		mPhone.addTextChangedListener(new MyTextWatcher(0));
		mPWD = (EditText) findViewById(R.id.login_pwNum);
		mPWD.addTextChangedListener(new MyTextWatcher(1));
		mClosePH = (ImageView) findViewById(R.id.login_phone_iv);
		mClosePH.setOnClickListener(this);
		mClosePwd = (ImageView) findViewById(R.id.login_pw_iv);
		mClosePwd.setOnClickListener(this);
		loginBn = (Button) findViewById(R.id.login_btn_login);
		loginBn.setOnClickListener(this);
		mForgetPwd = (TextView) findViewById(R.id.forgotpw);
		mForgetPwd.setOnClickListener(this);
		// Built once and reused. The handler shows it on code 1111 and dismisses it on every
		// result code, and because Back and outside touches cannot cancel it, the user waits for
		// the thread to answer.
		Loaddialog = new ProgressDialog(mActivity);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);// 设置是否可以通过点击Back键取消
		Loaddialog.setCanceledOnTouchOutside(false);// 设置在点击Dialog外是否取消Dialog进度条
		db = DBManage.getInstance(mActivity);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_login:// 登录
			Utils.hideKeyborad(mActivity, mActivity, mPWD);
			// Warns only when an earlier user id is stored and the saved phone differs from what
			// was typed. For example, olduid "7", saved tel "13800000000" and typed "13900000000"
			// open the dialog, and login runs only on confirm. With no olduid stored, login runs
			// at once.
			String oldid = Utils.getString(mActivity, "olduid", "");
			String tl = Utils.getString(mActivity, "tel", "");
			if (!oldid.equals("") && !tl.equals(mPhone.getText().toString())) {
				new AlertDialog.Builder(mActivity)
						.setTitle("警告")
						.setMessage("更改用户清除原有用户数据")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										login();
									}
								}).setNegativeButton("取消", null).show();
			} else {
				login();
			}
			break;
		case R.id.login_toptitle:// 跳转注册页面
			// Only "0" and "1" lead anywhere, so an empty or other stored pattern makes the
			// register link do nothing.
			String pattern = Utils.getString(mActivity, "pattern", "");
			if (pattern.equals("0")) {
				Intent intent = new Intent(mActivity, RegisterActivityOne.class);
				startActivityForResult(intent, 0);
			} else if (pattern.equals("1")) {
				Intent intent = new Intent(mActivity, RegisterTwoActivity.class);
				intent.putExtra("role", "");
				startActivity(intent);
			}
			break;
		case R.id.login_btn_back:// 返回
			finish();
			break;
		case R.id.login_phone_iv:// 清除输入
			mPhone.setText(null);
			break;
		case R.id.login_pw_iv:// 清除输入
			mPWD.setText(null);
			break;
		case R.id.forgotpw:
			Intent i = new Intent(mActivity, FindPassWordActivity.class);
			startActivity(i);
			break;
		}
	}

	/**
	 * Created together with the activity and so tied to its thread's looper, which lets login()'s
	 * worker thread post UI changes here. The codes are: 1111 shows loading, 100 is success and
	 * closes the activity, 111 is wrong password, 222 is unknown user, -222 is any other failure,
	 * and 3333 is empty input, which only dismisses.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				Toast.makeText(mActivity, "登陆成功", Toast.LENGTH_SHORT).show();
				Loaddialog.dismiss();
				finish();
				break;
			case -222:
				Toast.makeText(mActivity, "登录失败", Toast.LENGTH_SHORT).show();
				Loaddialog.dismiss();
				break;
			case 222:
				Toast.makeText(mActivity, "用户名不存在", Toast.LENGTH_SHORT).show();
				Loaddialog.dismiss();
				break;
			case 111:
				Toast.makeText(mActivity, "密码错误", Toast.LENGTH_SHORT).show();
				Loaddialog.dismiss();
				break;
			case 1111:
				Loaddialog.show();
				break;
			case 3333:
				// 手机号或密码为空
				Loaddialog.dismiss();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * 监听输入框改变
	 * */
	class MyTextWatcher implements TextWatcher {
		/**
		 * 0 selects the phone box's clear icon, 1 the password box's.
		 */
		private int type;

		public MyTextWatcher(int type) {
			this.type = type;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// count is never negative, so every change, even deleting down to empty, shows the
			// matching clear icon, and nothing in this class hides it again.
			if (count >= 0) {
				switch (type) {
				case 0:
					mClosePH.setVisibility(View.VISIBLE);
					break;

				case 1:
					mClosePwd.setVisibility(View.VISIBLE);
					break;
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}

	// 登录
	private void login() {
		new Thread() {
			public void run() {
				// Sent first so the loading dialog is up before the network call blocks this
				// thread.
				handler.sendEmptyMessage(1111);
				String url = Utils.getString(mActivity, "baseurl", "")
						+ "login.php";
				psw = mPWD.getText().toString();
				tel = mPhone.getText().toString();
				// An empty phone or password skips the request and sends 3333, which dismisses the
				// dialog without any message.
				if (!psw.equals("") && !tel.equals("")) {
					try {
						// 使用HttpPost请求
						HttpPost httpRequest = new HttpPost(url);
						// 给httpPost请求设置post的参数列表
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// The device value is the 16 characters at indexes 8 to 23 of
						// Utils.getUUID. The sign and password values are cut the same way from
						// their MD5 strings.
						String device = Utils.getUUID(mActivity).substring(8,
								24);
						params.add(new BasicNameValuePair("device", device));
						params.add(new BasicNameValuePair("school",
								Const.schoolid));
						params.add(new BasicNameValuePair("sign", MD5Calculator
								.calculateMD5("zhaoshengapp" + device)
								.substring(8, 24)));
						params.add(new BasicNameValuePair("mobile", tel));
						params.add(new BasicNameValuePair("password",
								MD5Calculator.calculateMD5(Const.pswsecret + psw)
										.substring(8, 24)));
						params.add(new BasicNameValuePair("ip", ""));
						params.add(new BasicNameValuePair("lat", ""));
						params.add(new BasicNameValuePair("lng", ""));
						// 拼接日志用的请求地址，密码不写入日志
						for (NameValuePair mp : params) {
							url += "&" + mp.getName() + "="
									+ (mp.getName().equals("password") ? "***"
											: mp.getValue());
						}
						Log.d("youde", "login == url == " + url);
						// 设置post的参数值
						httpRequest.setEntity(new UrlEncodedFormEntity(params,
								"UTF-8"));
						// 创建httpclient对象
						HttpClient httpClient = new DefaultHttpClient();
						// 获取httpResponse对象，执行提交参数的命令
						HttpResponse httpResponse = httpClient
								.execute(httpRequest);
						// 判断是否成功
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// 获取得到的结果
							String strResult = EntityUtils
									.toString(httpResponse.getEntity());
							Log.d("youde", "strResult length == " + strResult.length());
							// 将得到的json串转换为json
							JSONObject jb = new JSONObject(strResult);
							// "-1" means wrong password, "0" means unknown user and "1" means
							// success. These values come from the branches that follow.
							String code = jb.getString("status");
							// 密码错误
							if (code.equals("-1")) {
								handler.sendEmptyMessage(111);
							}
							// 用户名不存在
							if (code.equals("0"))
								handler.sendEmptyMessage(222);
							// 登录成功
							if (code.equals("1")) {
								String oldid = Utils.getString(mActivity,
										"olduid", "");
								String uid = jb.getString("user");
								// When the server's user differs from the last stored one,
								// changeUser runs on the database and the thread pauses 2 seconds
								// before new data is saved.
								if (!oldid.equals(uid)) {
									db.open();
									db.changeUser();
									sleep(2000);
								}
								String userinfo = jb.getString("userinfo");
								JSONObject jsonObject = new JSONObject(userinfo);
								// Stores the same hashed form of the password that was sent, not
								// the typed text.
								Utils.saveString(mActivity, "psw", MD5Calculator.calculateMD5(Const.pswsecret + psw).substring(8, 24));
								Utils.saveString(mActivity, "tel", tel);
								Utils.saveString(mActivity, "userid",
										jb.getString("user"));
								Utils.saveString(mActivity, "token",
										jb.getString("token"));
								Utils.saveString(mActivity, "admin",
										jb.getString("admin"));
								System.out.println("jb.getString == "
										+ jb.getString("admin"));
								// 用户的信息
								String picStr = jsonObject.getString("pic");
								// Profile values are keyed by the user id plus a suffix, so user
								// "42" gives "42headericon", "42username" and so on, and each
								// account's values sit under their own keys.
								Utils.saveString(mActivity, jb.getString("user")
										+ "headericon", picStr);

								String userlogin = jsonObject
										.getString("login");
								Utils.saveString(mActivity, jb.getString("user")
										+ "userlogin", userlogin);

								String usermobile = jsonObject
										.getString("mobile");
								Utils.saveString(mActivity, jb.getString("user")
										+ "usermobile", usermobile);
								String username = jsonObject.getString("name");
								Utils.saveString(mActivity, jb.getString("user")
										+ "username", username);

								String emailStr = jsonObject.getString("email");
								String usignStr = jsonObject.getString("usign");
								// usign, email and im are written only when non-empty, so an empty
								// value leaves any earlier saved value for that user in place.
								if (usignStr != null
										&& usignStr.length() != 0) {
									Utils.saveString(mActivity,
											jb.getString("user") + "userusign",
											usignStr);
								}
								if (emailStr != null && emailStr.length() != 0) {
									Utils.saveString(mActivity,
											jb.getString("user")
													+ "useremail", emailStr);
								}
								String weixinStr = jsonObject.getString("im");
								if (weixinStr != null && weixinStr.length() != 0) {
									Utils.saveString(mActivity,
											jb.getString("user")
													+ "userweixin", weixinStr);
								}
								String usersex = jsonObject.getString("sex");
								Utils.saveString(mActivity, jb.getString("user")
										+ "usersex", usersex);
								String usermschool = jsonObject
										.getString("mschool");
								Utils.saveString(mActivity, jb.getString("user")
										+ "usermschool", usermschool);
								String userprovince = jsonObject
										.getString("province");
								Utils.saveString(mActivity, jb.getString("user")
										+ "userprovince", userprovince);
								String usercity = jsonObject.getString("city");
								Utils.saveString(mActivity, jb.getString("user")
										+ "usercity", usercity);
								// getString throws if a key is absent, which drops into the catch
								// below and reports -222. Keys already written stay saved. assure
								// is the only field checked with has first.
								Utils.saveString(mActivity, jb.getString("user")
										+ "teacherlevel",
										jsonObject.getString("teacherlevel"));
								Utils.saveString(mActivity, jb.getString("user")
										+ "usercan_num",
										jsonObject.getString("can_num"));
								Utils.saveString(mActivity, jb.getString("user")
										+ "userspe_skill",
										jsonObject.getString("spe_skill"));
								Utils.saveString(mActivity, jb.getString("user")
										+ "usergrade",
										jsonObject.getString("grade"));
								Utils.saveString(mActivity, jb.getString("user")
										+ "userprize",
										jsonObject.getString("prize"));
								Utils.saveString(mActivity, jb.getString("user")
										+ "usersocial",
										jsonObject.getString("social"));
								Utils.saveString(mActivity, jb.getString("user")
										+ "userself_evaluation",
										jsonObject.getString("self_evaluation"));
								if (jsonObject.has("assure"))
									Utils.saveString(mActivity,
											jb.getString("user") + "user_assure",
											jsonObject.getString("assure"));
								// Sent only after every preference is written, so the activity
								// closes with the profile already stored.
								handler.sendEmptyMessage(100);
							} else {
								handler.sendEmptyMessage(-222);
							}
						} else {
							handler.sendEmptyMessage(-222);
						}
					} catch (Exception e) {
						// Any failure ends here as -222 "登录失败", whether a network error, a
						// non-JSON body or a missing key.
						e.printStackTrace();
						handler.sendEmptyMessage(-222);
					}
				} else {
					handler.sendEmptyMessage(3333);
				}
			}
		}.start();
	}

}
