/*
 * Shows one teacher's profile, fetched by the id passed in the launching Intent, and lets the
 * viewer chat, call or add the teacher as a friend. onCreate binds the views, hides or shows the
 * detail sections according to the stored "admin" flag, then starts a background thread that
 * requests teacherinfo.php. That thread copies the JSON fields into the String fields and the two
 * StringBuffers and sends message 0, which handleMessage uses to fill the views on the main
 * thread. Clicks open a confirm dialog that runs addf, a chat screen, or a bottom popup built by
 * sharePopup for one of the two phone rows.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.myview.CircularImage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeacherInfoActivity2 extends Activity implements Handler.Callback,
		View.OnClickListener {
	/**
	 * Bound to this Activity's main looper with the Activity as its Callback, so background
	 * threads use it to get results and toasts back onto the UI thread.
	 */
	private Handler mHandler;
	private ImageButton btn_back, btnAddf;
	private Context mContext;
	private Button ltButton;
	/**
	 * id starts as the Intent extra and is then overwritten by the "id" the server returns; flag
	 * holds the stored "admin" value that decides which details are visible.
	 */
	private String id, nameStr, picStr, flag;
	private String name, login, zxPhone, zcPhone, zxNumber, talkNum, tzNumber,
			registTime, lastLogin, role, sign, manager;
	private FinalBitmap fb;
	private TextView tv_name, tv_login, tv_zxPhone, tv_zcPhone, tv_zxNumber,
			tv_tzNumber, tv_talkNumber, tv_registtime, tv_lastlogin, tv_sign,
			tv_manager, tv_userBS;
	JSONObject jo;
	private CircularImage header_iv;
	private RelativeLayout relativeLayout1, relativeLayout2;
	private RelativeLayout zhuce_rl;

	private LinearLayout mLL1, mLL2, mLL3, mLL4, mLL5;

	public ProgressDialog Loaddialog;

	private PopupWindow mPopupWindow2;
	/**
	 * Filled only by the fetch thread before message 0 is sent, then read once in handleMessage; a
	 * second fetch would append to the old text.
	 */
	private StringBuffer provinceNames = new StringBuffer();
	private StringBuffer cityNames = new StringBuffer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_info2);
		mHandler = new Handler(this);
		mContext = this;
		id = getIntent().getStringExtra("id");
		flag = Utils.getString(mContext, "admin", "");
		fb = FinalBitmap.create(this);
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		btn_back = (ImageButton) findViewById(R.id.info_btn_back);
		btn_back.setOnClickListener(this);

		relativeLayout1 = (RelativeLayout) findViewById(R.id.rrrrl);
		relativeLayout1.setOnClickListener(this);

		relativeLayout2 = (RelativeLayout) findViewById(R.id.rrrr22);
		relativeLayout2.setOnClickListener(this);

		zhuce_rl = (RelativeLayout) findViewById(R.id.zhuce_rl);

		tv_name = (TextView) findViewById(R.id.info_name_tv);
		tv_login = (TextView) findViewById(R.id.info_name_login);

		mLL1 = (LinearLayout) findViewById(R.id.zixun_ll1);
		mLL2 = (LinearLayout) findViewById(R.id.zixun_ll2);
		mLL3 = (LinearLayout) findViewById(R.id.zixun_ll3);
		mLL4 = (LinearLayout) findViewById(R.id.zixun_ll4);
		mLL5 = (LinearLayout) findViewById(R.id.zixun_ll5);

		ltButton = (Button) findViewById(R.id.info_btn_ltmsg);
		ltButton.setOnClickListener(this);
		header_iv = (CircularImage) findViewById(R.id.info_head);
		tv_sign = (TextView) findViewById(R.id.info_name_sign);
		tv_lastlogin = (TextView) findViewById(R.id.last_logintime);
		tv_registtime = (TextView) findViewById(R.id.zhuce_time);
		tv_zxPhone = (TextView) findViewById(R.id.phone_bs_phone);
		tv_zcPhone = (TextView) findViewById(R.id.zhuce_phone);
		tv_manager = (TextView) findViewById(R.id.info_manager);
		tv_zxNumber = (TextView) findViewById(R.id.zixu_number);
		tv_tzNumber = (TextView) findViewById(R.id.tz_number);
		tv_talkNumber = (TextView) findViewById(R.id.fy_number);
		tv_userBS = (TextView) findViewById(R.id.info_biaoshi_tv1);
		btnAddf = (ImageButton) findViewById(R.id.info_btn_addf);
		btnAddf.setOnClickListener(this);
		// Only "0" and "1" change visibility; any other stored value, including the empty default,
		// leaves every view as the layout declares it.
		if (flag.equals("0")) {
			mLL1.setVisibility(View.GONE);
			mLL2.setVisibility(View.GONE);
			mLL3.setVisibility(View.GONE);
			mLL4.setVisibility(View.GONE);
			mLL5.setVisibility(View.GONE);

			tv_login.setVisibility(View.GONE);
			tv_zcPhone.setVisibility(View.GONE);

			btnAddf.setVisibility(View.GONE);
			zhuce_rl.setVisibility(View.GONE);

		} else if (flag.equals("1")) {
			mLL1.setVisibility(View.VISIBLE);
			mLL2.setVisibility(View.VISIBLE);
			mLL3.setVisibility(View.VISIBLE);
			mLL4.setVisibility(View.VISIBLE);
			mLL5.setVisibility(View.VISIBLE);

			tv_login.setVisibility(View.VISIBLE);
			tv_zcPhone.setVisibility(View.VISIBLE);
			btnAddf.setVisibility(View.VISIBLE);
			zhuce_rl.setVisibility(View.VISIBLE);
		}
		Loaddialog.show();
		// Network work runs off the main thread; every UI change after this point goes through
		// mHandler.
		new Thread() {
			public void run() {
				// The device part is characters 8 to 23 of the UUID, 16 characters, so the UUID
				// must be at least 24 characters long.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "teacherinfo.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&id=" + id;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				// The sign is the middle 16 characters (indices 8 to 23) of the digest of a fixed
				// prefix plus the same device string, so it changes whenever the device string
				// does.
				url += "&sign="
						+ MD5Calculator.calculateMD5("zhaoshengapp" + device)
								.substring(8, 24);
				// the token is masked so it does not end up in the log
				Log.d("youde", "teacher_info_url == "
						+ url.replaceAll("token=[^&]*", "token=***"));
				// no answer, or a status other than "1"
				final Runnable noData = new Runnable() {
					@Override
					public void run() {
						Loaddialog.dismiss();
						Toast.makeText(mContext, "没有数据1",
								Toast.LENGTH_SHORT).show();
					}
				};
				// Any exception thrown in this block, from the request or from reading "status",
				// ends in the "2" toast.
				try {
					jo = Utils.getJson(url);
					Log.d("youde", "teacher_info  ====jo===   " + jo);
					if (jo != null) {
						// getString throws when "status" is absent, which lands in the outer catch
						// rather than in noData.
						if (jo.getString("status").equals("1")) {
							// All of these keys must be present: a missing one throws
							// JSONException and message 0 is never sent, so the views keep their
							// layout text.
							try {
								picStr = jo.getString("pic");
								login = jo.getString("login");
								name = jo.getString("name");
								id = jo.getString("id");
								zxNumber = jo.getString("fans");
								talkNum = jo.getString("talk");
								tzNumber = jo.getString("gtalk");
								registTime = jo.getString("regtime");
								lastLogin = jo.getString("lasttime");
								role = jo.getString("role");
								sign = jo.getString("usign");
								zxPhone = jo.getString("mobile");

								// A JSON null comes back from getString as the text "null", which
								// is why that text is treated the same as an empty list.
								String pstr = jo.getString("provincelist");
								if (pstr != null && pstr.length() != 0
										&& !pstr.equals("null")) {
									JSONArray provinceList = new JSONArray(pstr);
									for (int i = 0; i < provinceList.length(); i++) {
										JSONObject job = (JSONObject) provinceList
												.get(i);
										// Each province name is followed by one space:
										// [{"name":"A"},{"name":"B"}] gives "A B ".
										provinceNames.append(job.getString("name") + " ");
									}
								}

								String cstr = jo.getString("citylist");
								if (cstr != null && cstr.length() != 0
										&& !cstr.equals("null")) {
									JSONArray cityList = new JSONArray(cstr);
									for (int i = 0; i < cityList.length(); i++) {
										JSONObject job = (JSONObject) cityList.get(i);
										// City names get a space on both sides, so after "A B " a
										// city list [{"name":"C"}] makes the combined manager text
										// "A B  C ".
										cityNames.append(" " + job.getString("name")
												+ " ");
									}
								}
								zcPhone = jo.getString("tel");
								// Sent only after every field above has been read, so
								// handleMessage never sees a partly filled profile.
								mHandler.sendEmptyMessage(0);
							} catch (JSONException e) {
								e.printStackTrace();

								mHandler.post(new Runnable() {
									@Override
									public void run() {
										Loaddialog.dismiss();
										Toast.makeText(mContext, "没有数据0",
												Toast.LENGTH_SHORT).show();
									}
								});

							}
							Loaddialog.dismiss();
						} else {
							mHandler.post(noData);
						}
					} else {
						mHandler.post(noData);
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Loaddialog.dismiss();
							Toast.makeText(mContext, "没有数据2",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
		}.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Runs on the main thread; what 0 is the only message this class sends.
		if (msg.what == 0) {
			// With flag "1" the name line shows the real name and server id, plus the counters and
			// times; with "0" only the nickname is shown, and with any other flag the name view is
			// left as it is.
			if (flag.equals("1")) {
				tv_name.setText("姓名：" + name + "(" + id + ")");
				tv_login.setText("昵称：" + login);
				tv_zxNumber.setText(zxNumber + "次");
				tv_talkNumber.setText(talkNum + "条");
				tv_tzNumber.setText(tzNumber + "条");
				tv_registtime.setText(registTime);
				tv_lastlogin.setText(lastLogin);
			} else if (flag.equals("0")) {
				tv_name.setText("昵称：" + login);

			}

			// The avatar is loaded only for a non-empty URL other than "null", so the header keeps
			// its layout image otherwise.
			if (picStr != null && picStr.length() != 0
					&& !picStr.equals("null"))

				fb.display(header_iv, picStr);
			tv_sign.setText("签名：" + sign);
			// tv_zxPhone gets the "tel" value and tv_zcPhone the "mobile" value; the two popup
			// rows in onClick read these views, so the number dialled follows this assignment.
			tv_zxPhone.setText(zcPhone);

			tv_manager.setText(provinceNames.toString() + cityNames.toString());
			tv_zcPhone.setText(zxPhone);

			// Codes 110, 120 and 130 each pick a label; a null or any other code falls back to the
			// same label as 110.
			if (role != null && role.equals("110")) {
				tv_userBS.setText("老师");
			} else if (role != null && role.equals("120")) {
				tv_userBS.setText("组长");
			} else if (role != null && role.equals("130")) {
				tv_userBS.setText("管理");
			} else {
				tv_userBS.setText("老师");
			}

		}
		// Returning false lets the Handler run its own handleMessage after this one.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info_btn_back:
			finish();
			break;

		case R.id.info_btn_addf:

			new AlertDialog.Builder(this)
			.setTitle("是否添加好友？")
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton("是",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							addf();
						}
					}).setNegativeButton("否", null).show();

			break;
		// The phone number is read from the view at click time, so before message 0 arrives it is
		// the layout text.
		case R.id.rrrrl:
			sharePopup(v, tv_zxPhone.getText().toString());
			break;
		case R.id.rrrr22:
			sharePopup(v, tv_zcPhone.getText().toString());
			break;
		case R.id.info_btn_ltmsg:
			// Chat opens with the server id and the nickname as the display name.
			Intent i = new Intent(mContext, ConversationActivity.class);
			i.putExtra("yourid", id);
			i.putExtra("isuser", "1");
			i.putExtra("name", login);
			i.putExtra("pic", picStr);
			i.putExtra("group_number", "");
			startActivity(i);

			break;
		default:
			break;
		}
	}

	/**
	 * Sends a friend request for the current id on a background thread and reports one of three
	 * outcomes by toast.
	 */
	private void addf() {

		new Thread() {
			public void run() {
				// The progress dialog is shown through the handler because this code runs off the
				// main thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						Loaddialog.show();
					}
				});
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "friend.php";
				url += "?device=" + device;
				url += "&act=" + "add";
				// flist carries the teacher id as updated by the profile fetch, or the Intent id
				// if that fetch never filled it.
				url += "&flist=" + id;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign="+ MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
				// the token is masked so it does not end up in the log
				Log.d("youde", "addf === "
						+ url.replaceAll("token=[^&]*", "token=***"));
				JSONObject json = Utils.getJson(url);
				if (json == null) {
					// no response: report the failure instead of crashing the thread
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, "添加失败",
									Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
					return;
				}
				try {
					// "1" means added, "-1" means already friends; any other status, and a missing
					// "status" key through the catch below, shows the failure toast.
					String status = json.getString("status");
					if (status.equals("1")) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mContext, "添加成功",
										Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					} else if(status.equals("-1")){
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mContext, "已经是好友了",
										Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}

					else {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mContext, "添加失败",
										Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, "添加失败",
									Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Shows a bottom sheet with chat, call and close actions for the given phone number, anchored
	 * to the tapped row.
	 */
	private void sharePopup(View parent, final String phone) {
		// The popup is built once and reused while this field is non-null. phone is captured at
		// build time. Every way of closing it (a button, Back) clears the field, so the next tap
		// builds a new popup with the current number.
		if (mPopupWindow2 == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.token_photo_popwindow, null);
			Button chatButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button1);
			chatButton.setText("实时沟通");
			chatButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					Intent i = new Intent(mContext, ConversationActivity.class);
					i.putExtra("yourid", id);
					i.putExtra("isuser", "1");
					// The display name sent here is nameStr, whereas the chat button in onClick
					// sends the nickname.
					i.putExtra("name", nameStr);
					i.putExtra("pic", picStr);
					i.putExtra("group_number", "");
					startActivity(i);
				}
			});
			Button callButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button2);
			// An empty or null number hides the call action, so the popup then offers only chat
			// and close.
			if(phone==null|| phone.length()==0){
				callButton.setVisibility(View.GONE);

			}
			callButton.setText("电话咨询");
			callButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					// ACTION_CALL dials at once without a confirmation screen and needs the
					// CALL_PHONE permission to be granted.
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + phone));
					startActivity(intent);
				}
			});

			Button closeButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button3);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
				}
			});
			// Passing true makes the popup focusable, so it receives key events such as Back.
			mPopupWindow2 = new PopupWindow(view,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		mPopupWindow2.setAnimationStyle(R.style.popwin_anim_style);
		mPopupWindow2.setFocusable(true);
		mPopupWindow2.setOutsideTouchable(false);
		// A background drawable is set because the popup is dismissed by Back or an outside touch
		// only when it has one.
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupWindow2.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// The listener is set after the popup is shown and is set again on each show of a reused
		// popup; every dismissal, including Back, clears the field this way.
		mPopupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mPopupWindow2 = null;
			}
		});
		// Returning false lets every touch go on to the popup's own handling.
		mPopupWindow2.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

	}
}
