/*
 * Full-width bottom popup with five share targets, a copy-link button and a close button. Each
 * share button maps to a Platform and passes title, url and image url to UMShareService, whose
 * listener shows the result in a toast. The link button puts the url on the clipboard. Every
 * click, handled or not, then dismisses the popup.
 */
package com.elrinex.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.umeng.socialize.UMShareService;
import com.umeng.socialize.UMShareService.Platform;

/**
 * 底部分享面板: 选一个平台, 把标题, 链接和图片交给分享服务, 提示结果后关闭
 */
public class CustomShareBoard extends PopupWindow implements OnClickListener {

	private Activity mActivity;
	private String mImgUrl;
	private String mTitle;
	private String mUrl;

	public CustomShareBoard(Activity activity, String imgUrl, String title, String url) {
		super(activity);
		mActivity = activity;
		mImgUrl = imgUrl;
		mTitle = title;
		mUrl = url;
		View rootView = LayoutInflater.from(activity).inflate(R.layout.custom_board, null);
		rootView.findViewById(R.id.wechat).setOnClickListener(this);
		rootView.findViewById(R.id.wechat_circle).setOnClickListener(this);
		rootView.findViewById(R.id.qq).setOnClickListener(this);
		rootView.findViewById(R.id.qzone).setOnClickListener(this);
		rootView.findViewById(R.id.sina).setOnClickListener(this);
		rootView.findViewById(R.id.link).setOnClickListener(this);
		rootView.findViewById(R.id.close_pop).setOnClickListener(this);
		setContentView(rootView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable so the popup takes input, including the back key that dismisses it.
		setFocusable(true);
		// 有背景点外面才会关闭
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setOutsideTouchable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wechat:
			performShare(Platform.WEIXIN, v);
			break;
		case R.id.wechat_circle:
			performShare(Platform.WEIXIN_CIRCLE, v);
			break;
		case R.id.qq:
			performShare(Platform.QQ, v);
			break;
		case R.id.qzone:
			performShare(Platform.QZONE, v);
			break;
		case R.id.sina:
			performShare(Platform.SINA, v);
			break;
		case R.id.link:
			ClipboardManager cm = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			// The title becomes the clip's label and the url its text, so only the url is pasted.
			cm.setPrimaryClip(ClipData.newPlainText(mTitle, mUrl));
			Toast.makeText(mActivity, "链接已复制", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		// Runs right after the share call is made, so the result toast comes after the board is
		// gone. That toast uses mActivity, not the popup, as its context.
		dismiss();
	}

	private void performShare(Platform platform, View label) {
		// the toast names the platform as the board labels it
		final CharSequence name = ((TextView) label).getText();
		new UMShareService().postShare(platform, mTitle, mUrl, mImgUrl, new UMShareService.ShareListener() {
			@Override
			public void onComplete(Platform platform, int code) {
				// Any code other than SUCCESS is shown with its number after the platform label,
				// such as the label followed by 分享失败 [code].
				String result = code == UMShareService.SUCCESS ? "分享成功" : "分享失败 [" + code + "]";
				Toast.makeText(mActivity, name + result, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
