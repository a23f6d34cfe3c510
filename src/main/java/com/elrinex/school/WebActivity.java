/*
 * Loads the address from the "url" extra into a WebView with JavaScript on, and closes when the
 * back button is pressed.
 */
package com.elrinex.school;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.king.school.R;

/**
 * Shows the page given in the "url" extra (about page, find password) in a WebView.
 */
public class WebActivity extends Activity implements View.OnClickListener{
	private WebView wb;
	private ImageButton btn_back;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		url = getIntent().getStringExtra("url");
		wb = (WebView) findViewById(R.id.webView);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.requestFocus();
		// Loading the link in this view and returning true keeps every followed link inside this
		// WebView instead of handing it to another app.
		wb.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String murl) {
				view.loadUrl(murl);
				return true;
			}
		});
		wb.loadUrl(url);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			break;
		default:
			break;
		}
	}
}
