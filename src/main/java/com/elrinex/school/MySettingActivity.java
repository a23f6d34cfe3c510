/*
 * Shows the settings menu, routes each row to its screen, and handles update download and logout
 * in place. initView reads the stored download address once. A non-empty value shows the red mark
 * and makes the update row offer to open that address in an external viewer. The login section and
 * logout button appear only while Utils.haslogin reports a session. Logout clears the stored
 * credentials and hides those views again without leaving the screen.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.fragment.MyFragment;
import com.elrinex.util.Utils;

/**设置
 * */
public class MySettingActivity extends Activity implements View.OnClickListener{

	private ImageButton mBackIB;
	private RelativeLayout mPassWordRL,mFindPassWordRL,mSetMsgRL,mSetUpdateRL,mAboutOurRL,mFeedBackRL ;
	private LinearLayout loginLayout;
	/**
	 * Reused by each navigation branch in onClick; it holds only the most recent target.
	 */
	private Intent intent;
	private Button mLoginOut;
	/**
	 * Read once in initView, so a download address stored after the screen opens is not seen until
	 * the activity is recreated.
	 */
	private String downurl;
	private  ImageView iv_red;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_setting);
		
		initView();
	}

	private void initView() {
		mPassWordRL = (RelativeLayout) findViewById(R.id.me_setting_update_password);
		mPassWordRL.setOnClickListener(this);
		mFindPassWordRL = (RelativeLayout) findViewById(R.id.me_setting_findpassword);
		mFindPassWordRL.setOnClickListener(this);
		mSetMsgRL = (RelativeLayout) findViewById(R.id.me_setting_message);
		mSetMsgRL.setOnClickListener(this);
		mSetUpdateRL = (RelativeLayout) findViewById(R.id.me_setting_update);
		mSetUpdateRL.setOnClickListener(this);
		mAboutOurRL = (RelativeLayout) findViewById(R.id.me_setting_about_our);
		mAboutOurRL.setOnClickListener(this);
		mFeedBackRL = (RelativeLayout) findViewById(R.id.me_setting_feedback);
		mFeedBackRL.setOnClickListener(this);
		
		loginLayout = (LinearLayout) findViewById(R.id.lllll);
		
		mBackIB = (ImageButton) findViewById(R.id.me_setting__btn_back);
		mBackIB.setOnClickListener(this);
		mLoginOut = (Button) findViewById(R.id.btn_logout);
		mLoginOut.setOnClickListener(this);
		iv_red = (ImageView) findViewById(R.id.me_setting_ivred);
		downurl = Utils.getString(this, "download", "");
		if(downurl.equals("")){
			iv_red.setVisibility(View.GONE);
		}else{
			iv_red.setVisibility(View.VISIBLE);
		}
		// Visibility is decided once here; after logout, onClick hides the same two views itself.
		if(Utils.haslogin(this)){
			loginLayout.setVisibility(View.VISIBLE);
			mLoginOut.setVisibility(View.VISIBLE);
		}else{
			loginLayout.setVisibility(View.GONE);
			mLoginOut.setVisibility(View.GONE);
		}
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.me_setting__btn_back :
			super.onBackPressed();
			break;
		case R.id.me_setting_update_password :
			intent = new Intent(this, UpdatePassWordActivity.class);
			startActivity(intent);
			break;
		case R.id.me_setting_findpassword :
			intent = new Intent(this, FindPassWordActivity.class);
			startActivity(intent);
			break;
		case R.id.me_setting_feedback :
			intent = new Intent(this, FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.me_setting_update :
			// An empty address means no update. Otherwise the confirm button hands the address to
			// ACTION_VIEW, and cancel only closes the dialog.
			if(downurl.equals("")){
				Toast.makeText(this, "没有更新", Toast.LENGTH_LONG).show();
				
			}else {
				new AlertDialog.Builder(this)  
				.setTitle("下载更新？")  
				.setIcon(android.R.drawable.ic_dialog_info)   
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int which) {  
					Uri uri = Uri.parse(downurl);  
					Intent it = new Intent(Intent.ACTION_VIEW, uri);  
					startActivity(it); 
					}  
				})  
			.setNegativeButton("取消", null)  
			.show();  
			}
			break;
		case R.id.me_setting_about_our :
			// The about-page address is fixed, with its query values written into the string
			// instead of being built from stored settings.
			String url = "http://app.example/interface/html/html.about.php?device=DEVICE_ID_PLACEHOLDER&school=2&user=24&token=TOKEN_PLACEHOLDER&sign=SIGN_PLACEHOLDER";
			intent = new Intent(getApplicationContext(), WebActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
			break;
		case R.id.btn_logout :
			// The user id is copied to olduid before userid is removed; reversing the order would
			// store an empty string.
			String olduid = Utils.getString(this, "userid", "");
			Utils.saveString(MySettingActivity.this, "olduid", olduid);
			Utils.removeString(this, "userid");
			Utils.removeString(this, "token");
			Utils.removeString(this, "admin");
			
			// Zeroes the static counter newstrmsgnum in MyFragment, which is shared across the
			// process, as part of signing out.
			MyFragment.newstrmsgnum = 0;
			Toast.makeText(this, "退出成功", Toast.LENGTH_LONG).show();

			// The activity stays open; only the logged-in views are hidden.
			loginLayout.setVisibility(View.GONE);
			mLoginOut.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

}
