/*
 * Empty subclass of the Umeng social SDK's WXCallbackActivity that inherits all of its behaviour.
 */
package com.king.school.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
	
}
