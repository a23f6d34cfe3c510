/*
 * Lists group notice items, showing the poster's role label, name, time, content and thumbnail,
 * plus a reviewer section with the reviewer's role, name and time for rows that qualify. Each bind
 * writes the row position into view tags so the shared click listeners resolve the current item
 * when tapped. A row tap calls sharePopup2, which builds a full-screen PopupWindow for that item
 * and caches it in mPopupWindow3 until a dismissal clears the field, so the next tap builds it
 * again for the new item. Sections of the popup open ConversationActivity for the poster or for
 * the reviewer.
 */
package com.elrinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.QunZuBean;
import com.elrinex.school.ConversationActivity;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class DenyQunZuTongZhiAdapter extends BaseAdapter {
	/**
	 * Held as an Activity rather than a Context because sharePopup2 reads the screen size through
	 * getWindowManager and the taps call startActivity on it.
	 */
	private Activity mContext;
	private FinalBitmap fb;
	private List<QunZuBean> beans;
	private PopupWindow mPopupWindow3;
	// 是否定义老师身份
	private String userAdmin;
	public DenyQunZuTongZhiAdapter(Activity context,ArrayList<QunZuBean> denyQunZuBeans){
	
		this.mContext = context;
		this.beans = denyQunZuBeans;
		fb = FinalBitmap.create(mContext);
		// Read once; the value "0" hides the reviewer section on every row and in the popup and
		// shows only the login name there.
		userAdmin = Utils.getString(mContext, "admin", "");
	}
	@Override
	public int getCount() {
		
		return beans == null ? 0 : beans.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
	
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.adapter_student_denymsglist, null);
			mHolder = new ViewHolder();
			mHolder.mPlayer = (TextView) convertView.findViewById(R.id.deny_msglist_user_play);
			mHolder.mTimeTV = (TextView) convertView.findViewById(R.id.deny_msglist_time);
			mHolder.mContentTV = (TextView) convertView.findViewById(R.id.deny_msglist_content);
			mHolder.mName = (TextView) convertView.findViewById(R.id.deny_msglist_name);
			mHolder.mSmallIcon = (ImageView) convertView.findViewById(R.id.deny_msglist_img);
			mHolder.mSHPlayer = (TextView) convertView.findViewById(R.id.deny_msglist_sh_player);
			mHolder.mSHName = (TextView) convertView.findViewById(R.id.deny_msglist_sh_name);
			mHolder.mSHTime = (TextView) convertView.findViewById(R.id.deny_msglist_sh_time);
			mHolder.mSHRl = (LinearLayout) convertView.findViewById(R.id.deny_consutation_shen_ll);
			convertView.setTag(mHolder);
		}else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Position tags on the name and content views let the listeners look up the item at tap
		// time, after the row may have been recycled to another position.
		mHolder.mName.setTag(position);
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = (Integer) v.findViewById(R.id.deny_msglist_name).getTag();
				Intent i = new Intent(mContext,ConversationActivity.class);
				i.putExtra("isuser", "1");
				i.putExtra("yourid", beans.get(index).uid);
				i.putExtra("name", beans.get(index).loginname);
				i.putExtra("pic", beans.get(index).pic);
				i.putExtra("group_number", "");
				mContext.startActivity(i);
			}
		});
		QunZuBean bean = beans.get(position);
		
		mHolder.mContentTV.setTag(position);
		mHolder.mContentTV.setText(bean.content);
		// teacherlevel must hold an integer; null or non-numeric text makes parseInt throw
		// NumberFormatException and aborts the bind.
		final int teacherLevel = Integer.parseInt(bean.teacherlevel);
		// Levels other than 1 to 3 clear the label, which a recycled row may still hold.
		switch (teacherLevel) {
			case 1:
				mHolder.mPlayer.setText("老师");
				break;
			case 2:
				mHolder.mPlayer.setText("组长");
				break;
			case 3:
				mHolder.mPlayer.setText("管理");
				break;
			default:
				mHolder.mPlayer.setText("");
				break;
		}
		// Any positive level shows the real name with the login name in brackets, so tTrueName "T"
		// and loginname "u1" give "T(u1)"; level 0 or below shows the login name alone.
		if(teacherLevel > 0){
			mHolder.mName.setText(bean.tTrueName+"("+bean.loginname+")");
		}else {
			mHolder.mName.setText(bean.loginname);
		}
		mHolder.mTimeTV.setText(bean.addtime);
		// The thumbnail is hidden when the item has no small-image URL, and set visible again
		// otherwise because a recycled row may have hidden it.
		String smallIcon = bean.small;
		if(smallIcon == null || smallIcon.length() == 0){
			mHolder.mSmallIcon.setVisibility(View.GONE);
		}else {
			mHolder.mSmallIcon.setVisibility(View.VISIBLE);
			fb.display(mHolder.mSmallIcon,bean.small);
		}
		// The reviewer section shows only for levels 1 or below while userAdmin is not "0"; level
		// 2 hides it, and level 0 with userAdmin "1" shows it.
		if(teacherLevel > 1 || userAdmin.equals("0")){
			mHolder.mSHRl.setVisibility(View.GONE);
		}else {
			// recycled rows may have hidden the review section
			mHolder.mSHRl.setVisibility(View.VISIBLE);
			int cLevel = 0;
			// A missing, empty or literal "null" consult level counts as 0, which matches neither
			// case below.
			if(bean.consultlevel == null || bean.consultlevel.length() == 0
					|| bean.consultlevel.equals("null")){
				cLevel = 0;
			}else{
				cLevel = Integer.parseInt(bean.consultlevel);
			}
			switch (cLevel) {
				case 2:
					mHolder.mSHPlayer.setText("组长");
					break;
				case 3:
					mHolder.mSHPlayer.setText("管理");
					break;
			}
			mHolder.mSHName.setText(bean.cTrueName+"("+bean.cLoginName+")");
			mHolder.mSHTime.setText(bean.consulttime);
		}
		// Tapping a row reads the position from the content view's tag and opens the detail popup
		// for that item.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v.findViewById(R.id.deny_msglist_content);
				int i = (Integer) tv.getTag();
				QunZuBean bean = beans.get(i);
				sharePopup2(v,bean);
			}
		});
		return convertView;
	}

	class ViewHolder{
		TextView mPlayer;
		TextView mTimeTV;
		TextView mContentTV;
		TextView mName;
		ImageView mSmallIcon;
		TextView mSHPlayer;
		LinearLayout mSHRl;
		TextView mSHName;
		TextView mSHTime;
	}
	/**
	 * Builds the window only when none is cached, filling every view from bean; while the field
	 * stays non-null a call re-shows the existing window without rebinding. Both the close icon
	 * and the dismiss listener reset the field to null, so the next call builds a fresh window for
	 * its bean.
	 */
	private void sharePopup2(View parent,final QunZuBean bean) {
		if (mPopupWindow3 == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.my_dialog_mall, null);
			ImageView quitPop = (ImageView) view.findViewById(R.id.dialog_mall_iv);
			ImageView imageIcon = (ImageView) view.findViewById(R.id.dialog_mall_img);
			RelativeLayout mRl = (RelativeLayout) view.findViewById(R.id.dialog_mall_img_rl);
			// The attachment image and its container are hidden together when the item has no
			// attachment URL.
			String smallIcon = bean.attach;
			if(smallIcon == null || smallIcon.length() == 0){
				imageIcon.setVisibility(View.GONE);
				mRl.setVisibility(View.GONE);
			}else {
				imageIcon.setVisibility(View.VISIBLE);
				mRl.setVisibility(View.VISIBLE);
				fb.display(imageIcon,bean.attach);
			}
			TextView mPlayerTV = (TextView)view.findViewById(R.id.dialog_list_user_play);
			TextView mNickName = (TextView)view.findViewById(R.id.dialog_list_name);
			LinearLayout mSHLl = (LinearLayout)view.findViewById(R.id.dialog_shen_ll);
			// Tapping this section opens ConversationActivity with isuser "1" and the poster's
			// uid, login name and picture.
			mSHLl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext,ConversationActivity.class);
					i.putExtra("yourid", bean.uid);
					i.putExtra("isuser", "1");
					i.putExtra("name", bean.loginname);
					i.putExtra("pic", bean.pic);
					i.putExtra("group_number", "");
					mContext.startActivity(i);
				}
			});
			RelativeLayout mTSHRl = (RelativeLayout)view.findViewById(R.id.dialog_consutation_ll);
			// This section opens ConversationActivity for the reviewer instead, using consultid
			// and the reviewer's login name and picture.
			mTSHRl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext,ConversationActivity.class);
					i.putExtra("yourid", bean.consultid);
					i.putExtra("isuser", "1");
					i.putExtra("name", bean.cLoginName);
					i.putExtra("pic", bean.cPic);
					i.putExtra("group_number", "");
					mContext.startActivity(i);
				}
			});
			TextView mTimeFB = (TextView)view.findViewById(R.id.dialog_list_time);
			mTimeFB.setText(bean.addtime);
			TextView mContent = (TextView)view.findViewById(R.id.dialog_mall_tv4);
			mContent.setText(bean.content);
			TextView mPlayerSH = (TextView)view.findViewById(R.id.shenhe_player);
			TextView mShenHeName = (TextView)view.findViewById(R.id.dialog_list_sh_name);
			TextView mShenHeTime = (TextView)view.findViewById(R.id.dialog_list_sh_time);
			final int teacherLevel = Integer.parseInt(bean.teacherlevel);
			// Same test as the list row: a level above 1 or userAdmin "0" shows only the login
			// name and hides the section; otherwise the real name is shown and the reviewer labels
			// are filled.
			if(teacherLevel > 1 || userAdmin.equals("0")){
				mNickName.setText(bean.loginname);
				mSHLl.setVisibility(View.GONE);
			}else {
				mNickName.setText(bean.tTrueName+"("+bean.loginname+")");
				int cLevel = 0;
				if(bean.consultlevel == null || bean.consultlevel.length() == 0
						|| bean.consultlevel.equals("null")){
					cLevel = 0;
				}else{
					cLevel = Integer.parseInt(bean.consultlevel);
				}
				mSHLl.setVisibility(View.VISIBLE);
				switch (cLevel) {
					case 2:
						mPlayerSH.setText("组长");
						break;
					case 3:
						mPlayerSH.setText("管理");
						break;
				}
				mShenHeName.setText(bean.cTrueName+"("+bean.cLoginName+")");
				mShenHeTime.setText(bean.consulttime);
			}
			quitPop.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing also fires the dismiss listener set below, which clears the field
					// again.
					mPopupWindow3.dismiss();
					mPopupWindow3 = null;
				}
			});
			fb.display(imageIcon,bean.attach);
			switch (teacherLevel) {
				case 1:
					mPlayerTV.setText("老师");
					break;
				case 2:
					mPlayerTV.setText("组长");
					break;
				case 3:
					mPlayerTV.setText("管理");
					break;
			}
			// The window is sized to the full display width and height in pixels, and the true
			// argument makes it focusable.
			DisplayMetrics dm = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int mScreenW = dm.widthPixels;
			int mScreenH = dm.heightPixels;
			mPopupWindow3= new PopupWindow(view, mScreenW, mScreenH,true);
		}
		// These settings run on every call, including when the cached window is shown again.
		mPopupWindow3.setFocusable(true);
		mPopupWindow3.setOutsideTouchable(false);
		mPopupWindow3.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow3.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Centered over the window that holds the tapped row.
		mPopupWindow3.showAtLocation(parent, Gravity.CENTER, 0, 0);
		mPopupWindow3.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// rebuild the popup for the next item after any kind of dismissal
				mPopupWindow3 = null;
			}
		});
		// Returning false leaves every touch to the popup's normal handling.
		mPopupWindow3.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}
}
