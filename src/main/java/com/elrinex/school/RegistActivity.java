/*
 * Runs a four-step account sign-up screen whose current step is kept in the shared preference
 * "registstep", so leaving and reopening the screen resumes at the same step. Step 1 takes a
 * province, a city and a phone number and checks the number with checkmobile.php. Step 2 stores a
 * hashed password. Step 3 checks the nickname with checkloginname.php. Step 4 posts everything
 * saved so far to register.php. Each step that passes writes its values to preferences and bumps
 * "registstep", then initview redraws the panels. Network work runs on plain threads that report
 * back through mHandler message codes handled in handleMessage on the UI thread.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.fragment.MyFragment;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegistActivity extends Activity implements Handler.Callback {
	private TextView tv1,tv2,tv3,tv4;
	private View ll1,ll2,ll3,ll4;
	private Button btn_getpro, btn_getcity;
	private Button btn_ok1, btn_ok2, btn_ok3, btn_ok4;
	/**
	 * Created in onCreate on the UI thread with this activity as callback, so worker threads can
	 * call sendEmptyMessage and handleMessage runs on the UI thread; codes are 0 show dialog, 1
	 * dismiss, 2 number taken, 3 network error, 5 failure, 6 success, 7 duplicate.
	 */
	private Handler mHandler;
	public ProgressDialog Loaddialog;

	/**
	 * Start as empty strings so the empty checks in the step 1 button work before any picker has
	 * returned; onActivityResult overwrites them.
	 */
	private String pname = "", pid = "", cname = "", cid = "";

	private EditText et_tel, et_psw, et_repsw, et_nike, et_name, et_mid;

	private String tel, psw = "", repsw = "", nike = "", name, mid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);

		Loaddialog = new ProgressDialog(RegistActivity.this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);

		// findview must run before initview and before the listeners below, since both dereference
		// the view fields it fills.
		mHandler = new Handler(this);
		findview();
		initview();

		btn_getpro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Province picker; its result comes back in onActivityResult under request code
				// 111.
				Intent i = new Intent(getBaseContext(), ListProvActivity.class);
				startActivityForResult(i, 111);

			}
		});

		btn_getcity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The city list needs the province id, so the city picker opens only after a
				// province has been chosen.
				if (pid != null && !pid.equals("")) {
					Intent i = new Intent(getBaseContext(),
							ListCityActivity.class);
					i.putExtra("pid", pid);
					startActivityForResult(i, 222);

				} else {
					Toast.makeText(getApplicationContext(), "请先选择省份",
							Toast.LENGTH_SHORT).show();

				}
			}
		});

		btn_ok4.setOnClickListener(new View.OnClickListener() {// 提交注册

					@Override
					public void onClick(View v) {

						// The middle-school field is saved before the thread starts so the
						// "middle" parameter below reads it from preferences like every other
						// value.
						Utils.saveString(getBaseContext(), "mymid",et_mid.getText().toString());

						new Thread() {
							public void run() {
								mHandler.sendEmptyMessage(0);

								String url = Utils.getString(getBaseContext(),
										"baseurl", "")
										+ "register.php";

								HttpPost httpRequest;
								try {
									httpRequest = new HttpPost(url);
									List<NameValuePair> params = new ArrayList<NameValuePair>();

									// Takes characters 8 to 23 of the device UUID, giving a
									// 16-character id; the UUID must be at least 24 characters
									// long.
									String device = Utils.getUUID(getBaseContext()).substring(8, 24);
									params.add(new BasicNameValuePair("device", device));
									params.add(new BasicNameValuePair("school",Const.schoolid));
									// The sign is the same 16-character middle slice of an MD5 hex
									// digest, taken over the fixed prefix plus the device id; the
									// two check requests build it the same way.
									params.add(new BasicNameValuePair("sign",
											MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device).substring(8, 24)));
									params.add(new BasicNameValuePair("mobile",
													Utils.getString(getBaseContext(),
															"mytel", "")));

									// Already hashed in step 2; the same value is stored under
									// "psw" if registration succeeds.
									String password = Utils.getString(getBaseContext(),"mypsw", "");
									
									params.add(new BasicNameValuePair("password", password));

									params.add(new BasicNameValuePair("province",
											Utils.getString(getBaseContext(),
													"mypid", "")));
									params.add(new BasicNameValuePair("city",
											Utils.getString(getBaseContext(),
													"mycid", "")));
									params.add(new BasicNameValuePair("login",
											Utils.getString(getBaseContext(),
													"mynike", "")));
									params.add(new BasicNameValuePair("middle",
											Utils.getString(getBaseContext(),
													"mymid", "")));
									params.add(new BasicNameValuePair("name",
											Utils.getString(getBaseContext(), "myname", "")));

									params.add(new BasicNameValuePair("ip", ""));
									params.add(new BasicNameValuePair("lat", ""));
									params.add(new BasicNameValuePair("lng", ""));

									httpRequest
											.setEntity(new UrlEncodedFormEntity(
													params, "UTF-8"));

									HttpResponse httpResponse = new DefaultHttpClient()
											.execute(httpRequest);
									// A non-200 reply and an unknown status both end in code 3,
									// the generic network error.
									if (httpResponse.getStatusLine()
											.getStatusCode() == HttpStatus.SC_OK) {
										String strResult = EntityUtils
												.toString(httpResponse
														.getEntity());
										JSONObject jb = new JSONObject(strResult);
										String code = jb.getString("status");
										// Status "-1" sends code 5, which resets the flow to step
										// 1; "0" sends code 7, a duplicate registration, and
										// leaves the step unchanged.
										if(code.equals("-1")){
											mHandler.sendEmptyMessage(5);
										} else if(code.equals("0")){
											mHandler.sendEmptyMessage(7);
										} else if (code.equals("1")) {
										    
											// On success the login keys read elsewhere ("psw",
											// "tel", "admin", "userid", "token") are written, and
											// changeUser is called both before and after the new
											// user keys go in.
											DBManage db = DBManage.getInstance(getBaseContext());
										    db.changeUser();
											
											Utils.saveString(getBaseContext(),"psw", password);
											Utils.saveString(getBaseContext(),"tel", Utils.getString(getBaseContext(), "mytel", ""));
											
											Utils.saveString(getBaseContext(), "admin", "0");
											
											Utils.saveString(getBaseContext(),"userid", jb.getString("user"));
											Utils.saveString(getBaseContext(),"token", jb.getString("token"));
											String userinfo = jb.getString("userinfo");
											JSONObject jb2 = new JSONObject(userinfo);

											// Profile fields are stored under the user id followed
											// by a fixed suffix, so for user "42" the picture goes
											// under "42headericon".
											Utils.saveString(getBaseContext(), jb.getString("user") + "headericon",jb2.getString("pic"));// 头像
											Utils.saveString(getBaseContext(), jb.getString("user") + "userusign",jb2.getString("usign"));// 签名
											Utils.saveString(getBaseContext(), jb.getString("user") + "userlogin",jb2.getString("login"));// 昵称
											Utils.saveString(getBaseContext(), jb.getString("user") + "usermobile",jb2.getString("mobile"));// 手机
											Utils.saveString(getBaseContext(), jb.getString("user") + "username",jb2.getString("name"));// 用户名
											Utils.saveString(getBaseContext(), jb.getString("user") + "useremail",jb2.getString("email"));// 邮箱
											Utils.saveString(getBaseContext(), jb.getString("user") + "userweixin",jb2.getString("im"));// im
											Utils.saveString(getBaseContext(), jb.getString("user") + "usersex",jb2.getString("sex"));// 性别
											Utils.saveString(getBaseContext(), jb.getString("user") + "usermschool",jb2.getString("mschool"));// 中学
											Utils.saveString(getBaseContext(), jb.getString("user") + "userprovince",jb2.getString("province"));// 省
											Utils.saveString(getBaseContext(), jb.getString("user") + "usercity",jb2.getString("city"));// 市

											db.changeUser();
											// The dialog stays up for two more seconds before code
											// 6 clears the sign-up keys and closes the screen.
											sleep(2000);
											mHandler.sendEmptyMessage(6);
										} else {
											mHandler.sendEmptyMessage(3);
										}
									} else {
										mHandler.sendEmptyMessage(3);
									}
								} catch (Exception e) {
									e.printStackTrace();
									// Posted to the handler because a Toast and the dialog must be
									// touched on the UI thread; this covers malformed JSON and
									// missing keys as well as I/O failures.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											Loaddialog.dismiss();
											Toast.makeText(getApplicationContext(), "网络异常", Toast.LENGTH_SHORT).show();	
										}
									});
								}
							}
						}.start();
					}
				});

		btn_ok3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nike = et_nike.getText().toString();
				name = et_name.getText().toString();
				// Both fields are required; whitespace-only input is not trimmed and passes this
				// check.
				if (nike.equals("") || name.equals("")) {
					Toast.makeText(getBaseContext(), "不能为空", Toast.LENGTH_SHORT).show();
				} else {
					new Thread() {
						public void run() {
							mHandler.sendEmptyMessage(0);
							String device = Utils.getUUID(getBaseContext()).substring(8, 24);
							String url = Utils.getString(getBaseContext(),"baseurl", "")+ "checkloginname.php";
							url += "?device=" + device;
							// Unlike the phone number in step 1, the nickname passes through
							// Utils.encodeParam before it goes into the query string.
							url += "&login=" + Utils.encodeParam(nike);
							url += "&school=" + Const.schoolid;
							url += "&sign="+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device).substring(8, 24);
							try {
								JSONObject jb = Utils.getJson(url);
								String status = jb.getString("status");
								// Status "1" means the nickname is free; the values are saved and
								// the step advances to 4 only in that case.
								if (status.equals("1")) {
									mHandler.sendEmptyMessage(1);

									Utils.saveString(getBaseContext(), "mynike",nike);
									Utils.saveString(getBaseContext(), "myname", name);
									Utils.saveString(getBaseContext(),"registstep", "4");
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// initview touches views, so it is posted to the UI
											// thread instead of being called from the worker
											// thread.
											initview();
										}
									});
								} else {
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// Any status other than "1" is treated as the name
											// already being taken.
											Loaddialog.dismiss();
											Toast.makeText(getApplicationContext(), "该名称已经注册", Toast.LENGTH_SHORT).show();
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(3);

							}
						}
					}.start();
				}
			}
		});

		btn_ok2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				psw = et_psw.getText().toString();
				repsw = et_repsw.getText().toString();
				if (psw.equals("") || repsw.equals("")) {
					Toast.makeText(getBaseContext(), "不能为空", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (psw.equals(repsw)) {

						// Only the middle 16 hex characters of MD5(Const.pswsecret + password) are
						// kept; the raw password is never written to preferences.
						Utils.saveString(getBaseContext(), "mypsw", MD5Calculator.calculateMD5(Const.pswsecret + psw).substring(8, 24));
						Utils.saveString(getBaseContext(), "registstep", "3");
						// Runs on the UI thread inside the click handler, so it can redraw
						// directly without the handler.
						initview();
					} else {
						Toast.makeText(getBaseContext(), "两次输入不同！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		btn_ok1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				tel = et_tel.getText().toString();
				// Province and city are both required before the phone number is checked; choosing
				// a new province clears the city, so a stale city fails here.
				if (pname.equals("") || cname.equals("")) {
					Toast.makeText(getBaseContext(), "请选择省份和城市",
							Toast.LENGTH_SHORT).show();
				} else {
					if (isMobileNO(tel)) {
						new Thread() {
							public void run() {

								mHandler.sendEmptyMessage(0);
								String device = Utils.getUUID(getBaseContext()).substring(8, 24);
								String url = Utils.getString(getBaseContext(),"baseurl", "")+ "checkmobile.php";
								url += "?device=" + device;
								// The number is appended without encoding; isMobileNO has already
								// limited it to eleven digits.
								url += "&mobile=" + tel;
								url += "&school=" + Const.schoolid;
								url += "&sign="+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device).substring(8, 24);
								try {
									JSONObject jb = Utils.getJson(url);
									String status = jb.getString("status");

									// Status "1" means the number is free; step 1 data is saved
									// and the step moves to 2, while any other status sends code
									// 2, number already registered.
									if (status.equals("1")) {
										mHandler.sendEmptyMessage(1);

										Utils.saveString(getBaseContext(),"mypname", pname);
										Utils.saveString(getBaseContext(),"mypid", pid);
										Utils.saveString(getBaseContext(),"mycname", cname);
										Utils.saveString(getBaseContext(),"mycid", cid);
										Utils.saveString(getBaseContext(),"mytel", tel);
										Utils.saveString(getBaseContext(),"registstep", "2");
										mHandler.post(new Runnable() {

											@Override
											public void run() {
												initview();
											}
										});

									} else {
										mHandler.sendEmptyMessage(2);

									}

								} catch (Exception e) {
									e.printStackTrace();
									mHandler.sendEmptyMessage(3);

								}
							}
						}.start();
					} else {
						Toast.makeText(getBaseContext(), "手机号码格式不对",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the presence of result data is checked, so backing out of a picker leaves the
		// earlier choice in place.
		if (requestCode == 111 && data != null) {
			pname = data.getStringExtra("pname");
			pid = data.getStringExtra("pid");
			btn_getpro.setText(pname);
			// A new province clears the city so a city id from another province cannot be
			// submitted.
			cname = "";
			cid = "";
			btn_getcity.setText("选择城市");
		}
		if (requestCode == 222 && data != null) {
			cname = data.getStringExtra("cname");
			cid = data.getStringExtra("cid");
			btn_getcity.setText(cname);
		}
	}

	/**
	 * Returns true only for exactly eleven characters: a leading 1, a second character from the
	 * class in the pattern, then nine digits. For example, "13812345678" matches, while
	 * "12812345678" fails on its second digit.
	 */
	private static boolean isMobileNO(String mobiles) {
		// Short input is rejected before the pattern is compiled; longer input is rejected by the
		// anchored pattern.
		if (mobiles.length() < 11) {
			return false;
		} else {
			Pattern p = Pattern.compile("^[1][3,4,5,8][0-9]{9}$"); // 验证手机号
			Matcher m = p.matcher(mobiles);
			return m.matches();
		}
	}

	private void initview() {

		// Defaults to step 1 when no step has been saved yet.
		int type = Integer.valueOf(Utils.getString(getApplicationContext(),"registstep", "1"));

		// Each case shows one panel and colours its header red and the others black; any value
		// outside 1 to 4 leaves the views as they are.
		switch (type) {
		case 1:
			ll1.setVisibility(View.VISIBLE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.GONE);
			ll4.setVisibility(View.GONE);

			tv1.setTextColor(getResources().getColor(R.color.header_red));
			tv2.setTextColor(getResources().getColor(R.color.header_black));
			tv3.setTextColor(getResources().getColor(R.color.header_black));
			tv4.setTextColor(getResources().getColor(R.color.header_black));
			break;
		case 2:
			ll1.setVisibility(View.GONE);
			ll2.setVisibility(View.VISIBLE);
			ll3.setVisibility(View.GONE);
			ll4.setVisibility(View.GONE);

			tv1.setTextColor(getResources().getColor(R.color.header_black));
			tv2.setTextColor(getResources().getColor(R.color.header_red));
			tv3.setTextColor(getResources().getColor(R.color.header_black));
			tv4.setTextColor(getResources().getColor(R.color.header_black));
			break;
		case 3:
			ll1.setVisibility(View.GONE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.VISIBLE);
			ll4.setVisibility(View.GONE);

			tv1.setTextColor(getResources().getColor(R.color.header_black));
			tv2.setTextColor(getResources().getColor(R.color.header_black));
			tv3.setTextColor(getResources().getColor(R.color.header_red));
			tv4.setTextColor(getResources().getColor(R.color.header_black));
			break;
		case 4:
			ll1.setVisibility(View.GONE);
			ll2.setVisibility(View.GONE);
			ll3.setVisibility(View.GONE);
			ll4.setVisibility(View.VISIBLE);

			tv1.setTextColor(getResources().getColor(R.color.header_black));
			tv2.setTextColor(getResources().getColor(R.color.header_black));
			tv3.setTextColor(getResources().getColor(R.color.header_black));
			tv4.setTextColor(getResources().getColor(R.color.header_red));
			break;
		}
	}

	private void findview() {

		ll1 = findViewById(R.id.ll_step_1);
		ll2 = findViewById(R.id.ll_step_2);
		ll3 = findViewById(R.id.ll_step_3);
		ll4 = findViewById(R.id.ll_step_4);

		tv1 = (TextView) findViewById(R.id.tv_regist_h1);
		tv2 = (TextView) findViewById(R.id.tv_regist_h2);
		tv3 = (TextView) findViewById(R.id.tv_regist_h3);
		tv4 = (TextView) findViewById(R.id.tv_regist_h4);

		btn_ok1 = (Button) findViewById(R.id.btn_regist_1ok);
		btn_ok2 = (Button) findViewById(R.id.btn_regist_2k);
		btn_ok3 = (Button) findViewById(R.id.btn_regist_3ok);
		btn_ok4 = (Button) findViewById(R.id.btn_regist_4ok);

		btn_getcity = (Button) findViewById(R.id.regist_city);
		btn_getpro = (Button) findViewById(R.id.regist_prove);

		et_tel = (EditText) findViewById(R.id.et_regist_tel);
		et_psw = (EditText) findViewById(R.id.et_regist_psw);
		et_repsw = (EditText) findViewById(R.id.et_regist_repsw);
		et_nike = (EditText) findViewById(R.id.et_regist_nike);

		et_name = (EditText) findViewById(R.id.et_name);
		et_mid = (EditText) findViewById(R.id.et_regist_mid);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Always returns true, so every code counts as handled, including the unused code 4.
		switch (msg.what) {
		case 0:
			Loaddialog.show();
			
			break;

		case 1:
			Loaddialog.dismiss();
			
			break;

		case 2:
			Loaddialog.dismiss();
			Toast.makeText(getBaseContext(), "号码已经注册", Toast.LENGTH_SHORT).show();
			break;

		case 3:
			Loaddialog.dismiss();
			Toast.makeText(getBaseContext(), "网络异常", Toast.LENGTH_SHORT).show();
			break;

		case 5:
			
			Loaddialog.dismiss();
			Toast.makeText(getBaseContext(), "注册失败", Toast.LENGTH_SHORT).show();
			// Resetting the saved step sends the user back through the whole flow; the values
			// saved in earlier steps stay in preferences and are overwritten when those steps run
			// again.
			Utils.saveString(getBaseContext(), "registstep", "1");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					initview();	
				}
			});
			break;
		case 6:
			// Clears the step 1 and step 2 keys and the step marker so the next sign-up starts at
			// step 1; the nickname, name and middle-school keys are left in place.
			Utils.removeString(RegistActivity.this, "mypname");
			Utils.removeString(RegistActivity.this, "mypid");
			Utils.removeString(RegistActivity.this, "mycname");
			Utils.removeString(RegistActivity.this, "mycid");
			Utils.removeString(RegistActivity.this, "mytel");
			Utils.removeString(RegistActivity.this, "mypsw");
			Utils.removeString(RegistActivity.this, "registstep");
			// Resets the static message counter in MyFragment for the newly registered user.
			MyFragment.newstrmsgnum = 0;
			Loaddialog.dismiss();
			Toast.makeText(getBaseContext(), "注册成功", Toast.LENGTH_SHORT).show();
			finish();
			break;
		case 7:
				
			Loaddialog.dismiss();
			Toast.makeText(getBaseContext(), "重复注册", Toast.LENGTH_SHORT).show();
			break;
		}
		return true;
	}
}
