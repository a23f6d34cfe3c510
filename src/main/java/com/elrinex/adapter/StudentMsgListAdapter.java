/*
 * Binds a message-board list of QunZuBean posts, each showing the poster's role label, name, time,
 * text and an optional thumbnail, and for some viewers a second section with the reviewer's name,
 * role and time. Whether that section appears depends on three values together: the post's
 * teacherlevel, the admin value stored in preferences and the flag passed to the constructor.
 * Tapping a row opens a full-screen popup with the post's details, from which either person can be
 * messaged in ConversationActivity. The popup lives in one field that is cleared on dismiss, so it
 * is rebuilt for each post opened.
 */
package com.elrinex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 消息适配器
 */

public class StudentMsgListAdapter extends BaseAdapter{
	
	private Activity mContext;
	private List<QunZuBean> beans;
	
	private FinalBitmap fb;
	/**
	 * Admin value read once from preferences with an empty default; only the exact string "0"
	 * hides the reviewer section, so an empty value shows it.
	 */
	private String userAdmin;
	/**
	 * When 2, the reviewer section is never shown in rows or popup, whatever the admin value.
	 */
	private int flag;
	
	public StudentMsgListAdapter(Activity mContext ,List<QunZuBean> beans,int flag) {
		super();
		this.mContext = mContext;
		this.beans = beans;
		fb = FinalBitmap.create(mContext);
		userAdmin = Utils.getString(mContext, "admin", "");
		
		System.out.println("admin == "+userAdmin);
		this.flag = flag;
	}

	
	@Override
	public int getCount() {
		return beans == null ? 0 : beans.size();
	}

	/**
	 * Always returns null, so callers must read beans by position instead.
	 */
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
		
		if (convertView==null){
			
			convertView = View.inflate(mContext, R.layout.adapter_student_msglist, null);
			mHolder=new ViewHolder();
			mHolder.mPlayer = (TextView) convertView.findViewById(R.id.msglist_user_play);
			mHolder.mTimeTV = (TextView) convertView.findViewById(R.id.msglist_time);
			mHolder.mContentTV = (TextView) convertView.findViewById(R.id.msglist_content);
			mHolder.mName = (TextView) convertView.findViewById(R.id.msglist_name);
			mHolder.mSmallIcon = (ImageView) convertView.findViewById(R.id.msglist_img);
			
			mHolder.mSHPlayer = (TextView) convertView.findViewById(R.id.msglist_sh_player);
			mHolder.mSHName = (TextView) convertView.findViewById(R.id.msglist_sh_name);
			mHolder.mSHTime = (TextView) convertView.findViewById(R.id.msglist_sh_time);
			mHolder.mSHRl = (LinearLayout) convertView.findViewById(R.id.consutation_shen_ll);
			
			convertView.setTag(mHolder);
		}else{
			mHolder=(ViewHolder) convertView.getTag();
		}
		
