/*
 * Lets the logged-in user edit a stored "prize" text. The field is pre-filled from preferences
 * under the user's key. Submit sends the text as a GET query with act=prize to
 * "information_modify2.php" on a background thread. On status "1" the server's "backprize" value
 * is saved under the same key and the screen closes. Results reach the UI through handler codes
 * 10, 0 and 1.
 */
package com.elrinex.school;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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

public class GetPrizeActivity extends Activity implements OnClickListener {

	private GetPrizeActivity main;
	private EditText edittext;
	private Button submitBn;
	private ImageButton mBackIB;
	String uid;
	private String prize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_prize);
		main = this;
		uid = Utils.getString(main, "userid", "");
		// The preference key is the user id followed by "userprize", so each user keeps a separate
		// saved value.
		prize = Utils.getString(main, uid + "userprize", "");
		submitBn = (Button) findViewById(R.id.submit_get_prize);
		submitBn.setOnClickListener(this);
		mBackIB = (ImageButton) findViewById(R.id.get_prize_btn_back);
		mBackIB.setOnClickListener(this);
		edittext = (EditText) findViewById(R.id.get_prize_edit);
		edittext.setText(prize);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.get_prize_btn_back:
			super.onBackPressed();
			break;
		case R.id.submit_get_prize:
			getDataProgress();
			break;
		}
	}

	public void getDataProgress() {
		new Thread() {

			@Override
			public void run() {
				String etStr = edittext.getText().toString();
				
				
				// Null, empty or whitespace-only input sends code 10 and returns before any
				// request is made.
				if (etStr == null || etStr.trim().length()==0) {handler.sendEmptyMessage(10);return;}
				String device = Utils.getUUID(main).substring(8, 24);
				String url = Utils.getString(main, "baseurl", "") + "information_modify2.php";
				url += "?device=" + device;
				url = url + "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(main, "userid", "");
				url += "&token=" + Utils.getString(main, "token", "");
				String sign = MD5Calculator.calculateMD5("zhaoshengapp"+ device).substring(8, 24);
				url = url + "&sign=" + sign;

				url = url + "&act=prize";
				// The free text is passed through encodeParam because it goes straight into the
				// query string.
				url = url + "&prize=" + Utils.encodeParam(etStr);

				JSONObject jo = Utils.getJson(url);
				if (jo == null) {
					handler.sendEmptyMessage(1);
				} else {
					// the token is left out of the log
					System.out.println("jo === "+jo+"    url == "+url.substring(0, url.indexOf("&token=")));
					try {
						if(jo.getString("status").equals("1")){
							// The value saved is the server's "backprize", not the typed text. It
							// pre-fills the field the next time the screen opens.
							Utils.saveString(main, uid+"userprize", jo.getString("backprize"));
							handler.sendEmptyMessage(0);
						}else {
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
	 * Created during field initialization on the main thread. Code 10 means the input was empty, 0
	 * means success and closes the screen, and 1 covers a null reply or a status other than "1".
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				Toast.makeText(main, "描述信息不能为空", Toast.LENGTH_SHORT).show();
				break;
			case 0:
				Toast.makeText(main, "提交成功", Toast.LENGTH_SHORT).show();
				GetPrizeActivity.this.finish();
				break;
			case 1:
				Toast.makeText(main, "提交失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};
}
