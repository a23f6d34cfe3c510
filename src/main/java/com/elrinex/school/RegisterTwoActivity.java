/*
 * The second registration step: it collects a province and a city from picker screens, plus a
 * phone number, email and middle school, and passes them with the incoming role to
 * RegisterThreeActivity. Each picker is started for a result, and onActivityResult stores the
 * returned name and id, so a city can only be picked once a province id exists. The OK button
 * checks the fields in a fixed order and stops at the first bad one. Both back paths restart step
 * one instead of simply returning.
 */
package com.elrinex.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.util.Utils;

public class RegisterTwoActivity extends Activity implements View.OnClickListener {
	private ImageButton mRegisterTwoBack;
	private Button mProvince;
	private Button mCity;
	private Button mBnOk;
	private Intent i;
	private EditText mMidSchool;
	private EditText mPhone;
	private EditText mEmail;
	private String cname;
	/**
	 * pname and pid are static, so they are shared by every instance and keep the last chosen
	 * province when the screen is opened again, while cname and cid start null each time.
	 */
	private static String pname;
	private static String pid;
	private String cid;
	private String role;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_two);
		initView();
		// role is not read here; it is only forwarded unchanged to step three.
		role = this.getIntent().getStringExtra("role");
	}

	private void initView() {
		mProvince = (Button) findViewById(R.id.regist_two_prove); // 选择省份的btn id
		mProvince.setOnClickListener(this);
		mCity = (Button) findViewById(R.id.regist_two_city);
		mCity.setOnClickListener(this);
		mBnOk = (Button) findViewById(R.id.btn_regist_two_ok);
		mBnOk.setOnClickListener(this);

		mMidSchool = (EditText) findViewById(R.id.et_regist_two_middle);
		mPhone = (EditText) findViewById(R.id.et_regist_two_tel);
		mRegisterTwoBack = (ImageButton) findViewById(R.id.regist_two_back);
		mEmail = (EditText) findViewById(R.id.et_regist_two_email);

		mRegisterTwoBack.setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 111 matches the province picker started in onClick. Choosing a province clears the
		// city, so a city from an earlier province can never be submitted with the new one.
		if (requestCode == 111 && data != null) {
			pname = data.getStringExtra("pname");
			System.out.println("pname == " + pname);
			pid = data.getStringExtra("pid");
			mProvince.setText(pname);
			cname = null;
			cid = null;
			mCity.setText("选择城市");
		}

		// Code 222 is the city picker; the province label is rewritten from the static pname.
		if (requestCode == 222 && data != null) {
			cname = data.getStringExtra("cname");
			cid = data.getStringExtra("cid");
			mCity.setText(cname);
			mProvince.setText(pname);
			System.out.println("pname == " + pname);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.regist_two_back:
			Intent intent = new Intent(this, RegisterActivityOne.class);
			startActivity(intent);
			finish();
			break;
		case R.id.regist_two_prove:
			i = new Intent(this, ListProvActivity.class);
			startActivityForResult(i, 111);
			break;
		case R.id.regist_two_city:

			// The city picker needs the province id as its "pid" extra. With no province chosen, a
			// toast is shown instead.
			if (pid != null && !pid.equals("")) {
				i = new Intent(this.getBaseContext(), ListCityActivity.class);
				i.putExtra("pid", pid);
				this.startActivityForResult(i, 222);
			} else {
				Toast.makeText(getApplicationContext(), "请先选择省份",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btn_regist_two_ok: {
			// The Intent is built before validation. Each check returns on its first failure, so
			// only one toast appears and nothing is started until all five fields pass.
			i = new Intent(this, RegisterThreeActivity.class);
			i.putExtra("role", role);

			// 限制输入内容
			if (pname == null) {
				Toast.makeText(this, "省份不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// pname is checked but pid is sent as "province"; onActivityResult always sets
				// both together.
				i.putExtra("province", pid);
			}
			if (cname == null) {
				Toast.makeText(this, "地区不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else {
				i.putExtra("city", cid);
			}
			String phone = mPhone.getText().toString();
			// Utils.isMobileNO decides the format. The value is sent under the key "mibile_phone"
			// exactly as spelled, which step three must read.
			if (phone == null || !Utils.isMobileNO(phone)) {
				Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();
				return;
			} else {
				i.putExtra("mibile_phone", phone);
			}
			String emailStr = mEmail.getText().toString();
			if (emailStr == null || !Utils.isEmail(emailStr)) {
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				return;
			} else {
				i.putExtra("email", emailStr);
			}
			String midSchool = mMidSchool.getText().toString();
			// Input of only whitespace is rejected, but the untrimmed text is what gets sent.
			if (midSchool == null || midSchool.trim().length() == 0) {
				Toast.makeText(this, "中学不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else {
				i.putExtra("mid_school", midSchool);
			}
			startActivity(i);
			finish();
			break;
		}

		}
	}

	/**
	 * The system back key behaves like the on-screen back button: it starts step one again and
	 * closes this screen.
	 */
	public void onBackPressed() {
		Intent intent = new Intent(this, RegisterActivityOne.class);
		startActivity(intent);
		finish();
	}
}
