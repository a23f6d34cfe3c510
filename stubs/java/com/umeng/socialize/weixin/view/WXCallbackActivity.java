/*
 * Stand-in for the Umeng social SDK's WeChat callback Activity
 * (com.umeng.socialize.weixin.view.WXCallbackActivity), which no repository serves.
 * WeChat opens <package>.wxapi.WXEntryActivity with the share result; there is no WeChat here,
 * so the stand-in just closes, as the SDK's activity does once it has handed the result on.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
