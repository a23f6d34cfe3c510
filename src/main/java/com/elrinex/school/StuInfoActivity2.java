/*
 * Shows one user's profile. onCreate reads the target id from the Intent and builds a signed
 * userinfo.php request on a worker thread. The thread copies the JSON reply into string fields and
 * two name buffers, then sends message 0 so handleMessage fills the views on the main thread.
 * Which sections and buttons appear depends on the stored "admin" preference being "1". The
 * add-friend button calls friend.php through addf after a confirm dialog, and the two phone rows
 * open a bottom popup offering chat or a direct call.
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

/**
 * Acts as its own Handler callback and click listener, so every view registered with
 * setOnClickListener(this) is routed through the single switch in onClick by view id.
 */
public class StuInfoActivity2 extends Activity implements Handler.Callback,
		View.OnClickListener {
	private ImageButton btn_back;
	private CircularImage header_iv;
	private RelativeLayout relativeLayout1;
	private RelativeLayout relativeLayout2;
	private Button ltButton;
	private LinearLayout l1;
	private LinearLayout l2;
	private String nameStr;
	private String picStr;
	private String sign;
	private String zcPhone;
	private String registTime;
	private String lastLogin;
	private String zxNum;
	private String manager;
	private Context mContext;
	private TextView tv_name;
	private TextView tv_bs;
	private TextView tv_login;
	private TextView tv_sign;
	private TextView tv_lastlogin;
	private TextView tv_registtime;
	private TextView tv_regist;
	private TextView tv_zxPhone;
	private TextView tv_zcPhone;
	private TextView tv_manager;
	private TextView tv_zxNumber;

	/**
	 * Profile being viewed; sent as the id parameter to userinfo.php, as flist to friend.php and
	 * as yourid to ConversationActivity.
	 */
	private String id;
	private ImageButton btnAddf;
	private String admin;
	private TextView mEmail;
	private TextView mWeiXin;
	private TextView mSex;
	private TextView mProvince;
	private TextView mCity;
	private TextView mGrade;
	private TextView mTeChang;
	private TextView mPrize;
	private TextView mSocial;
	private TextView mSelfEvaluation;

	private String Email;
	private String WeiXin;
	private String Sex;
	private String Province;
	private String City;
	private String Grade;
	private String TeChang;
	private String Prize;
	private String Social;
	private String SelfEvaluation;
	private String mAdmin;
	private String role;
	private String zxPhone;
	/**
	 * Intent extra; the value "0" hides the add-friend button.
	 */
	private String txl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu_info2);
		// Created before the worker thread starts because that thread posts to it and sends
		// message 0 to it; it is bound to the main looper since onCreate runs there.
		mHandler = new Handler(this);

		mContext = this;
		id = getIntent().getStringExtra("id");
		// Falls back to the "userid" extra when "id" is absent or empty, so callers may use either
		// key.
		if(id==null||id.length()==0){
			id = getIntent().getStringExtra("userid");
		}
		txl = getIntent().getStringExtra("txl");
		// Defaults to "" so the equals checks never see null; any value other than "1" takes the
		// restricted layout.
		admin = Utils.getString(mContext, "admin", "");
		fb = FinalBitmap.create(this);
		// Not cancelable and not dismissed by outside touches; each path that ends a request
		// dismisses it on the main thread.
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);

		btn_back = (ImageButton) findViewById(R.id.info_btn_back_student);
		btnAddf = (ImageButton) findViewById(R.id.info_btn_addf_student);
		btnAddf.setOnClickListener(this);
		btn_back.setOnClickListener(this);

		relativeLayout1 = (RelativeLayout) findViewById(R.id.rrrrl_student);
		relativeLayout1.setOnClickListener(this);

		relativeLayout2 = (RelativeLayout) findViewById(R.id.rrrr22_student);
		relativeLayout2.setOnClickListener(this);

		ltButton = (Button) findViewById(R.id.info_btn_ltmsg_student);
		ltButton.setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.info_name_tv_student);
		tv_login = (TextView) findViewById(R.id.info_name_login_student);
		tv_bs = (TextView) findViewById(R.id.info_biaoshi_tv1_student);
		header_iv = (CircularImage) findViewById(R.id.info_head_student);
		tv_sign = (TextView) findViewById(R.id.info_name_sign_student);
		tv_lastlogin = (TextView) findViewById(R.id.last_logintime_student);
		tv_registtime = (TextView) findViewById(R.id.zhuce_time_student);
		tv_regist = (TextView) findViewById(R.id.zhuce_school_student);
		tv_zxPhone = (TextView) findViewById(R.id.phone_bs_phone_student);
		tv_zcPhone = (TextView) findViewById(R.id.zhuce_phone_student);
		tv_manager = (TextView) findViewById(R.id.info_manager_student);
		tv_zxNumber = (TextView) findViewById(R.id.zixu_number_student);
		mEmail = (TextView) findViewById(R.id.email_student);
		mWeiXin = (TextView) findViewById(R.id.weixin_student);
		mSex = (TextView) findViewById(R.id.sex_student);
		mProvince = (TextView) findViewById(R.id.province_student);
		mCity = (TextView) findViewById(R.id.city_student);
		mGrade = (TextView) findViewById(R.id.class_student);
		mTeChang = (TextView) findViewById(R.id.spe_skill_student);
		mPrize = (TextView) findViewById(R.id.prize_student);
		mSocial = (TextView) findViewById(R.id.social_student);
		mSelfEvaluation = (TextView) findViewById(R.id.self_evaluation_student);
		l1 = (LinearLayout) findViewById(R.id.llll11);
		l2 = (LinearLayout) findViewById(R.id.llll22);
		if(txl!=null&&txl.equals("0")){
			btnAddf.setVisibility(View.GONE);
		}
		// Admins see both extra sections plus the add-friend and chat buttons; others lose all
		// four. A txl of "0" still hides add-friend for admins.
		if (admin.equals("1")) {
			l1.setVisibility(View.VISIBLE);
			l2.setVisibility(View.VISIBLE);
		} else {
			l1.setVisibility(View.GONE);
			l2.setVisibility(View.GONE);
			btnAddf.setVisibility(View.GONE);
			ltButton.setVisibility(View.GONE);
		}

		new Thread() {
			public void run() {
				// Characters 8 to 23 of the UUID, 16 in all, go out as the device parameter; the
				// same substring feeds the signature below.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "userinfo.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&id=" + id;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				// The signature is the middle 16 hex characters (indices 8 to 23 of 32) of the MD5
				// of the salt followed by device, so it changes with the device id.
				url += "&sign="
						+ MD5Calculator.calculateMD5("YOUR_SIGN_SALT" + device)
								.substring(8, 24);
				// the token is masked so it never reaches the log
				Log.d("appdebug", "appdebug == " + url.replaceAll("token=[^&]*", "token=***"));
				
				// Blocking network call, which is why this runs off the main thread.
				jo = Utils.getJson(url);
				try {
					// A null reply or a status other than "1" sends no message, so the views keep
					// their layout defaults. Any missing key throws before sendEmptyMessage, so
					// the screen never shows a half-filled profile.
					if(jo!=null&&jo.getString("status").equals("1")){
						Email = jo.getString("email");
						WeiXin = jo.getString("im");
						Sex = jo.getString("sex");
						Province = jo.getString("province");
						City = jo.getString("city");
						Grade = jo.getString("grade");
						TeChang = jo.getString("spe_skill");
						Prize = jo.getString("prize");
						Social = jo.getString("social");
						SelfEvaluation = jo.getString("self_evaluation");
						
						nameStr = jo.getString("name");
						login = jo.getString("login");
						picStr = jo.getString("pic");
						sign = jo.getString("usign");
						zcPhone = jo.getString("mobile");
						registTime = jo.getString("regtime");
						lastLogin = jo.getString("lasttime");
						zxNum = jo.getString("mschool");
						String cstr = jo.getString("teacherlist");
						mAdmin = jo.getString("admin");
						role = jo.getString("role");
						zxPhone = jo.getString("tel");
	
						JSONArray array;
						// The server may send the literal text "null" or "false" instead of an
						// array; those and empty strings skip parsing and leave the buffer empty.
						if (cstr != null && cstr.length() != 0
								&& !cstr.equals("null") && !cstr.equals("false")) {
							array = new JSONArray(cstr);
							for (int i = 0; i < array.length(); i++) {
								JSONObject job = (JSONObject) array.get(i);
								// Each name is wrapped in single spaces, so names a and b give " a
								// b ". Only this thread appends to the buffers, once per activity
								// instance.
								teacherNames.append(" " + job.getString("loginname") + " ");
							}
						}
						String schstr = jo.getString("schoollist");
						if (schstr != null && schstr.length() != 0
								&& !schstr.equals("null") && !schstr.equals("false")) {
							array = new JSONArray(schstr);
							for (int i = 0; i < array.length(); i++) {
								JSONObject job = (JSONObject) array.get(i);
								schoolNames.append(" " + job.getString("name") + " ");
							}
						}
						// Sent last, after every field is written; the message hand-off makes
						// those writes visible to handleMessage on the main thread.
						mHandler.sendEmptyMessage(0);
					}
				} catch (Exception e) {
					// The catch runs on the worker thread, so the toast is posted to the main
					// thread.
					mHandler.post(new Runnable() {
						public void run() {
							Loaddialog.dismiss();
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
						}
					});
				}

			};
		}.start();
	}

	private String login;
	JSONObject jo;
	@Override
	public boolean handleMessage(Message msg) {
		// Only message 0 is used; it arrives once per successful load.
		if (msg.what == 0) {
			Loaddialog.dismiss();
			// Registration time, last login and both phone numbers are written only for admins.
			// For others those views keep whatever the layout gives them, and sharePopup reads
			// that text as the phone.
			if (admin.equals("1")) {
				tv_registtime.setText(registTime);
				tv_lastlogin.setText(lastLogin);
				l1.setVisibility(View.VISIBLE);
				l2.setVisibility(View.VISIBLE);
				tv_zcPhone.setText(zcPhone);
				tv_zcPhone.setVisibility(View.VISIBLE);
				tv_zxPhone.setText(zxPhone);
			} else {
				l1.setVisibility(View.GONE);
				l2.setVisibility(View.GONE);
			}

			// For example, name "Li" with id "42" shows 姓名：Li(42).
			tv_name.setText("姓名：" + nameStr + "(" + id + ")");
			tv_login.setText("昵称：" + login);
			tv_sign.setText("签名：" + sign);
			fb.display(header_iv, picStr);
			// tv_manager receives the mschool value, tv_zxNumber the teacher list and tv_regist
			// the school list.
			tv_manager.setText(zxNum);
			tv_zxNumber.setText(teacherNames.toString());
			tv_regist.setText(schoolNames.toString());
			
			mEmail.setText(Email);
			mWeiXin.setText(WeiXin);
			// Sex codes are "0" unset, "1" male and "-1" female; any other value leaves mSex's
			// text as it was.
			if(Sex.equals("0")){
				mSex.setText("未选");
			}else if(Sex.equals("1")){
				mSex.setText("男");
			}else if(Sex.equals("-1")){
				mSex.setText("女");
			}
			mProvince.setText(Province);
			mCity.setText(City);
			mGrade.setText(Grade);
			mTeChang.setText(TeChang);
			mPrize.setText(Prize);
			mSocial.setText(Social);
			mSelfEvaluation.setText(SelfEvaluation);
			
			// mAdmin "0" marks an ordinary user: role codes 000 to 003 pick a label, anything else
			// or null falls back to the student label, shown on the student colour. Any other
			// mAdmin uses the 110/120/130 codes, with the teacher label as default and the teacher
			// colour.
			if(mAdmin.equals("0")){
				if(role!=null&&role.equals("000")){
					tv_bs.setText("学生");
				}else if(role!=null&&role.equals("001")){
					tv_bs.setText("家长");
				}else if(role!=null&&role.equals("002")){
					tv_bs.setText("教师");
				}else if(role!=null&&role.equals("003")){
					tv_bs.setText("社会");
				}else{
					tv_bs.setText("学生");
				}
				tv_bs.setBackgroundResource(R.color.student_show_color);
			}else{
				if(role!=null&&role.equals("110")){
					tv_bs.setText("老师");
				}else if(role!=null&&role.equals("120")){
					tv_bs.setText("组长");
				}else if(role!=null&&role.equals("130")){
					tv_bs.setText("管理");
				}else{
					tv_bs.setText("老师");
				}
				tv_bs.setBackgroundResource(R.color.teacher_show_color);
			}

		}
		// Returning false lets Handler.handleMessage run as well; Handler's default does nothing.
		return false;
	}

	/**
	 * Filled by the worker thread in onCreate and read only in handleMessage after message 0.
	 */
	private StringBuffer teacherNames = new StringBuffer();
	private StringBuffer schoolNames = new StringBuffer();
	public ProgressDialog Loaddialog; // 加载提示条
	private FinalBitmap fb;
	/**
	 * Non-null only while the phone popup exists; every dismissal path sets it back to null.
	 */
	private PopupWindow mPopupWindow2;
	private Handler mHandler;

	/**
	 * Runs the friend request on a worker thread and routes every UI change through mHandler.post,
	 * since the Toast and the dialog must be touched on the main thread.
	 */
	private void addf() {
		new Thread() {
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						Loaddialog.show();
					}
				});
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "friend.php";
				url += "?device=" + device;
				url += "&act=" + "add";
				// flist carries the single viewed id; the request otherwise uses the same device,
				// school, user, token and sign scheme as the profile load.
				url += "&flist=" + id;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign=" + MD5Calculator.calculateMD5("YOUR_SIGN_SALT" + device).substring(8, 24);
				// the token is masked so it never reaches the log
				Log.d("appdebug", "addf === " + url.replaceAll("token=[^&]*", "token=***"));
				
				JSONObject jo = Utils.getJson(url);
				try {
					// Status "1" reports success and "-1" an existing friendship. Anything else,
					// including a null reply, reports failure, and every branch dismisses
					// Loaddialog.
					if (jo != null && jo.getString("status").equals("1")) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					} else if (jo != null && jo.getString("status").equals("-1")) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "已经是好友", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (JSONException e) {
					// Reached when the reply lacks a status key; treated as a failed add.
					e.printStackTrace();
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}

			};
		}.start();
	}
	@Override
	public void onClick(View v) {
		// Handles the ids registered with this listener in onCreate; the default case ignores
		// anything else.
		switch (v.getId()) {
		case R.id.info_btn_back_student:
			finish();
			break;
		case R.id.info_btn_addf_student:
			// Asks for confirmation first; only the positive button starts addf, and the negative
			// button just closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle("是否添加好友？")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									addf();
								}
							}).setNegativeButton("否", null).show();
			break;
		case R.id.rrrrl_student:
			// Each phone row passes the text currently in its view, so an empty row hides the call
			// button in the popup.
			sharePopup(v, tv_zxPhone.getText().toString());
			break;
		case R.id.rrrr22_student:
			sharePopup(v, tv_zcPhone.getText().toString());
			break;
		case R.id.info_btn_ltmsg_student:
			// Passes the viewed id, name and picture to ConversationActivity with isuser "1" and
			// an empty group_number; the popup's chat button sends the same extras without
			// group_number.
			Intent i = new Intent(mContext, ConversationActivity.class);
			i.putExtra("yourid", id);
			i.putExtra("isuser", "1");
			i.putExtra("name", nameStr);
			i.putExtra("pic", picStr);
			i.putExtra("group_number","");
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * The window is built once, and phone is captured by the call button at build time. Closing it
	 * any way (the three buttons, Back) resets mPopupWindow2 to null, so the next tap builds it
	 * again with the number of the row tapped.
	 */
	private void sharePopup(View parent, final String phone) {
		// Builds the window only when none exists; the settings below are reapplied on every call.
		if (mPopupWindow2 == null) {

			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = mLayoutInflater.inflate(
					R.layout.token_photo_popwindow, null);

			Button chatButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button1);
			chatButton.setText("实时沟通");
			chatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					Intent i = new Intent(mContext, ConversationActivity.class);
					i.putExtra("yourid", id);
					i.putExtra("isuser", "1");
					i.putExtra("name", nameStr);
					i.putExtra("pic", picStr);
					startActivity(i);
				}
			});
			Button callButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button2);
			callButton.setText("电话咨询");
			if (phone == null || phone.length() == 0) {
				callButton.setVisibility(View.GONE);
			}
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					// 调用系统界面来拨号
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + phone));
					// ACTION_CALL places the call at once instead of opening the dialer, and needs
					// the CALL_PHONE permission.
					startActivity(intent);
				}
			});
			Button closeButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button3);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
				}
			});

			// Full screen width, with the height fitted to the buttons; the final true makes the
			// window focusable so it receives key events such as Back.
			mPopupWindow2 = new PopupWindow(view,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		}
		mPopupWindow2.setAnimationStyle(R.style.popwin_anim_style);
		mPopupWindow2.setFocusable(true);
		mPopupWindow2.setOutsideTouchable(false);
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Anchored to the bottom edge of the parent's window with no offset; parent only supplies
		// the window token.
		mPopupWindow2.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Set on every show; it clears the field whenever the window closes.
		mPopupWindow2.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mPopupWindow2 = null;
			}
		});
		// Returning false passes every touch on to the popup's normal handling, so the buttons
		// still get their clicks.
		mPopupWindow2.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}

}
