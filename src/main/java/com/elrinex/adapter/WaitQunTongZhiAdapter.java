/*
 * Shows notices waiting for review: each row names the author with a level label, the time, the
 * text and an optional thumbnail. Tapping pass or no-pass starts a background request that sends
 * the verdict for that notice's id. On a success status, the main-thread handler asks the fragment
 * to delete the notice, redraws the list and raises a static flag on MyFragment2. Tapping the row
 * body opens a full-screen popup with the notice's details and a shortcut into a conversation with
 * the consultant. The adapter keeps the caller's list object, so the fragment and the adapter read
 * and change the same notices.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.QunZuBean;
import com.elrinex.fragment.MyFragment2;
import com.elrinex.school.ConversationActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitQunTongZhiAdapter extends BaseAdapter implements Callback {

	/**
	 * This is typed as MainActivity2 rather than a plain Context because the popup reads the
	 * screen size through its window manager.
	 */
	private MainActivity2 mContext;
	/**
	 * This is the caller's list itself, not a copy; rows, click handlers and the network callback
	 * all index into it.
	 */
	private List<QunZuBean> beans;
	private FinalBitmap fb;
	/**
	 * The handler is built with this adapter as its callback on the constructing thread's looper;
	 * worker threads post their UI work through it.
	 */
	private Handler mHandler;
	/**
	 * There is a single popup instance; null means none is built, and it is reset to null on
	 * dismissal so the next tap binds fresh content.
	 */
	private PopupWindow mPopupWindow3;
	private MyFragment2 fragment2;

	public WaitQunTongZhiAdapter(MainActivity2 mContext,
			List<QunZuBean> beans, MyFragment2 fragment2) {
		this.mContext = mContext;
		this.beans = beans;

		fb = FinalBitmap.create(mContext);
		mHandler = new Handler(this);
		this.fragment2 = fragment2;
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
		return beans == null ? 0 : beans.size();
	}

	@Override
	public Object getItem(int position) {
		return null;

	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		// A view is inflated only when no recycled view is offered, and the child lookups are
		// cached in the tag, so scrolling does not repeat findViewById.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.adapter_wait_sh_item,
					null);

			mHolder.mPassTV = (TextView) convertView
					.findViewById(R.id.waittz_item_action_4);
			mHolder.mNoPassTV = (TextView) convertView
					.findViewById(R.id.waittz_item_action_5);

			mHolder.mBSTv = (TextView) convertView
					.findViewById(R.id.waittz_msglist_user_play);
			mHolder.mName = (TextView) convertView
					.findViewById(R.id.waittz_msglist_name);
			mHolder.mTime = (TextView) convertView
					.findViewById(R.id.waittz_msglist_time);
			mHolder.mContent = (TextView) convertView
					.findViewById(R.id.waittz_msglist_content);
			mHolder.mIV = (ImageView) convertView
					.findViewById(R.id.waittz_msglist_img);
			mHolder.mRL = (RelativeLayout) convertView
					.findViewById(R.id.waittz_item_front);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Each bind rewrites the position tags, so a recycled view's buttons act on the row it now
		// shows, not the one it was built for.
		mHolder.mPassTV.setTag(position);
		mHolder.mPassTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = (Integer) v.getTag();
				// 通过 sends ispass "1"; the other button (不通过) sends "-1".
				examineTZForNet("1", beans.get(i).id, i);
			}
		});
		mHolder.mNoPassTV.setTag(position);
		mHolder.mNoPassTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int i = (Integer) v.getTag();
				examineTZForNet("-1", beans.get(i).id, i);
			}
		});

		// parseInt throws NumberFormatException on a null or non-numeric level. Levels other than
		// 1, 2 and 3 clear the label, which a recycled row may still hold.
		switch (Integer.parseInt(beans.get(position).teacherlevel)) {
		case 1:
			mHolder.mBSTv.setText("老师");
			break;
		case 2:
			mHolder.mBSTv.setText("组长");
			break;
		case 3:
			mHolder.mBSTv.setText("管理");
			break;
		default:
			mHolder.mBSTv.setText("");
			break;
		}
		mHolder.mName.setText(beans.get(position).tTrueName + "("
				+ beans.get(position).loginname + ")");
		mHolder.mTime.setText(beans.get(position).addtime);
		mHolder.mContent.setText(beans.get(position).content);
		// A thumbnail is shown only for a non-empty small URL, and the text "null" counts as
		// absent. The else branch sets VISIBLE again because a recycled row may have been hidden.
		String pic = beans.get(position).small;
		if (pic == null || pic.length() == 0 || pic.equals("null")) {
			mHolder.mIV.setVisibility(View.GONE);
		} else {
			mHolder.mIV.setVisibility(View.VISIBLE);
			fb.display(mHolder.mIV, pic);
		}

		mHolder.mRL.setTag(position);
		mHolder.mRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				int i = (Integer) v.getTag();
				sharePopup2(v, beans.get(i));

			}
		});
		return convertView;
	}

	/**
	 * Runs the review request on a new thread, since the network call blocks, and hands every
	 * outcome back to the handler so toasts and list changes happen on its thread. flag is "1" or
	 * "-1", nid is the notice id and i is its position at click time.
	 */
	private void examineTZForNet(final String flag, final String nid, final int i) {
		// The reply removes this notice wherever it is then: a row reviewed meanwhile may have
		// moved it.
		final QunZuBean bean = beans.get(i);
		new Thread() {
			public void run() {
				// substring(8, 24) keeps the 16 characters at indexes 8 through 23 of the UUID,
				// and a UUID shorter than 24 characters makes it throw; the sign below takes the
				// same slice of its MD5 digest.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "notice.php";
				url += "?device=" + device; // 设备号
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&ispass=" + flag;
				url += "&nid="+nid;
				url += "&sign="
						+ MD5Calculator.calculateMD5(
								"YOUR_SIGN_SALT" + device).substring(8, 24);
				// The token is masked in the log: "token=abc&x" prints as "token=***&x", because
				// the pattern stops at the next ampersand.
				Log.d("youde", "uu === " + url.replaceAll("token=[^&]*", "token=***"));
				JSONObject jo = Utils.getJson(url);

				// A null result, a status other than "1", or a reply without a status
				// (JSONException) each end in the same failure toast and leave the list unchanged.
				if (jo != null) {
					try {
						if (jo.getString("status").equals("1")) {
							
							// The two success branches differ only in the toast text and in which
							// static flag is raised.
							if(flag.equals("1")){
							
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(mContext, "审核通过成功", Toast.LENGTH_SHORT).show();
										// The item is removed before notifyDataSetChanged so the
										// list redraws without it.
										int at = beans.indexOf(bean);
										// indexOf gives -1 once the notice is no longer in the
										// list; then nothing is deleted, though the list still
										// redraws.
										if (at >= 0) {
											fragment2.deleteItem(at);
										}
										notifyDataSetChanged();
										// SHTGFLAG is set after an approval and SHBTGFLAG after a
										// rejection; both are static fields on MyFragment2.
										MyFragment2.SHTGFLAG = true;
									}
								});
							}else{
								mHandler.post(new Runnable() {
									public void run() {
										Toast.makeText(mContext, "审核不通过成功", Toast.LENGTH_SHORT).show();
										int at = beans.indexOf(bean);
										if (at >= 0) {
											fragment2.deleteItem(at);
										}
										notifyDataSetChanged();
										MyFragment2.SHBTGFLAG = true;
									}
								});
							}
							
						} else {
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(mContext, "操作失败",Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "操作失败",Toast.LENGTH_SHORT).show();
							}
						});
					}
				} else {
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "操作失败",Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();

	}

	/**
	 * Builds the detail popup only when none exists, binding the given notice's attachment, time,
	 * text and level, then shows it centred over the whole screen. Because content is bound only
	 * at build time, the field must be cleared on dismissal for another notice's details to
	 * appear.
	 */
	private void sharePopup2(View parent, final QunZuBean bean) {

		if (mPopupWindow3 == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.my_dialog_mall, null);
			ImageView quitPop = (ImageView) view
					.findViewById(R.id.dialog_mall_iv);
			ImageView imageIcon = (ImageView) view
					.findViewById(R.id.dialog_mall_img);
			RelativeLayout mRl = (RelativeLayout) view
					.findViewById(R.id.dialog_mall_img_rl);
			String smallIcon = bean.attach;
			// An empty attachment hides both the image and its container.
			if (smallIcon == null || smallIcon.length() == 0) {
				imageIcon.setVisibility(View.GONE);
				mRl.setVisibility(View.GONE);
			} else {
				imageIcon.setVisibility(View.VISIBLE);
				mRl.setVisibility(View.VISIBLE);
				fb.display(imageIcon, bean.attach);
			}
			TextView mPlayerTV = (TextView) view
					.findViewById(R.id.dialog_list_user_play);
			LinearLayout mSHLl = (LinearLayout) view
					.findViewById(R.id.dialog_shen_ll);
			RelativeLayout mTSHRl = (RelativeLayout) view
					.findViewById(R.id.dialog_consutation_ll);
			// Opens a conversation with the notice's consultant, passing the id, login name and
			// picture, with "1" as isuser and an empty group number.
			mTSHRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, ConversationActivity.class);
					i.putExtra("yourid", bean.consultid);
					i.putExtra("isuser", "1");
					i.putExtra("name", bean.cLoginName);
					i.putExtra("pic", bean.cPic);
					i.putExtra("group_number", "");
					mContext.startActivity(i);
				}
			});
			TextView mTimeFB = (TextView) view
					.findViewById(R.id.dialog_list_time);
			mTimeFB.setText(bean.addtime);
			TextView mContent = (TextView) view
					.findViewById(R.id.dialog_mall_tv4);
			mContent.setText(bean.content);
			// The review section of the dialog layout is hidden in this popup.
			mSHLl.setVisibility(View.GONE);
			quitPop.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// dismiss also fires the dismiss listener, which clears the field as well.
					mPopupWindow3.dismiss();
					mPopupWindow3 = null;
				}
			});

			fb.display(imageIcon, bean.attach);
			// Unlike the row binding, there is no default case: an unknown level leaves the
			// layout's own text, and a non-numeric one throws.
			switch (Integer.parseInt(bean.teacherlevel)) {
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

			DisplayMetrics dm = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);

			// The popup takes the display's full pixel width and height and is focusable, so it
			// covers the list.
			int mScreenW = dm.widthPixels;
			int mScreenH = dm.heightPixels;
			mPopupWindow3 = new PopupWindow(view, mScreenW, mScreenH, true);
		}

		mPopupWindow3.setFocusable(true);
		mPopupWindow3.setOutsideTouchable(false);
		// Setting a background drawable lets the back key dismiss the popup, which runs the
		// listener below.
		mPopupWindow3.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow3.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupWindow3.showAtLocation(parent, Gravity.CENTER, 0, 0);

		mPopupWindow3.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// drop the popup so the next item builds its own content
				mPopupWindow3 = null;
			}
		});

		// Returning false lets every touch reach the popup's views unchanged.
		mPopupWindow3.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;

			}
		});
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	class ViewHolder {
		TextView mName;
		TextView mTime;
		TextView mContent;
		ImageView mIV;
		TextView mBSTv;
		TextView mPassTV;
		TextView mNoPassTV;
		RelativeLayout mRL;
	}

}
