/*
 * Shows the signed-in user's profile page: name, phone and header image read from per-user
 * preference keys, a certification role label, and a profile-completeness bar filled from the
 * server. initView wires the rows, whose clicks in onClick open other activities or fragments,
 * then starts the completeness request when logged in. getDataProgress fetches on a worker thread
 * and hands results to handler through the shared degree field, or shows the login-expired dialog.
 * onResume sends logged-out users to LoginFragment and reloads the image, plus the other fields
 * when Const.meRefreshFlag is set.
 */
package com.elrinex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.myview.CircularImage;
import com.elrinex.myview.SpringProgressView;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.MeBaseInfoActivity;
import com.elrinex.school.MyCareSchoolActivity;
import com.elrinex.school.MyFeedBackListActivity;
import com.elrinex.school.MyGrowUpRecordActivity;
import com.elrinex.school.MySettingActivity;
import com.elrinex.school.RenZhengActivity;
import com.elrinex.school.RenZhengListActivity;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class MeInfoFragment extends BaseFragment implements View.OnClickListener {
	private String flag = "";
	private RelativeLayout myTop, myGrowRecord, myInfoPT, mySetting, myCareSchool, myRenZheng, myFeedBack;
	private CircularImage myHeaderIcon;
	private TextView myName, myPhone;
	private MainActivity2 main;
	private AlertDialog alertDialog;
	private String pic;
	private ProgressDialog Loaddialog;
	/**
	 * Certification level cached from the uid-prefixed "user_assure" key; it is re-read in isRole,
	 * onClick and onResume, so it reflects the stored value at those points.
	 */
	private String assure;
	private String uid;
	private SpringProgressView progressView;
	private TextView myShowData, mRenZhRole;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public int setLayout() {
		return R.layout.me_info_school_1;
	}

	@Override
	public void initView(Bundle bundle) {
		// The cast requires the hosting activity to be MainActivity2; any other host throws
		// ClassCastException here.
		main = (MainActivity2) getActivity();
		Loaddialog = new ProgressDialog(getActivity());
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);

		// uid must be read before the profile lookups below, because those keys are the user id
		// with a suffix, e.g. "42" gives "42headericon"; an empty uid yields the bare suffix as
		// the key.
		uid = Utils.getString(getActivity(), "userid", "");

		main.showBottomView();// 显示底部pop

		myName = (TextView) view.findViewById(R.id.me_name);
		myPhone = (TextView) view.findViewById(R.id.me_phone);
		myShowData = (TextView) view.findViewById(R.id.me_show_data);
		// Built once per fragment instance and shared with the status "-3" branch of
		// getDataProgress, whose isShowing check keeps it from being shown twice.
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(main).setTitle("登陆过期！请重新登陆。").setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The current user id is saved as "olduid" before the login keys are
							// removed, so it is still available after logout; the user is then
							// sent to LoginFragment tagged "me_info".
							String olduid = Utils.getString(main, "userid", "");
							Utils.saveString(main, "olduid", olduid);
							Utils.removeString(main, "userid");
							Utils.removeString(main, "token");
							Utils.removeString(main, "admin");
							Bundle bundle = new Bundle();
							bundle.putString("where", "me_info");
							mainActivity.switchFragment(LoginFragment.class, bundle, true, false);
						}
					}).setNegativeButton("否", null).create();
		}
		pic = Utils.getString(getActivity(), uid + "headericon", "");
		String mobile = Utils.getString(getActivity(), uid + "usermobile", "");
		String name = Utils.getString(getActivity(), uid + "username", "");
		assure = Utils.getString(main, uid + "user_assure", "");
		// Blank or whitespace-only names fall back to the bare label.
		if (name != null && name.trim().length() != 0) {
			myName.setText("姓名：" + name);
		} else {
			myName.setText("姓名:");
		}
		if (mobile != null && mobile.trim().length() != 0) {
			myPhone.setText("手机号：" + mobile);
		} else {
			myPhone.setText("手机号：");
		}
		myHeaderIcon = (CircularImage) view.findViewById(R.id.me_header_icon);
		// The image is loaded only when a URL is stored; otherwise the view keeps its layout
		// default.
		if (pic != null && pic.length() != 0) {
			ImageLoader.getInstances().displayImage(pic, myHeaderIcon);
			System.out.println("pic === "+pic);
		}

		myTop = (RelativeLayout) view.findViewById(R.id.me_info_school_rl1);
		myTop.setOnClickListener(this);
		
		myGrowRecord = (RelativeLayout) view.findViewById(R.id.me_info_school_rl2);
		myGrowRecord.setOnClickListener(this);
		
		//我关注的学校
		String yl_admin = Utils.getString(main, "yuanlai_admin", "");
		myCareSchool = (RelativeLayout) view.findViewById(R.id.me_info_school_rl3);
		// The care-school row is hidden only for a non-empty value other than "5"; for example ""
		// or "5" shows it and "3" hides it.
		if (yl_admin != null && yl_admin.length() != 0 && !yl_admin.equals("5")) {
			myCareSchool.setVisibility(View.GONE);
		} else {
			myCareSchool.setVisibility(View.VISIBLE);
		}
		
		myCareSchool.setOnClickListener(this);
		
		myInfoPT = (RelativeLayout) view.findViewById(R.id.me_info_school_rl4);
		myInfoPT.setOnClickListener(this);

		mySetting = (RelativeLayout) view.findViewById(R.id.me_info_school_rl5);

		myRenZheng = (RelativeLayout) view.findViewById(R.id.me_info_yzschool_rl);
		mRenZhRole = (TextView) view.findViewById(R.id.me_gz_school_juese);
		myRenZheng.setOnClickListener(this);

		// 资料完善度进度条
		progressView = (SpringProgressView) view.findViewById(R.id.me_ws_pb);
		// With a maximum of 100, the server's degree maps directly to a percentage.
		progressView.setMaxCount(100);

		mySetting.setOnClickListener(this);

		// 意见反馈
		myFeedBack = (RelativeLayout) view.findViewById(R.id.me_info_school_rl6);
		myFeedBack.setOnClickListener(this);

		// Role text is set on every view creation, while the network request runs only for a
		// logged-in user.
		isRole();
		if (Utils.haslogin(main)) getDataProgress();// 未登录时onResume转去登录页
	}// initview

	@Override
	public void setTitleAndBottomContent() {
	}

	@Override
	public void initData() {
	}

	@Override
	public void handleMsg(Bundle bundle) {
		mainActivity.showBottomView();// 显示底部pop
	}

	/**
	 * 判断身份
	 */
	private void isRole() {
		String admin = Utils.getString(main, "admin", "");
		uid = Utils.getString(getActivity(), "userid", "");
		String teacherlevel = Utils.getString(main, uid + "teacherlevel", "");
		System.out.println("teacherlevel = " + teacherlevel);
		assure = Utils.getString(main, uid + "user_assure", "");
		// Admin "0" labels the user by assure level, any other admin value by teacherlevel; an
		// assure value outside "0" to "3" leaves the label unchanged.
		if (admin.equals("0")) {
			System.out.println("assure ==" + assure);
			if (assure.equals("0") || assure.equals("")) {
				mRenZhRole.setText("未认证");
			} else if (assure.equals("1")) {
				mRenZhRole.setText("认证为普通用户");
			} else if (assure.equals("2")) {
				mRenZhRole.setText("认证为中学老师");
			} else if (assure.equals("3")) {
				mRenZhRole.setText("认证为中学管理员");
			}
		} else {
			// For example teacherlevel "2" shows the group-leader label, and any unlisted value,
			// including empty, falls to the last label.
			if (teacherlevel.equals("1")) {
				mRenZhRole.setText("认证为学校老师");
			} else if (teacherlevel.equals("2")) {
				mRenZhRole.setText("认证为学校组长");
			} else if (teacherlevel.equals("3")) {
				mRenZhRole.setText("认证为学校管理员");
			} else {
				mRenZhRole.setText("认证为中学老师");
			}
		}

	}

	/**
	 * 获取数据进度条
	 */
	public void getDataProgress() {
		new Thread() {
			public void run() {
				// device is characters 8 to 23 of the UUID, so the UUID must be at least 24
				// characters long or substring throws.
				String device = Utils.getUUID(main).substring(8, 24);
				String url = Utils.getString(main, "baseurl", "") + "user_perfection.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(main, "userid", "");
				url += "&token=" + Utils.getString(main, "token", "");
				// The signature is characters 8 to 23 of an MD5 over a fixed prefix joined with
				// the same device value sent above.
				url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
				JSONObject jo = Utils.getJson(url);
				System.out.println("jo === " + jo);
				// A null response, an unknown status or a JSON error all send what 11, which
				// handler drops in its default branch, so the bar keeps its last value.
				if (jo == null) {
					handler.sendEmptyMessage(11);
				} else {
					try {
						if (jo.getString("status").equals("1")) {
							degree = jo.getString("degree");
							handler.sendEmptyMessage(0);
						} else if (jo.getString("status").equals("-3")) {
							// Status "-3" shows the login-expired dialog through handler rather
							// than touching it from the worker thread.
							handler.post(new Runnable() {

								@Override
								public void run() {
									if (!alertDialog.isShowing()) {
										alertDialog.show();
									}

								}
							});
						} else {
							handler.sendEmptyMessage(11);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(11);
					}
				}
			};
		}.start();
	}

	/**
	 * Written by the worker thread before message 0 is sent and read in handleMessage, so the
	 * value and the message travel together.
	 */
	String degree = "";
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// For example degree "75" sets the bar to 75 of 100 and the text to "75%".
				progressView.setCurrentCount(Integer.parseInt(degree));
				myShowData.setText(degree + "%");
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.me_info_school_rl1:
			Intent intent = new Intent(getActivity(), MeBaseInfoActivity.class);
			startActivity(intent);
			break;
		case R.id.me_info_school_rl2:
			Intent intent1 = new Intent(getActivity(), MyGrowUpRecordActivity.class);
			startActivity(intent1);
			break;
		case R.id.me_info_yzschool_rl:// 认证
			String admin = Utils.getString(main, "admin", "");
			uid = Utils.getString(getActivity(), "userid", "");
			System.out.println("assure = " + assure);
			System.out.println("admin = " + admin);
			assure = Utils.getString(main, uid + "user_assure", "");
			// Admin "0" opens RenZhengActivity with level_rz equal to the assure value, and
			// nothing opens for an unlisted value; any other admin opens RenZhengListActivity with
			// level_rz "4".
			if (admin.equals("0")) {
				System.out.println("assure ==" + assure);
				if (assure.equals("0") || assure.equals("")) {
					Intent intent3 = new Intent(getActivity(), RenZhengActivity.class);
					intent3.putExtra("level_rz", "0");
					startActivity(intent3);
				} else if (assure.equals("1")) {
					Intent intent3 = new Intent(getActivity(), RenZhengActivity.class);
					intent3.putExtra("level_rz", "1");
					startActivity(intent3);
				} else if (assure.equals("2")) {
					Intent intent3 = new Intent(getActivity(), RenZhengActivity.class);
					intent3.putExtra("level_rz", "2");
					startActivity(intent3);
				} else if (assure.equals("3")) {
					Intent intent3 = new Intent(getActivity(), RenZhengActivity.class);
					intent3.putExtra("level_rz", "3");
					startActivity(intent3);
				}
			} else {
				Intent intent3 = new Intent(getActivity(), RenZhengListActivity.class);
				intent3.putExtra("level_rz", "4");
				startActivity(intent3);
			}
			break;
		case R.id.me_info_school_rl3:
			Intent intent4 = new Intent(getActivity(), MyCareSchoolActivity.class);
			// The static flag is set to -1 before the activity starts, so MyCareSchoolActivity
			// sees it from its first use.
			MainActivity2.MyCareBackFlag = -1;
			startActivity(intent4);
			break;
		case R.id.me_info_school_rl4:
			Bundle bundle = new Bundle();
			bundle.putString("flagTZ", "meinfo");
			main.switchFragment(ZhaoshengFragment2.class, bundle, true, false);
			// Const.flag is cleared only after switchFragment has been called.
			Const.flag = false;
			break;
		case R.id.me_info_school_rl6:// 意见反馈 意见反馈列表
			Intent intent5 = new Intent(getActivity(), MyFeedBackListActivity.class);
			startActivity(intent5);
			break;
		case R.id.me_info_school_rl5:// 设置
			Intent intent6 = new Intent(getActivity(), MySettingActivity.class);
			startActivity(intent6);
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A logged-out user is switched to LoginFragment, but the method still continues and
		// reloads the fields below.
		if (!Utils.haslogin(getActivity())) {
			Bundle bundle = new Bundle();
			bundle.putString("where", "me_info");
			mainActivity.switchFragment(LoginFragment.class, bundle, false, false);
		}
		uid = Utils.getString(getActivity(), "userid", "");
		pic = Utils.getString(getActivity(), uid + "headericon", "");
		if (pic != null && pic.length() != 0) {
			ImageLoader.getInstances().displayImage(pic, myHeaderIcon);
		}
		// Name, phone and the completeness request are refreshed only while Const.meRefreshFlag is
		// set; the header image is reloaded on every resume.
		if (Const.meRefreshFlag) {
			getDataProgress();
			String mobile = Utils.getString(getActivity(), uid + "usermobile", "");
			String name = Utils.getString(getActivity(), uid + "username", "");
			if (name != null && name.trim().length() != 0) {
				myName.setText("姓名：" + name);
			} else {
				myName.setText("姓名：");
			}
			if (mobile != null && mobile.trim().length() != 0) {
				myPhone.setText("手机号：" + mobile);
			} else {
				myPhone.setText("手机号：");
			}
		}
		assure = Utils.getString(main, uid + "user_assure", "");
	}
}
