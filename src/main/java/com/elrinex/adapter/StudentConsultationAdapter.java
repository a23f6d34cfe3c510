/*
 * Builds the rows of a consultation list, one per ChatBean, choosing labels, the click target and
 * the "new message" badge from each bean's flag. Teacher rows (flag 0, 1, 10) open a teacher
 * profile, and flag 2 opens a group conversation directly. Flags 3, 4, 5, 6 and 11 first go
 * through getIsGroupMem, which asks the server on a background thread to add the user to the
 * group, then opens the conversation through mHandler. Badge state comes from
 * SharedPreferences-style values read through Utils, keyed by the current userid, and from the
 * caller's isNewMSG array.
 */
package com.elrinex.adapter;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.ChatBean;
import com.elrinex.myview.CircularImage;
import com.elrinex.school.ConsultationQZActivity;
import com.elrinex.school.ConversationActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.TeacherInfoActivity2;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentConsultationAdapter extends BaseAdapter implements
		Handler.Callback {

	private MainActivity2 mContext;
	private List<ChatBean> chatBeans;
	private FinalBitmap fb;
	private String userid;
	private String province = "";
	private String city = "";
	private Handler mHandler;
	private String pattern;

	/**
	 * Holds the caller's array itself, not a copy, so later writes by the caller show up the next
	 * time a flag-11 row is drawn; indices 0 to 3 match flagTag -3 to -6.
	 */
	private int[] isNewMSG;

	/**
	 * 以用户为唯一标识 寻找本地的lastID 再比较 若一样 不显示NEW 若不一样 显示
	 */

	public StudentConsultationAdapter(List<ChatBean> chatBeans,
			MainActivity2 mContext, int[] isNewMSG) {
		this.chatBeans = chatBeans;
		this.mContext = mContext;
		this.isNewMSG = isNewMSG;

		fb = FinalBitmap.create(mContext);

		// These preferences are read once, here, so a change to province, city or pattern later
		// only shows in a new adapter; province and city are stored under keys prefixed by the
		// userid.
		userid = Utils.getString(mContext, "userid", "");
		province = Utils.getString(mContext, userid + "userprovince", "");
		city = Utils.getString(mContext, userid + "usercity", "");
		// The Handler is bound to the Looper of the thread that builds the adapter, so Runnables
		// posted to it from getIsGroupMem's worker thread run there. When that is the UI thread,
		// toasts and startActivity are allowed.
		mHandler = new Handler(this);

		pattern = Utils.getString(mContext, "pattern", "");
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getView still call chatBeans.get directly.
		return chatBeans == null ? 0 : chatBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return chatBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids cannot be used to tell items apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// Only a freshly inflated view looks up its children; a recycled view reuses the
		// ViewHolder stored in its tag.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext,
					R.layout.adapter_student_consultation, null);
			mHolder.mHeaderIcon = (CircularImage) convertView
					.findViewById(R.id.consultation_header_icon);
			mHolder.mShowPrompt = (TextView) convertView
					.findViewById(R.id.consultation_show);

			mHolder.mName = (TextView) convertView
					.findViewById(R.id.consutation_name);
			mHolder.mProvince = (TextView) convertView
					.findViewById(R.id.consutation_province);
			mHolder.mChatContent = (TextView) convertView
					.findViewById(R.id.consutation_chat);
			mHolder.mTime = (TextView) convertView
					.findViewById(R.id.consutation_time);
			mHolder.mPlayer = (TextView) convertView
					.findViewById(R.id.consultation_user_play);

			mHolder.mRl = (RelativeLayout) convertView
					.findViewById(R.id.consultation_rlrl);
			mHolder.mLoadMore = (RelativeLayout) convertView
					.findViewById(R.id.loading_more);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		final ChatBean chatBean = chatBeans.get(position);
		// Click listeners read the bean back from this tag instead of capturing it, so a recycled
		// row always acts on the bean it shows now.
		mHolder.mRl.setTag(chatBean);
		// This stays null when the flag matches no case below. In that case the badge check
		// compares msgId against null, and the row keeps whatever the recycled view last showed.
		String msgNativeLastID = null;
		// 设置图片
		if (chatBean.pic != null && !chatBean.pic.equals("null")
				&& chatBean.pic.length() != 0) {
			fb.display(mHolder.mHeaderIcon, chatBean.pic);
		} else {
			mHolder.mHeaderIcon.setImageResource(R.drawable.default_avatar);
		}
		// Each case fills the same holder fields, so every case must set each view's visibility
		// and text again, or values from a recycled row leak through.
		switch (chatBean.flag) {
		case 10:
			// 用户
			mHolder.mName.setText(chatBean.loginname);
			String sign = chatBean.sign;
			if (sign != null && sign.length() != 0 && !sign.equals("null")) {
				mHolder.mChatContent.setText(sign);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("已咨询" + chatBean.talkcount + "人");
			mHolder.mProvince.setVisibility(View.GONE);
			mHolder.mPlayer.setVisibility(View.VISIBLE);
			// The key is built by string concatenation, so the trailing 1 is appended as text. For
			// userid "7" and uid 42 it becomes "7+421". Group rows append 0 to gid instead, for
			// example "7+50" for gid 5.
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.uid + 1, "");

			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();
					// Copying the stored last id into msgId makes the badge check below find them
					// equal, so the badge hides the next time this row is drawn.
					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.uid + 1, "");
					Intent i = new Intent(mContext, TeacherInfoActivity2.class);
					i.putExtra("id", bean.uid);
					i.putExtra("flag", "yonghu");
					mContext.startActivity(i);
				}
			});
			mHolder.mLoadMore.setVisibility(View.GONE);
			break;
		case 2:
			// 分组群发
			mHolder.mProvince.setVisibility(View.VISIBLE);
			mHolder.mProvince.setText("分组群发");
			mHolder.mName.setText(chatBean.gname);
			if (chatBean.intro != null && chatBean.intro.length() != 0
					&& !chatBean.intro.equals("null")) {
				mHolder.mChatContent.setText(chatBean.intro);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("成员" + chatBean.count + "人");
			mHolder.mPlayer.setVisibility(View.GONE);
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.gid + 0, "");
			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();

					// Unlike flags 3 to 6 and 11, this row opens the conversation without asking
					// the server to add the user. It passes loginname as the name, not gname.
					Intent i = new Intent(mContext, ConversationActivity.class);
					i.putExtra("isuser", "0");
					i.putExtra("yourid", bean.gid);
					i.putExtra("name", bean.loginname);
					i.putExtra("pic", bean.pic);
					i.putExtra("group_number", bean.count);

					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.gid + 0, "");

					mContext.startActivity(i);
				}
			});
			mHolder.mLoadMore.setVisibility(View.GONE);
			break;
		case 0:
			// 用户
			mHolder.mProvince.setVisibility(View.VISIBLE);
			// When pattern is "1", the label reads as a consult-teacher tag; otherwise it shows
			// the user's saved province.
			if (pattern.equals("1")) {
				mHolder.mProvince.setText("咨询老师");
			} else {
				mHolder.mProvince.setText(province);
			}
			mHolder.mName.setText(chatBean.loginname);
			String sign2 = chatBean.sign;
			if (sign2 != null && sign2.length() != 0
					&& !sign2.equals("null")) {
				mHolder.mChatContent.setText(sign2);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("已咨询" + chatBean.talkcount + "人");
			mHolder.mPlayer.setVisibility(View.VISIBLE);
			mHolder.mPlayer.setText("老师");
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.uid + 1, "");

			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();
					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.uid + 1, "");
					Intent i = new Intent(mContext, TeacherInfoActivity2.class);
					i.putExtra("id", bean.uid);
					i.putExtra("flag", "yonghu");
					mContext.startActivity(i);
				}
			});
			mHolder.mLoadMore.setVisibility(View.GONE);
			break;
		case 1:
			// 用户
			if (pattern.equals("1")) {
				// With pattern "1", flag-1 rows hide the location label; otherwise they show the
				// saved city.
				mHolder.mProvince.setVisibility(View.GONE);
			} else {
				mHolder.mProvince.setVisibility(View.VISIBLE);
				mHolder.mProvince.setText(city);
			}
			mHolder.mName.setText(chatBean.loginname);
			String sign3 = chatBean.sign;
			if (sign3 != null && sign3.length() != 0
					&& !sign3.equals("null")) {
				mHolder.mChatContent.setText(sign3);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("已咨询" + chatBean.talkcount + "人");
			mHolder.mPlayer.setVisibility(View.VISIBLE);
			mHolder.mPlayer.setText("老师");
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.uid + 1, "");

			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();
					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.uid + 1, "");
					Intent i = new Intent(mContext, TeacherInfoActivity2.class);
					i.putExtra("id", bean.uid);
					i.putExtra("flag", "yonghu");
					mContext.startActivity(i);
				}
			});
			mHolder.mLoadMore.setVisibility(View.GONE);
			break;
		case 3:
			// 分组讨论
			mHolder.mProvince.setVisibility(View.VISIBLE);
			mHolder.mProvince.setText("分组讨论");
			mHolder.mName.setText(chatBean.gname);
			if (chatBean.intro != null && chatBean.intro.length() != 0
					&& !chatBean.intro.equals("null")) {
				mHolder.mChatContent.setText(chatBean.intro);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("成员" + chatBean.count + "人");
			mHolder.mPlayer.setVisibility(View.GONE);
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.gid + 0, "");
			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();
					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.gid + 0, "");
					// Opening this group waits for the server's add-member reply, which
					// getIsGroupMem handles off the UI thread.
					getIsGroupMem(bean);
				}
			});
			mHolder.mLoadMore.setVisibility(View.GONE);
			break;
		case 4:
			// 公共资询
			mHolder.mProvince.setVisibility(View.VISIBLE);
			mHolder.mProvince.setText("公共咨询");
			mHolder.mName.setText(chatBean.gname);
			if (chatBean.intro != null && chatBean.intro.length() != 0
					&& !chatBean.intro.equals("null")) {
				mHolder.mChatContent.setText(chatBean.intro);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("成员" + chatBean.count + "人");
			mHolder.mPlayer.setVisibility(View.GONE);
			mHolder.mLoadMore.setVisibility(View.GONE);
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.gid + 0, "");
			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();
					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.gid + 0, "");
					getIsGroupMem(bean);
				}
			});
			mHolder.mLoadMore.setVisibility(View.GONE);
			break;
		case 5:
			// 自由交流
			mHolder.mProvince.setVisibility(View.VISIBLE);
			mHolder.mProvince.setText("自由交流");
			mHolder.mName.setText(chatBean.gname);
			if (chatBean.intro != null && chatBean.intro.length() != 0
					&& !chatBean.intro.equals("null")) {
				mHolder.mChatContent.setText(chatBean.intro);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("成员" + chatBean.count + "人");
			mHolder.mLoadMore.setVisibility(View.GONE);
			mHolder.mPlayer.setVisibility(View.GONE);
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.gid + 0, "");
			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();
					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.gid + 0, "");
					getIsGroupMem(bean);
				}
			});
			mHolder.mLoadMore.setVisibility(View.GONE);
			break;
		case 6:
			// 分组讨论
			mHolder.mProvince.setVisibility(View.VISIBLE);
			mHolder.mProvince.setText("分组讨论");
			mHolder.mName.setText(chatBean.gname);
			mHolder.mLoadMore.setVisibility(View.GONE);
			if (chatBean.intro != null && chatBean.intro.length() != 0
					&& !chatBean.intro.equals("null")) {
				mHolder.mChatContent.setText(chatBean.intro);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("成员" + chatBean.count + "人");
			mHolder.mPlayer.setVisibility(View.GONE);
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.gid + 0, "");
			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();
					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.gid + 0, "");
					getIsGroupMem(bean);
				}
			});
			mHolder.mLoadMore.setVisibility(View.GONE);
			break;
		case 11:
			// 群组，按 flagTag 决定是否显示“更多”
			mHolder.mName.setText(chatBean.gname);
			if (chatBean.intro != null && chatBean.intro.length() != 0
					&& !chatBean.intro.equals("null")) {
				mHolder.mChatContent.setText(chatBean.intro);
			} else {
				mHolder.mChatContent.setText("");
			}
			mHolder.mTime.setText("成员" + chatBean.count + "人");
			mHolder.mProvince.setVisibility(View.GONE);
			mHolder.mPlayer.setVisibility(View.GONE);
			msgNativeLastID = Utils.getString(mContext, userid + "+"
					+ chatBean.gid + 0, "");
			mHolder.mRl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ChatBean bean = (ChatBean) v.getTag();
					bean.msgId = Utils.getString(mContext, userid + "+"
							+ bean.gid + 0, "");
					getIsGroupMem(bean);
				}
			});
			// The "load more" strip shows only when the isNewMSG slot for this flagTag is nonzero.
			// For flagTag -4 with isNewMSG = {0, 3, 0, 0}, slot 1 holds 3, so it is visible. Other
			// flagTag values leave its visibility as the recycled view had it.
			switch (chatBean.flagTag) {
			case -3:
				if (isNewMSG[0] != 0) {
					mHolder.mLoadMore.setVisibility(View.VISIBLE);
				} else {
					mHolder.mLoadMore.setVisibility(View.GONE);
				}

				break;
			case -4:
				if (isNewMSG[1] != 0) {
					mHolder.mLoadMore.setVisibility(View.VISIBLE);
				} else {
					mHolder.mLoadMore.setVisibility(View.GONE);
				}
				break;
			case -5:
				if (isNewMSG[2] != 0) {
					mHolder.mLoadMore.setVisibility(View.VISIBLE);
				} else {
					mHolder.mLoadMore.setVisibility(View.GONE);
				}
				break;
			case -6:
				if (isNewMSG[3] != 0) {
					mHolder.mLoadMore.setVisibility(View.VISIBLE);
				} else {
					mHolder.mLoadMore.setVisibility(View.GONE);
				}
				break;
			case 0:
				mHolder.mLoadMore.setVisibility(View.GONE);
				break;
			}
			break;
		}
		// The row position is stored on the strip and read back on click, so the level comes from
		// whatever bean sits at that position when the click happens.
		mHolder.mLoadMore.setTag(position);
		mHolder.mLoadMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				Intent intent = new Intent(mContext,
						ConsultationQZActivity.class);
				intent.putExtra("level", chatBeans.get(position).level);
				mContext.startActivity(intent);
			}
		});
		// The badge is hidden when msgId is null, empty, "null", "0", or equal to the stored last
		// id for this user or group. Any other value shows it; for example, msgId "88" against a
		// stored "80" shows the badge.
		if (chatBean.msgId == null || chatBean.msgId.equals(msgNativeLastID)
				|| chatBean.msgId.length() == 0) {
			mHolder.mShowPrompt.setVisibility(View.GONE);
		} else if (chatBean.msgId.equals("null") || chatBean.msgId.equals("0")) {
			mHolder.mShowPrompt.setVisibility(View.GONE);
		} else {
			mHolder.mShowPrompt.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public void getIsGroupMem(final ChatBean bean) {
		new Thread() {
			public void run() {

				// The device value is characters 8 to 23 of the UUID, 16 characters in all, so the
				// UUID must be at least 24 characters long. The sign parameter takes the same
				// slice of the MD5 result of the salt joined with that device value.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "mgroupuser.php";

				url += "?device=" + device;// 设备号
				url += "&school=" + Const.schoolid;// 院校id
				url += "&act=" + "add";
				url += "&user=" + Utils.getString(mContext, "userid", "");// 谁
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign="
						+ MD5Calculator.calculateMD5("YOUR_SIGN_SALT" + device)
								.substring(8, 24);
				url += "&gid=" + bean.gid;
				url += "&ulist=" + Utils.getString(mContext, "userid", "");
				// 不记录含 token 的完整地址
				Log.d("youde", "url ==add= gid=" + bean.gid);

				// A null reply means the request or the parse failed, and the user only sees a
				// toast; the row's state is left unchanged.
				JSONObject jo = Utils.getJson(url);
				if (jo == null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, "下载数据错误",
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					try {
						// 如果加入成功，
						String status = jo.getString("status");
						// Statuses "1" and "2" both lead into the conversation; any other status
						// ends the thread silently, and nothing opens.
						if (status.equals("1") || status.equals("2")) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {

									// 进入会话

									Intent i = new Intent(mContext,
											ConversationActivity.class);
									i.putExtra("isuser", "0");
									i.putExtra("yourid", bean.gid);
									i.putExtra("name", bean.gname);
									i.putExtra("pic", bean.pic);

									i.putExtra("group_number", bean.count);
									i.putExtra("group_level", bean.level);

									// The badge key here appends uid and 1, the same form the
									// teacher rows use.
									bean.msgId = Utils.getString(mContext,
											userid + "+" + bean.uid + 1, "");

									mContext.startActivity(i);

								}
							});
						}
					} catch (JSONException e) {
						// A reply without a string "status" lands here and shows the same error
						// toast as a failed request.
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "下载数据错误",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			};
		}.start();
	}

	/**
	 * Caches the row's child views so getView does not call findViewById again for recycled rows;
	 * mRl carries the bean tag and mLoadMore carries the position tag.
	 */
	class ViewHolder {
		/** 头像 */
		CircularImage mHeaderIcon;
		TextView mShowPrompt;
		TextView mName;

		TextView mProvince;
		TextView mChatContent;
		TextView mTime;
		TextView mPlayer;
		RelativeLayout mLoadMore;
		RelativeLayout mRl;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false lets the Handler's own handling run; this adapter only posts Runnables
		// and sends no messages.
		return false;
	}
}
