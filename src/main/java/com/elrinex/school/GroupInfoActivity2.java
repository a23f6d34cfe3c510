/*
 * Shows one group's details (name, member count, icon) taken from the launching intent and offers
 * group actions chosen by the user's role read from stored preferences. Each server action shows
 * the shared progress dialog and starts a background thread. That thread builds a GET query on the
 * stored base URL and posts the outcome back through mHandler to the main thread. The main thread
 * then toasts, dismisses the dialog and may finish. Outcomes reach the caller through setResult:
 * "del" after a group is dissolved or left, "edt" plus the latest name on back.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import com.king.school.R;
import com.elrinex.myview.CircularImage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import net.tsz.afinal.FinalBitmap;

public class GroupInfoActivity2 extends Activity implements Handler.Callback,
		OnClickListener {
	/**
	 * Shared by every request: shown before the thread starts and dismissed only inside the
	 * runnables posted back to the main thread, on both success and failure paths.
	 */
	public ProgressDialog Loaddialog;
	private Context mContext;
	private Handler mHandler;
	private PopupWindow mPopupWindow2;
	private ImageButton btn_back;
	private RelativeLayout groupMembers;// 群成员
	private RelativeLayout groupUpdateName;// 修改群名称
	private RelativeLayout groupClosed;// 解散群
	private RelativeLayout groupAddMember;// 添加群成员

	private TextView mName;
	private TextView mNumber;
	private TextView mJJTV;

	private CircularImage mHeaderIcon;// 群头像
	private FinalBitmap fb;

	/**
	 * The default is overwritten in onCreate by the "gid" extra, so it becomes null when the
	 * launching intent omits it.
	 */
	private String gid = "1";// 群编号
	String type = "";// 删除群或修改群标识
	/**
	 * Stays empty until a rename succeeds in modify, and is returned to the caller by
	 * onBackPressed.
	 */
	String tname = "";// 修改名称
	private String admin;//是否是管理员

	private int teachLevel;// 老师等级1为老师，3为管理员

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info2);
		mContext = this;
		admin = Utils.getString(mContext, "admin", "");
		// The preference key is the user id joined with "teacherlevel", so user id "42" reads
		// "42teacherlevel"; a missing or empty value falls back to "1", and a non-numeric value
		// makes parseInt throw.
		String teacherLevelStr = Utils.getString(mContext, Utils.getString(
				mContext, "userid", "") + "teacherlevel", "");
		if (teacherLevelStr == null || teacherLevelStr.length() == 0) {
			teacherLevelStr = "1";
		}
		teachLevel = Integer.parseInt(teacherLevelStr);

		// Created on the main thread with this activity as callback, so runnables posted from
		// worker threads run on the UI thread; only post is used because handleMessage handles
		// nothing.
		mHandler = new Handler(this);
		fb = FinalBitmap.create(mContext);
		Intent intent = getIntent();
		gid = getIntent().getStringExtra("gid");
		String groupName = intent.getStringExtra("groupName");
		String pic = intent.getStringExtra("groupPic");
		String number = intent.getStringExtra("groupNumber");


		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mHeaderIcon = (CircularImage) findViewById(R.id.group_header_icon);
		// Skips loading when the extra is absent, empty, or the literal text "null".
		if (pic != null && pic.length() != 0 && !pic.equals("null"))
			fb.display(mHeaderIcon, pic);
		mName = (TextView) this.findViewById(R.id.group_name);
		mName.setText("群名称：" + groupName);
		mNumber = (TextView) this.findViewById(R.id.group_number);
		mNumber.setText("人数：" + number);
		mJJTV = (TextView) this.findViewById(R.id.group_introduction);

		groupMembers = (RelativeLayout) this.findViewById(R.id.group_members);
		groupMembers.setOnClickListener(this);
		groupUpdateName = (RelativeLayout) this
				.findViewById(R.id.group_updatename);
		groupUpdateName.setOnClickListener(this);
		groupClosed = (RelativeLayout) this.findViewById(R.id.group_closed);
		groupClosed.setOnClickListener(this);
		groupAddMember = (RelativeLayout) this
				.findViewById(R.id.group_addmember);
		groupAddMember.setOnClickListener(this);
		// Level 3 shows rename, dissolve and add-member; group members keeps whatever visibility
		// the layout gives it.
		if (teachLevel == 3) {// 管理员
			groupUpdateName.setVisibility(View.VISIBLE);
			groupClosed.setVisibility(View.VISIBLE);
			groupAddMember.setVisibility(View.VISIBLE);
		} else {// 老师
			// A non-admin teacher with admin flag "1" can see members and add them but cannot
			// rename or dissolve.
			if (admin.equals("1")) {//群管理
				groupMembers.setVisibility(View.VISIBLE);
				groupAddMember.setVisibility(View.VISIBLE);
				groupUpdateName.setVisibility(View.GONE);
				groupClosed.setVisibility(View.GONE);
			} else {
				groupUpdateName.setVisibility(View.GONE);
				groupClosed.setVisibility(View.GONE);
				groupAddMember.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 群成员
		case R.id.group_members:
			Intent i = new Intent(mContext, GmeberlistActivity.class);
			i.putExtra("gid", gid);
			startActivity(i);
			break;

		// 群名称
		case R.id.group_updatename:
			// A fresh EditText per click; its text is sent as typed, including an empty string.
			final EditText et = new EditText(mContext);
			new AlertDialog.Builder(mContext).setTitle("请输入名称")
					.setIcon(android.R.drawable.ic_dialog_info).setView(et)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Loaddialog.show();
							modify(et.getText().toString());
						}
					}).setNegativeButton("取消", null).show();
			break;
		// 解散群
		case R.id.group_closed:
			// Dissolving is not started here: it waits for the confirm button in the bottom popup.
			sharePopup(v);
			break;
		// 添加群成员
		case R.id.group_addmember:
			Intent i1 = new Intent(mContext, AddMemActivity2.class);
			i1.putExtra("gid", gid);
			startActivity(i1);
			break;

		}
	}

	@Override
	public void onBackPressed() {
		// Always reports type "edt"; name is empty unless a rename succeeded during this visit, so
		// the caller receives the last saved name.
		Intent data = new Intent();
		data.putExtra("type", "edt");
		data.putExtra("name", tname);
		this.setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves every message unhandled; all cross-thread work goes through post.
		return false;
	}

	/**
	 * Dissolves the group on the server with act=del on mgroup.php; on status "1" it returns type
	 * "del" and closes the screen.
	 */
	private void jiesan() {
		Loaddialog.show();
		new Thread() {
			@Override
			public void run() {
				// Uses characters 8 to 23 of the device UUID, so the UUID must be at least 24
				// characters long; this runs outside the try block.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "mgroup.php";
				url += "?device=" + device;
				url += "&act=" + "del";
				url += "&gid=" + gid;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				// The sign is the substring from index 8 to 23 of the MD5 of a fixed prefix joined
				// with the same device value, so it changes only when the device value changes.
				url += "&sign="
						+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device)
								.substring(8, 24);
				JSONObject json;
				try {
					// A network error, unparsable reply or missing "status" key all reach the
					// catch and show the same failure toast as a non-"1" status.
					json = Utils.getJson(url);
					if (json.getString("status").equals("1")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "解散成功",
										Toast.LENGTH_SHORT).show();
								Intent data = new Intent();
								data.putExtra("type", "del");
								// The result is set before finish so the caller receives it;
								// dismissing the dialog afterwards still runs on the UI thread.
								GroupInfoActivity2.this.setResult(RESULT_OK, data);
								GroupInfoActivity2.this.finish();
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "解散失败",
										Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "解散失败",
									Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}

			}
		}.start();
	}

	/**
	 * Renames the group with act=edt; only the user-entered name goes through Utils.encodeParam,
	 * while the other query values are appended as they are.
	 */
	private void modify(final String name) {
		Loaddialog.show();
		new Thread() {
			@Override
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "mgroup.php";
				url += "?device=" + device;
				url += "&act=" + "edt";
				url += "&gid=" + gid;
				url += "&name=" + Utils.encodeParam(name);
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign="
						+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device)
								.substring(8, 24);
				JSONObject json;
				try {
					json = Utils.getJson(url);
					if (json.getString("status").equals("1")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "修改成功",
										Toast.LENGTH_SHORT).show();
								// Records the new name for onBackPressed to return; the on-screen
								// mName label is not refreshed here.
								type = "edt";
								tname = name;
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "修改失败",
										Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "修改失败",
									Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Removes the current user from the group through mgroupuser.php, sending the user id as both
	 * uid and user; success returns type "del" like a dissolve.
	 */
	private void tuichu() {
		Loaddialog.show();
		new Thread() {
			@Override
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "mgroupuser.php";
				url += "?device=" + device;
				url += "&act=" + "del";
				url += "&gid=" + gid;
				url += "&uid=" + Utils.getString(mContext, "userid", "");
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign="
						+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device)
								.substring(8, 24);
				JSONObject json;
				try {
					json = Utils.getJson(url);
					if (json.getString("status").equals("1")) {
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mContext, "退出成功",
										Toast.LENGTH_SHORT).show();
								Intent data = new Intent();
								type = "del";
								data.putExtra("type", type);
								GroupInfoActivity2.this.setResult(RESULT_OK, data);
								GroupInfoActivity2.this.finish();
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "退出失败",
										Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(mContext, "退出失败",
									Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}

			}
		}.start();
	}

	/**
	 * Suppression covers the no-argument BitmapDrawable constructor used for the popup background.
	 */
	@SuppressWarnings("deprecation")
	private void sharePopup(View parent) {
		// The popup is built lazily; every button dismisses it and clears the field, so the next
		// call inflates a fresh view.
		if (mPopupWindow2 == null) {
			View view = ((LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.token_photo_popwindow, null);
			Button addTeacherButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button1);
			addTeacherButton.setText("添加老师");
			// Hidden, so only the dissolve-confirm and close buttons can be pressed; its handler
			// stays attached.
			addTeacherButton.setVisibility(View.GONE);
			addTeacherButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					Intent i1 = new Intent(mContext, TeachListActivity.class);
					i1.putExtra("gid", gid);
					i1.putExtra("flag", 1);
					startActivity(i1);
				}
			});
			Button dissolveButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button2);
			// Confirm button: dismisses the popup before jiesan shows the progress dialog.
			dissolveButton.setText("确定解散");
			dissolveButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					jiesan();

				}

			});
			Button closeButton = (Button) view
					.findViewById(R.id.token_photo_popwindow_button3);
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
				}
			});
			// The final true makes the window focusable at creation, matching the setFocusable
			// call below.
			mPopupWindow2 = new PopupWindow(view,
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, true);

		}
		// These settings are reapplied on every show, including when an existing popup is reused.
		mPopupWindow2.setAnimationStyle(R.style.popwin_anim_style);
		mPopupWindow2.setFocusable(true);
		mPopupWindow2.setOutsideTouchable(false);
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupWindow2.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// The listener does nothing, so a popup dismissed other than by its buttons keeps the
		// field set and is shown again on the next call.
		mPopupWindow2.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		mPopupWindow2.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets every touch continue to normal popup handling.
				return false;
			}
		});
	}
}
