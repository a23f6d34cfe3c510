/*
 * Lets the user edit and submit a self-evaluation text. onCreate fills the editor from a value
 * cached in preferences under the user id plus userself_evaluation. Submit runs getDataProgress on
 * a worker thread, which sends the text to information_modify2.php with act=self; on status 1 it
 * caches the server's backself value under the same key. The worker reports back through handler
 * messages: 0 for success, which closes the screen, and 1 for failure.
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

/**自我评价
 * */
public class MySelfEvelActivity extends Activity implements View.OnClickListener{

	private ImageButton mBackIB;
	private EditText edittext;
	private Button submitBn;
	String uid;
	private String self_evaluation;

	private MySelfEvelActivity main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myself_evel);
		main = this;
		uid = Utils.getString(main, "userid", "");
		// The key is prefixed with the user id so each account on the device keeps its own cached
		// text.
		self_evaluation = Utils.getString(main, uid+"userself_evaluation", "");
		

		mBackIB = (ImageButton) findViewById(R.id.myself_evel_btn_back);
		mBackIB.setOnClickListener(this);
		
		submitBn = (Button) findViewById(R.id.submit_myself_evel);
		submitBn.setOnClickListener(this);
		edittext = (EditText) findViewById(R.id.myself_evel_edit);
		edittext.setText(self_evaluation);
		
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.myself_evel_btn_back :
			super.onBackPressed();
			break;
		case R.id.submit_myself_evel :
			
			getDataProgress();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Built on the main thread, so handleMessage runs there and may show toasts and finish the
	 * activity.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0 :
				Toast.makeText(main, "提交成功", Toast.LENGTH_SHORT).show();
				finish();
									
				break;
			case 1 :
				Toast.makeText(main, "提交失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};

	public void getDataProgress(){

		new Thread(){
			public void run() {
				// 获取提交数据
				final String etStr = edittext.getText().toString();
				// Text made only of whitespace counts as empty and is never sent.
				if (etStr != null && etStr.trim().length() != 0) {
					String device = Utils.getUUID(main).substring(8, 24);//设备ID

					String url = Utils.getString(main,"baseurl", "");
					url += "information_modify2.php";//基本信息接口
					url += "?device=" + device;
					url += "&school=" + Const.schoolid;
					url += "&user="+ Utils.getString(main, "userid","");
					url += "&token="+ Utils.getString(main, "token","");
					url += "&sign="+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+ device).substring(8, 24);
					url += "&act=self";
					// Only the typed text goes through encodeParam; the other query values are
					// appended as stored.
					String url_OK = url + "&self=" + Utils.encodeParam(etStr);
					JSONObject jo = Utils.getJson(url_OK);
					if (jo == null){
						handler.sendEmptyMessage(1);//网络错误
					}else {
						try {
							String status = jo.getString("status");
							if (status.equals("1")) {
								// Caches the server's backself field, not the typed text, so the
								// editor later shows what the server returned.
								Utils.saveString(main, uid+"userself_evaluation", jo.getString("backself"));
								handler.sendEmptyMessage(0);
							}else{
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e) {
							// A malformed reply only prints the stack trace; no message is sent,
							// so the user sees no toast.
							e.printStackTrace();
						}
								
						
					}
				} else {
					// Toast 需在主线程显示
					handler.post(new Runnable() {
						public void run() {
							Toast.makeText(main, "描述信息不能为空", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
		
	}


}