		// The position is kept on the name view's tag so a click handler can find its bean from a
		// recycled row.
		mHolder.mName.setTag(position);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				int index = (int) v.findViewById(R.id.msglist_name).getTag();
					Intent i=new Intent(mContext,ConversationActivity.class);
					i.putExtra("isuser", "1");
					i.putExtra("yourid", beans.get(index).uid);
					i.putExtra("name", beans.get(index).loginname);
					i.putExtra("pic", beans.get(index).pic);
					mContext.startActivity(i);
			}
		});
		
		QunZuBean bean=beans.get(position);
		
		mHolder.mContentTV.setTag(position);
		mHolder.mContentTV.setText(bean.content);
		
		// Integer.parseInt throws NumberFormatException on a null or non-numeric teacherlevel, so
		// every bean needs a numeric string here. Levels 0 to 3 get a label; any other value
		// leaves the text from the row's previous use.
		int teacherLevel = Integer.parseInt(bean.teacherlevel);
		switch(teacherLevel) {
		case 0:
			mHolder.mPlayer.setText("学生");
			break;
		case 1:
			mHolder.mPlayer.setText("老师");
			break;
		case 2:
			mHolder.mPlayer.setText("组长");
			break;
		case 3:
			mHolder.mPlayer.setText("管理");
			break;
		}
		
		mHolder.mTimeTV.setText(bean.addtime);
		
		String smallIcon = bean.small;
		// The thumbnail is shown only for a non-empty small URL and hidden otherwise, so a
		// recycled row does not keep an old image.
		if(smallIcon != null && smallIcon.length() != 0) {
			mHolder.mSmallIcon.setVisibility(View.VISIBLE);
			fb.display(mHolder.mSmallIcon, bean.small);
			
		}else {
			mHolder.mSmallIcon.setVisibility(View.GONE);
		}
		
		//判断是否是老师,是否是管理
		if(teacherLevel <= 1 && !userAdmin.equals("0")&& flag != 2) {
			// Reached only when teacherLevel is 0 or 1, the admin value is not "0" and flag is not
			// 2; for example level 1, admin "1", flag 1 shows the reviewer section, and a true
			// name "A" with login "a1" reads "A(a1)".
			mHolder.mName.setText(bean.tTrueName+"("+bean.loginname+")");
			mHolder.mSHRl.setVisibility(View.VISIBLE);
			
			// consultlevel may be Java null or the literal text "null"; both skip the label, and
			// only 2 and 3 produce one.
			if(bean.consultlevel != null && !bean.consultlevel.equals("null")) {
				
				int cLevel = Integer.parseInt(bean.consultlevel);
				switch(cLevel) {
				case 2:
					mHolder.mSHPlayer.setText("组长");
					break;
				case 3:
					mHolder.mSHPlayer.setText("管理");
					break;
				}
			}
			
			mHolder.mSHName.setText(bean.cTrueName+"("+bean.cLoginName+")");
			mHolder.mSHTime.setText(bean.consulttime);
			
			
		}else {
			mHolder.mSHRl.setVisibility(View.GONE);
			mHolder.mName.setText(bean.loginname);
			
		}
		
		//用户点击消息进入的缩放内容
		convertView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				TextView tv = (TextView) v.findViewById(R.id.msglist_content);
				int i=(int) tv.getTag();
				
				QunZuBean bean=beans.get(i);
				sharePopup2(v,bean);
				
			}
		});
		
		return convertView;
	}
	
	/**
	 * Cached popup; non-null only while one is showing, since both the close icon and the dismiss
	 * listener reset it to null.
	 */
	private PopupWindow mPopupWindow3;
	//用户点击消息进入的缩放内容
	private void sharePopup2(View parent,final QunZuBean bean) {
		// Content is built only when no popup exists; because the field is cleared on dismiss,
		// each new show rebuilds it with the bean passed in, while a call made with one still
		// cached shows the old content again.
		if (mPopupWindow3 == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.my_dialog_mall, null);
			
			ImageView quitPop = (ImageView) view.findViewById(R.id.dialog_mall_iv);
			ImageView imageIcon = (ImageView) view.findViewById(R.id.dialog_mall_img);
			RelativeLayout mRl = (RelativeLayout) view.findViewById(R.id.dialog_mall_img_rl);
			
			//显示图片
			String smallIcon = bean.attach;
			// The full-size view uses attach rather than the row's small thumbnail, and the
			// wrapping layout is hidden together with the image when attach is empty.
			if(smallIcon != null && smallIcon.length() != 0) {
				imageIcon.setVisibility(View.VISIBLE);
				mRl.setVisibility(View.VISIBLE);
				fb.display(imageIcon, bean.attach);
				
			}else {
				imageIcon.setVisibility(View.GONE);
				mRl.setVisibility(View.GONE);
			}
			TextView mPlayerTV = (TextView) view.findViewById(R.id.dialog_list_user_play);
			TextView mNickName = (TextView) view.findViewById(R.id.dialog_list_name);
			
			//发信息
			LinearLayout mSHLl = (LinearLayout) view.findViewById(R.id.dialog_shen_ll);
			// Opens a conversation with the poster, using uid, login name and picture, with
			// group_number sent empty.
			mSHLl.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i=new Intent(mContext,ConversationActivity.class);
					
					i.putExtra("yourid", bean.uid);
					i.putExtra("isuser", "1");
					i.putExtra("name", bean.loginname);
					i.putExtra("pic", bean.pic);
					i.putExtra("group_number", "");
					mContext.startActivity(i);
				}
			});
			
			//被发信息
			RelativeLayout mTSHRl = (RelativeLayout) view.findViewById(R.id.dialog_consutation_ll);
			// Opens a conversation with the reviewer instead, using consultid, cLoginName and
			// cPic.
			mTSHRl.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i=new Intent(mContext,ConversationActivity.class);
					i.putExtra("yourid", bean.consultid);
					i.putExtra("isuser", "1");
					i.putExtra("name", bean.cLoginName);
					i.putExtra("pic", bean.cPic);
					i.putExtra("group_number", "");
					mContext.startActivity(i);
				}
			});
			
			TextView mTimeFB = (TextView) view.findViewById(R.id.dialog_list_time);
			mTimeFB.setText(bean.addtime);
			
			TextView mContent = (TextView) view.findViewById(R.id.dialog_mall_tv4);
			mContent.setText(bean.content);
			
			
			TextView mPlayerSH = (TextView) view.findViewById(R.id.shenhe_player);
			TextView mShenHeName = (TextView) view.findViewById(R.id.dialog_list_sh_name);
			TextView mShenHeTime = (TextView) view.findViewById(R.id.dialog_list_sh_time);
				
			int teacherLevel = Integer.parseInt(bean.teacherlevel);
			// Same three-part condition as getView, so popup and row agree on showing the reviewer
			// part; a null or "null" consultlevel maps to 0, which matches no case and leaves the
			// label unset.
			if(teacherLevel <= 1 && !userAdmin.equals("0")&& flag != 2) {
				mNickName.setText(bean.tTrueName+"("+bean.loginname+")");
				mSHLl.setVisibility(View.VISIBLE);
				switch(bean.consultlevel == null || bean.consultlevel.equals("null") ? 0 : Integer.parseInt(bean.consultlevel)) {
				case 2:
					mPlayerSH.setText("组长");
					break;
				case 3:
					mPlayerSH.setText("管理");
					break;
				}
				
				mShenHeName.setText(bean.cTrueName+"("+bean.cLoginName+")");
				mShenHeTime.setText(bean.consulttime);
				
			}else {
				mNickName.setText(bean.loginname);
				mSHLl.setVisibility(View.GONE);
			}
			
			
			quitPop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clears the field after dismiss; the dismiss listener clears it too, so
					// either order leaves it null.
					mPopupWindow3.dismiss();
					mPopupWindow3 = null;
				}
			});
			

			fb.display(imageIcon, bean.attach);
			// Unlike the row, level 0 has no case here, so for a student poster the label keeps
			// the layout's own text.
			switch(teacherLevel) {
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
			// The popup takes the full display width and height in pixels, so it covers the
			// screen, and the true argument makes it focusable.
			DisplayMetrics dm = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);

			int mScreenW = dm.widthPixels;
			int mScreenH = dm.heightPixels;

			mPopupWindow3 = new PopupWindow(view, mScreenW, mScreenH, true);
		}
		mPopupWindow3.setFocusable(true);
		mPopupWindow3.setOutsideTouchable(false);
		// A background drawable is set so the focused popup can be dismissed with the back key.
		mPopupWindow3.setBackgroundDrawable(new BitmapDrawable());
		/* 必须要设置setSoftInputMode popupwindow才会顶上去 */
		mPopupWindow3.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Shown centred in the window holding the tapped row, with no offset.
		mPopupWindow3.showAtLocation(parent, Gravity.CENTER, 0,0);
		mPopupWindow3.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Clearing here means the next tap builds a fresh popup for the newly chosen bean.
				mPopupWindow3 = null;
			}
		});
		mPopupWindow3.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets every touch event pass on to the popup's normal handling.
				return false;
			}
		});
	}
	
	/**
	 * Holds a row's views; the SH fields belong to the reviewer section that mSHRl shows or hides.
	 */
	class ViewHolder{
		TextView mPlayer;
		TextView mTimeTV;
		TextView mContentTV;
		TextView mName;
		
		ImageView mSmallIcon;
		
		TextView mSHName;
		TextView mSHPlayer;
		TextView mSHTime;
		LinearLayout mSHRl;
	}
}
