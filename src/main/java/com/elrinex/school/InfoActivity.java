/*
 * Opens one content item, chosen by cid, in a WebView with JavaScript on, and lets the user share
 * the page being shown. The request URL is built from the stored baseurl, a device id and a sign,
 * as on the list screens. Links followed in the page load in the same view and replace url, so the
 * share board gets the last followed link or the first page.
 */
package com.elrinex.school;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.king.school.R;
import com.elrinex.util.Const;
import com.elrinex.util.CustomShareBoard;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

public class InfoActivity extends Activity implements View.OnClickListener{
	private String cid;
	private WebView wb;
	/**
	 * url holds the address without user and token; flagStr comes from the "service" extra.
	 */
	private String url="",imgUrl,title,flagStr="0";
	private ImageView mShareIv;
	private ImageButton btn_back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		Intent intent = getIntent();
		cid = intent.getStringExtra("cid");
		title = intent.getStringExtra("title");
		imgUrl = intent.getStringExtra("imgUrl");
		// The caller must pass "service", since a null value throws at the equals check below.
		flagStr=intent.getStringExtra("service");
		String device = Utils.getUUID(this).substring(8, 24);
		url = Utils.getString(InfoActivity.this, "baseurl", "");
		url = url + "html/html.content.php";
		url = url + "?device=" + device;
		// For service "5" the school parameter is left out.
		if(!flagStr.equals("5")){
			url = url + "&school=" + Const.schoolid;
		}
		url = url + "&cid=" + cid;
		url = url + "&sign="+MD5Calculator.calculateMD5("YOUR_SIGN_SALT"+device).substring(8, 24);
		wb = (WebView) findViewById(R.id.wv);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.requestFocus();
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String murl) {
				view.loadUrl(murl);
				url = murl;
				return true;
			}
		});		
		// The user and token go with the page request only, not into the shared link.
		wb.loadUrl(url + "&user="+Utils.getString(this, "userid", "") + "&token="+Utils.getString(this, "token", ""));
		
		mShareIv = (ImageView) findViewById(R.id.btn_main_right);
		mShareIv.setOnClickListener(this);
		
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		case R.id.btn_main_right:
			postShare();
			break;

		default:
			break;
		}
	}


	/*
	 * 分享第三方应用
	 */
	private void postShare() {
		// Passes the image, title and latest url to the share board, opened at the bottom of the
		// window.
		CustomShareBoard shareBoard = new CustomShareBoard(InfoActivity.this, imgUrl, title,url);
		shareBoard.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

}
