/*
 * Feeds a list with feedback entries, each row showing the user's text, the reply or a fixed
 * placeholder when there is none, and a picture loaded through FinalBitmap or a default drawable.
 * Callers supply entries through setFeedBackList, and getView reads them by position from the
 * adapter's own copy. Tapping a row reads the row index from a tag on its description view and
 * opens a full-screen popup showing the same entry. The popup lives in a field and is built only
 * while that field is null; the close icon and the dismiss listener both reset it to null, so the
 * next tap builds a fresh one.
 */
package com.elrinex.adapter;

import android.app.Activity;
import android.content.Context;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.MyFeedBackBean;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class MyFeedBackListAdapter extends BaseAdapter {
	private ArrayList<MyFeedBackBean> arrayList;
	private PopupWindow mPopupWindow3;
	/**
	 * Held as an Activity rather than a plain Context because sharePopup2 needs getWindowManager
	 * to measure the screen.
	 */
	private Activity mContext;
	private FinalBitmap finalBitmap;

	public MyFeedBackListAdapter(Activity context) {
		mContext = context;
		// One loader per adapter, shared by the row images and the popup image.
		finalBitmap = FinalBitmap.create(mContext);
	}

	public int getCount() {
		// The list stays null until the first non-null setFeedBackList, so the count is 0 and
		// getView is never asked for a row.
		return arrayList == null ? 0 : arrayList.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public void setFeedBackList(ArrayList<MyFeedBackBean> arrayList) {
		if (arrayList != null) {
			// ArrayList.clone is a shallow copy: later adds or removes on the caller's list leave
			// the rows alone, but the beans are shared. A null argument is ignored and keeps the
			// previous list.
			this.arrayList = (ArrayList<MyFeedBackBean>) arrayList.clone();
			notifyDataSetChanged();
		}
	}

	public void clearFeedBackList() {
		// Empties only the adapter's copy, so the count drops to 0 while the caller's list is
		// untouched.
		if (arrayList != null)
			arrayList.clear();
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A holder is made once per inflated row and stored as its tag, so recycled rows skip the
		// findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.adapter_myfeedback_list2, null);
			holder.userText = (TextView) convertView
					.findViewById(R.id.adapter_feedback_desc);
			holder.weText = (TextView) convertView
					.findViewById(R.id.adapter_feedback_answer);
			holder.userPic = (ImageView) convertView
					.findViewById(R.id.my_upload_picture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.userText.setText(arrayList.get(position).text);
		String hf = arrayList.get(position).feedback;
		// Both null and "" count as having no reply and get the placeholder text.
		if (hf == null || hf.length() == 0) {
			holder.weText.setText("未解决");
		} else {
			holder.weText.setText(arrayList.get(position).feedback);
		}

		String picStr = arrayList.get(position).pic;
		// For example, a pic of "" or null shows the default drawable instead of starting a load.
		if (picStr != null && picStr.length() != 0) {
			finalBitmap.display(holder.userPic, arrayList.get(position).pic);
		} else {
			holder.userPic.setImageResource(R.drawable.morentu);
		}

		// The click listener recovers the entry's index from this tag rather than from the
		// position argument.
		holder.userText.setTag(position);

		convertView.setOnClickListener(new View.OnClickListener() {
			// 意见反馈的item监听点击
			public void onClick(View v) {
				TextView tv = (TextView) v.findViewById(R.id.adapter_feedback_desc);
				int i = (Integer) tv.getTag();
				sharePopup2(v, arrayList.get(i));
			}
		});
		return convertView;
	}

	private void sharePopup2(View parent, MyFeedBackBean bean) {
		// Views are filled only when the popup is built; if the field still holds an earlier
		// popup, that one is shown again with its existing content.
		if (mPopupWindow3 == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.adapter_feedback_popwindow,null);
			ImageView iv = (ImageView) view.findViewById(R.id.popwindow_mall_img);
			TextView tvWT=(TextView) view.findViewById(R.id.popwindow_feedback_answer);
			TextView tvJJ=(TextView) view.findViewById(R.id.popwindow_feedback_jiejue);
			ImageView colseIV=(ImageView) view.findViewById(R.id.popwindow_mall_iv);
			
			// 关闭图标的响应监听事件
			colseIV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mPopupWindow3 != null) {
						mPopupWindow3.dismiss();
						// Clearing the field makes the next row tap build a new popup for that
						// row's entry.
						mPopupWindow3 = null;
					}
				}
			});

			tvWT.setText(bean.text);
			String hf = bean.feedback;
			if (hf == null || hf.length() == 0) {
				tvJJ.setText("未解决");
			} else {
				tvJJ.setText(bean.feedback);
			}

			String picStr = bean.pic;
			if (picStr != null && picStr.length() != 0) {
				finalBitmap.display(iv, bean.pic);
			} else {
				iv.setImageResource(R.drawable.morentu);
			}
			
			DisplayMetrics dm = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int mScreenW = dm.widthPixels;
			int mScreenH = dm.heightPixels;
			
			// Sized to the full screen and created focusable.
			mPopupWindow3 = new PopupWindow(view, mScreenW, mScreenH,true);
		}

		mPopupWindow3.setFocusable(true);
		mPopupWindow3.setOutsideTouchable(false);
		mPopupWindow3.setBackgroundDrawable(new BitmapDrawable());// 支持按钮
		mPopupWindow3.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupWindow3.showAtLocation(parent, Gravity.CENTER, 0, 0);

		// Registered after showing, so a dismissal by any route clears the field.
		mPopupWindow3.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// rebuild the popup for the next item
				mPopupWindow3 = null;
			}
		});
		mPopupWindow3.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets each touch go on to the popup's own views.
				return false;
			}
		});
	}

	class ViewHolder {
		public TextView userText;
		public TextView weText;
		public ImageView userPic;
	}
}
