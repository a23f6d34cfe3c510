/*
 * Password-recovery form. Submit validates the email first and then the mobile number, and shows a
 * toast for the first one that fails. Valid input goes to upLoadDataToNet, which POSTs a signed
 * form to "password.php" on a background thread. The thread reports back to mHandler with message
 * codes: 100 shows the dialog, 0 means success and closes the screen, 1 means the email and phone
 * did not match, and 2 (or any other code) means a network error.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.king.school.R;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 找回密码
 */
public class FindPassWordActivity extends Activity implements OnClickListener {
	
	private RelativeLayout mSubmit;
	private EditText myEmail;
	private EditText myPhone;
	private ImageButton mIBBack;
	/**
	 * Not cancelable and not dismissed by an outside touch. It is shown only by message 100 and
	 * dismissed by every result message.
	 */
	public ProgressDialog Loaddialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);
		
		mSubmit=(RelativeLayout)findViewById(R.id.find_password_submit_rl);
		mSubmit.setOnClickListener(this);
		
		
		myEmail=(EditText)findViewById(R.id.find_password_input);
		myPhone=(EditText)findViewById(R.id.find_phone_input);
		mIBBack = (ImageButton)findViewById(R.id.find_password_btn_back);
		mIBBack.setOnClickListener(this);
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_password_btn_back:
			finish();
			break;
		// Each failed check toasts and breaks out of the switch, so the request is sent only when
		// both the email and the phone pass.
		case R.id.find_password_submit_rl:		
			String email = myEmail.getText().toString();
			if (!Utils.isEmail(email)) {
				Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
				break;
			}			
			String phone = myPhone.getText().toString();
			if (!Utils.isMobileNO(phone)) {
				Toast.makeText(this, "手机号格式不正确", Toast.LENGTH_SHORT).show();				 
				break;
			}
			//提交到网络
			upLoadDataToNet(phone,email);
			
			break;
		 
		}
	}
	/** 
     * 上传数据到网络 
     */  
    public void upLoadDataToNet(final String mobile, final String email) {          
        new Thread() {  
            @Override  
            public void run() { 
                // Message 100 is queued first so the dialog is shown on the UI thread while this
                // thread waits on the network.
                mHandler.sendEmptyMessage(100);
                
                String uploadUrl = Utils.getString(getBaseContext(), "baseurl", "")+"password.php";  
                try {  
                     
                    HttpPost httpRequest = new HttpPost(uploadUrl);  
                    List<NameValuePair> params = new ArrayList<NameValuePair>();  
                    // The device is characters 8 to 23 of the UUID. The sign is characters 8 to 23
                    // of the MD5 of a fixed prefix plus that device.
                    String device = Utils.getUUID(getBaseContext()).substring(8, 24);  
                    params.add(new BasicNameValuePair("device", device));  
                    params.add(new BasicNameValuePair("school", Const.schoolid));  
                    params.add(new BasicNameValuePair("sign", MD5Calculator.calculateMD5("zhaoshengapp"+device).substring(8, 24)));  
                    params.add(new BasicNameValuePair("mobile", mobile));
                    params.add(new BasicNameValuePair("email", email));
                    // The form is URL-encoded as UTF-8, so non-ASCII text in the email or mobile
                    // fields is percent-encoded.
                    httpRequest.setEntity(new UrlEncodedFormEntity(  
                            params, "UTF-8"));  
                    HttpResponse httpResponse = new DefaultHttpClient()  
                            .execute(httpRequest);  
                     
                    // A non-200 HTTP status sends code 2, the same as an exception, so both show
                    // the same network-error toast.
                    if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { 
                        String strResult = EntityUtils.toString(httpResponse  
                                .getEntity());  
                        System.out.println("strResult === "+strResult);
                        JSONObject jb = new JSONObject(strResult);
                        // Status "1" maps to code 0. Any other status maps to code 1, the mismatch
                        // message. A missing status key throws and becomes code 2 through the
                        // catch.
                        if(jb.getString("status").equals("1"))
                        {
                        	mHandler.sendEmptyMessage(0);//发送成功
                        }else{
                        	mHandler.sendEmptyMessage(1);//发送失败
                        }
                    } else {
                        mHandler.sendEmptyMessage(2);
                    }
                } catch (Exception e) {  
                    e.printStackTrace();  
                    mHandler.sendEmptyMessage(2);
                }  
            }  
  
        }.start();  
    }  
    
    /**
     * Built during field initialization on the main thread, so handleMessage runs on the UI
     * thread. The default branch covers code 2 and any unknown code.
     */
    private Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) { 
            case 100:
            	Loaddialog.show();
            	break;
            case 0:
            	Loaddialog.dismiss();
            	Toast.makeText(FindPassWordActivity.this, "你的请求已经成功提交，请注意查收邮件", Toast.LENGTH_SHORT).show();
            	FindPassWordActivity.this.finish();
            	break;
            case 1:
            	Loaddialog.dismiss();
            	Toast.makeText(FindPassWordActivity.this, "你输入的邮箱、手机号不匹配，请你重新核对", Toast.LENGTH_SHORT).show();
            	break;
            default:
            	Loaddialog.dismiss();
            	Toast.makeText(FindPassWordActivity.this, "网络错误", Toast.LENGTH_SHORT).show();
            	break;
            }     
        }  
    };  
}
