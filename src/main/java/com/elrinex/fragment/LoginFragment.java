/*
 * Login screen: it reads a phone number and password, sends them to the server's login.php on a
 * worker thread, and reports back through integer codes posted to a Handler that shows or
 * dismisses a progress dialog, shows toasts and changes fragments. On success the worker saves the
 * credentials and every profile field into preferences before it posts the success code. The
 * Handler and the worker share state: where comes from handleMsg and is read when login succeeds,
 * and psw and tel are filled in by the worker. initView must run before any click or message,
 * because it creates the views, the dialog and the database handle that the other methods use.
 */
package com.elrinex.fragment;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.school.FindPassWordActivity;
import com.elrinex.school.RegisterActivityOne;
import com.elrinex.sqlite.DBManage;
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

public class LoginFragment extends BaseFragment implements View.OnClickListener{
	
	private ImageButton mBack;
	private TextView mRegister;
	private EditText mPhone,mPWD;
	private ImageView mClosePH,mClosePwd;
	private Button loginBn;
	private TextView mForgetPwd;
	private ProgressDialog Loaddialog;
	/**
	 * Set from the "where" bundle entry in handleMsg. On success code 100, "consulte" opens
	 * MyFragment2 and "me_info" opens MeInfoFragment; any other value keeps this screen.
	 */
	private String where;
	/**
	 * Taken in initView. The worker thread opens it and calls changeUser when the id that logs in
	 * differs from the stored "olduid".
	 */
	private DBManage db;
	@Override
	public int setLayout() {
		return R.layout.loginfragment;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		// Every clickable view routes to onClick here. Watcher index 0 is the phone field and
		// index 1 is the password field, and the index picks which clear icon the watcher reveals.
		mBack =(ImageButton) view.findViewById(R.id.login_btn_back);
		mBack.setOnClickListener(this);
		mRegister = (TextView) view.findViewById(R.id.login_toptitle);
		mRegister.setOnClickListener(this);
		mPhone = (EditText) view.findViewById(R.id.login_phoneNum);
		mPhone.addTextChangedListener(new MyTextWatcher(0));
		mPWD = (EditText) view.findViewById(R.id.login_pwNum);
		mPWD.addTextChangedListener(new MyTextWatcher(1));
		mClosePH = (ImageView) view.findViewById(R.id.login_phone_iv);
		mClosePH.setOnClickListener(this);
		mClosePwd = (ImageView) view.findViewById(R.id.login_pw_iv);
		mClosePwd.setOnClickListener(this);
		loginBn = (Button) view.findViewById(R.id.login_btn_login);
		loginBn.setOnClickListener(this);
		mForgetPwd = (TextView) view.findViewById(R.id.forgotpw);
		mForgetPwd.setOnClickListener(this);
		
		mainActivity.hideBottomView();
		// Back and outside touches cannot cancel this dialog, so only a Handler dismiss closes it
		// once a login has started.
		Loaddialog = new ProgressDialog(getActivity());
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		db = DBManage.getInstance(getActivity());
	}

	@Override
	public void setTitleAndBottomContent() {
		
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void handleMsg(Bundle bundle) {
		where = bundle.getString("where");
		
		// A user already logged in skips the form and goes straight to HomeFragment, after where
		// has been recorded.
		if (Utils.haslogin(getActivity())) {
			mainActivity.switchFragment(HomeFragment.class, null, true, false);
		}
		
	}
	
	//判断跳转的首页 是不是轮播
	public void isJumpLunBo(Bundle bundle) {
		// The flag chooses between two home styles. The last argument of switchFragment also
		// differs: false for the style-two home, true for HomeFragment.
		if(Const.IS_LUNBO_STYLE){
			mainActivity.switchFragment(HomeFragmentStyleTwo.class, bundle, true, false);
		}else{
			mainActivity.switchFragment(HomeFragment.class, bundle, true, true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_btn_login:
			Utils.hideKeyborad(getActivity(), getActivity(), mPWD);
			// A warning is shown only when an earlier user id is stored and the typed phone
			// differs from the saved "tel". Confirming logs in, cancelling does nothing, and a
			// first login with no "olduid" goes straight to login.
			String oldid = Utils.getString(getActivity(), "olduid", "");
			String tl = Utils.getString(getActivity(), "tel", "");
			if(!oldid.equals("")&&!tl.equals(mPhone.getText().toString())){
				new AlertDialog.Builder(getActivity())
				.setTitle("警告")
				.setMessage("更改用户清除原有用户数据")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						login();
					}
				})
				.setNegativeButton("取消",null)
				.show();
			}else{
				login();
			}
			break;
		case R.id.login_toptitle:
			Intent intent = new Intent(getActivity(),RegisterActivityOne.class);
			// Registration opens with request code 0.
			startActivityForResult(intent, 0);
			break;
		case R.id.login_btn_back:
			Bundle bundle = new Bundle();
			// The home fragment receives login2Home = 1 so it can tell it was reached from this
			// screen.
			bundle.putInt("login2Home", 1);
			isJumpLunBo(bundle);
			break;
		case R.id.login_phone_iv:
			// Emptying a field fires its watcher, which keeps the clear icon visible.
			mPhone.setText(null);
			break;
		case R.id.login_pw_iv:
			mPWD.setText(null);
			break;
		case R.id.forgotpw:
			Intent i = new Intent(getActivity(),FindPassWordActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * The Handler is created when the fragment is constructed, so handleMessage runs on that
	 * thread. Codes: 1111 shows the dialog, 3333 means a field is empty, 100 is success, 111 means
	 * server status "-1", 222 means status "0", and -222 is any other failure.
	 */
	private Handler handler  = new Handler()
	{
		public void handleMessage(Message msg) {
			// The screen may be gone (left, or the activity made again) before the login answers:
			// then there is no activity to show anything on.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what)
			{
			
				case 100:
					Toast.makeText(getActivity(), "登陆成功",Toast.LENGTH_SHORT).show();
					if (where.equals("consulte")) {
						mainActivity.switchFragment(MyFragment2.class, null, true, false);
					}else if (where.equals("me_info")) {
						mainActivity.switchFragment(MeInfoFragment.class, null, true, false);
					}
					Loaddialog.dismiss();
					break;
				case 111://注册了密码错误
					Toast.makeText(getActivity(), "密码错误",Toast.LENGTH_SHORT).show();
					Loaddialog.dismiss();
					break;
				case 222://未注册手机
					Toast.makeText(getActivity(), "用户名不存在",Toast.LENGTH_SHORT).show();
					Loaddialog.dismiss();
					break;
				case -222:
					Toast.makeText(getActivity(), "登录失败",Toast.LENGTH_SHORT).show();
					Loaddialog.dismiss();
					break;
				case 1111:
					Loaddialog.show();
					break;
				case 3333://手机号或密码为空
					Loaddialog.dismiss();
					break;

			}
		};
	};
	private String psw = "";
	private String tel = "";
	private void login()
	{
		new Thread()
		{
			public void run() {
				// The dialog is shown first, so every later path has to post 3333, 100, 111, 222
				// or -222 to dismiss it.
				handler.sendEmptyMessage(1111);
				String url = Utils.getString(getActivity(), "baseurl", "")+"login.php";
				
				psw = mPWD.getText().toString();
				tel = mPhone.getText().toString();

				if (psw.equals("")||tel.equals("")) {
					handler.sendEmptyMessage(3333);
				}else {
					
					try {
						HttpPost httpRequest = new HttpPost(url);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
		
								// The device id is characters 8 to 23 of the UUID, 16 characters.
								// A UUID shorter than 24 characters throws, and the catch turns
								// that into -222.
								String device = Utils.getUUID(getActivity()).substring(8, 24);
								params.add(new BasicNameValuePair("device", device));
								params.add(new BasicNameValuePair("school", Const.schoolid));
								// The sign is the MD5 of a fixed prefix plus the device id, cut to
								// the same indices 8 to 23. For a 32-character digest that keeps
								// its middle 16 characters.
								String md5str = "YOUR_SIGN_SALT" + device;
								String sign = MD5Calculator.calculateMD5(md5str);
								params.add(new BasicNameValuePair("sign", sign.substring(8, 24)));
								params.add(new BasicNameValuePair("mobile", tel));
								params.add(new BasicNameValuePair("password",MD5Calculator.calculateMD5(Const.pswsecret+psw).substring(8, 24)));
								params.add(new BasicNameValuePair("ip", ""));
								params.add(new BasicNameValuePair("lat", ""));
								params.add(new BasicNameValuePair("lng", ""));
								// 拼接请求地址，仅用于日志
								for (NameValuePair mp : params) {
									url+="&"+mp.getName()+"="+(mp.getName().equals("password") ? "***" : mp.getValue());
								}
								Log.d("youde", "login == url == "+url);
						httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
						
						HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
						
						// Any HTTP status other than 200 ends as -222.
						if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						{
							String strResult = EntityUtils.toString(httpResponse
									.getEntity());		
							JSONObject jb = new JSONObject(strResult);
							// Only "-1", "0" and "1" are recognised. Status "1" returns at 308,
							// and every other status reaches the -222 at 310.
							String code = jb.getString("status");
							if (code.equals("-1")) {
								handler.sendEmptyMessage(111);
							}
							if (code.equals("0")) {
								handler.sendEmptyMessage(222);
							}
							if (code.equals("1")) {
								String oldid = Utils.getString(getActivity(), "olduid","");
								String uid = jb.getString("user");
								// When a different user logs in, changeUser runs on the database
								// and the thread sleeps two seconds before the new user's
								// preferences are written.
								if (!oldid.equals(uid)) {
									db.open();
									db.changeUser();
									sleep(2000);
								}
								
								// "userinfo" holds a JSON string that is parsed separately.
								// getString throws on any missing key, so every field below except
								// "assure" is required, and a missing one leads to -222 through
								// the catch.
								String userinfo = jb.getString("userinfo");
								JSONObject jsonObject = new JSONObject(userinfo);
								
								Utils.saveString(getActivity(), "psw", MD5Calculator.calculateMD5(Const.pswsecret + psw).substring(8, 24));
								Utils.saveString(getActivity(), "tel", tel);
								Utils.saveString(getActivity(), "userid", jb.getString("user"));
								Utils.saveString(getActivity(), "token", jb.getString("token"));
								Utils.saveString(getActivity(), "admin", jb.getString("admin"));								
								System.out.println("jb.getString == "+jb.getString("admin"));
								// Profile keys are prefixed with the user id, so user "42" writes
								// "42headericon". Profiles of different users kept on one device
								// stay apart.
								Utils.saveString(getActivity(), jb.getString("user")+"headericon", jsonObject.getString("pic"));
								Utils.saveString(getActivity(), jb.getString("user")+"userlogin", jsonObject.getString("login"));
								Utils.saveString(getActivity(), jb.getString("user")+"usermobile", jsonObject.getString("mobile"));
								Utils.saveString(getActivity(), jb.getString("user")+"username", jsonObject.getString("name"));
								String emailStr = jsonObject.getString("email");
								String usignStr = jsonObject.getString("usign");
								// Signature, email and im are written only when not empty, so an
								// empty answer leaves any earlier stored value in place.
								if (usignStr != null && usignStr.length() != 0) {
									Utils.saveString(getActivity(), jb.getString("user")+"userusign",usignStr);
								}
								if (emailStr != null && emailStr.length() != 0) {
								 Utils.saveString(getActivity(), jb.getString("user")+"useremail", emailStr);
								}
								String weixinStr = jsonObject.getString("im");
								if (weixinStr != null && weixinStr.length() != 0) {
									Utils.saveString(getActivity(), jb.getString("user")+"userweixin", weixinStr);
								}
								Utils.saveString(getActivity(), jb.getString("user")+"usersex", jsonObject.getString("sex"));
								Utils.saveString(getActivity(), jb.getString("user")+"usermschool", jsonObject.getString("mschool"));
								Utils.saveString(getActivity(), jb.getString("user")+"userprovince", jsonObject.getString("province"));
								Utils.saveString(getActivity(), jb.getString("user")+"usercity", jsonObject.getString("city"));
								Utils.saveString(getActivity(), jb.getString("user")+"teacherlevel", jsonObject.getString("teacherlevel")); 
								Utils.saveString(getActivity(), jb.getString("user")+"usercan_num", jsonObject.getString("can_num"));
								Utils.saveString(getActivity(), jb.getString("user")+"userspe_skill", jsonObject.getString("spe_skill"));
								Utils.saveString(getActivity(), jb.getString("user")+"usergrade", jsonObject.getString("grade"));
								Utils.saveString(getActivity(), jb.getString("user")+"userprize", jsonObject.getString("prize"));
								Utils.saveString(getActivity(), jb.getString("user")+"usersocial", jsonObject.getString("social"));
								Utils.saveString(getActivity(), jb.getString("user")+"userself_evaluation", jsonObject.getString("self_evaluation"));
								// "assure" is optional: it is checked with has and skipped if
								// absent.
								if (jsonObject.has("assure")) {
									Utils.saveString(getActivity(), jb.getString("user")+"user_assure", jsonObject.getString("assure"));			
								}									
								// The return keeps this path from also reaching the -222 below.
								handler.sendEmptyMessage(100);
								return;
							}
							handler.sendEmptyMessage(-222);
						}else {
							handler.sendEmptyMessage(-222);
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(-222);
					}
				}
		
			};
			
		}.start();
		
	}
	
	/**
	 * The index given in initView selects which clear icon this watcher reveals.
	 */
	class MyTextWatcher implements TextWatcher{
		private int index;
		public MyTextWatcher(int index){
			this.index = index;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Android passes a count that is never negative, so every text change, including
			// emptying the field, shows the icon. Nothing in this class hides it again.
			if (count >= 0) {
				switch (index) {
				case 0:
					mClosePH.setVisibility(View.VISIBLE);
					break;
				case 1:
					mClosePwd.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			
			}
			
		}
		
	}

}
