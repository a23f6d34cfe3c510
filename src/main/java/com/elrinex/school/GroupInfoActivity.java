/*
 * Shows actions for one group, identified by the "gid" intent extra: view members, add members,
 * leave, rename and disband. Viewing and adding open other screens and pass on the same gid.
 * Leaving, renaming and disbanding each start a background thread that builds a signed GET URL
 * from stored preferences and calls Utils.getJson. Each outcome is posted through mHandler to the
 * main thread, which shows a toast and dismisses the shared progress dialog. Leaving or disbanding
 * returns a result with type "del" and finishes, while a successful rename stores the new name in
 * tname for the back button to report.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.GroupUser;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import org.json.JSONObject;

import java.util.ArrayList;

public class GroupInfoActivity extends Activity implements Callback {
	private ImageButton btn_back;
	private Handler mHandler;
	private Context mContext;
	/**
	 * The "1" default is always replaced in onCreate by the intent extra. If the extra is missing,
	 * gid is null and the URLs carry the text "gid=null".
	 */
	private String gid = "1";
	/**
	 * One dialog is shared by all three network actions. Every result path, success, failure or
	 * exception, dismisses it.
	 */
	public ProgressDialog Loaddialog;
	private View chakan, add, jiesan, tuichu, xiugai;
	ArrayList<GroupUser> ga;
	/**
	 * Set to "edt" or "del" after a server success. onBackPressed sends the literal "edt" and does
	 * not read this field.
	 */
	String type = "";
	/**
	 * Empty until a rename succeeds. It then holds the name that was sent.
	 */
	String tname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_info);
		mContext = this;
		// The Handler is built on the UI thread, so the Runnables that the worker threads post run
		// there and can touch views and call finish.
		mHandler = new Handler(this);
		gid = getIntent().getStringExtra("gid");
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
		chakan = findViewById(R.id.tv_chakan);
		chakan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, GmeberlistActivity.class);
				i.putExtra("gid", gid);
				startActivity(i);
			}
		});
		add = findViewById(R.id.tv_add);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, AddMemActivity2.class);
				i.putExtra("gid", gid);
				startActivity(i);
			}
		});
		tuichu = findViewById(R.id.tv_tuichu);
		tuichu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tuichu();
			}
		});
		xiugai = findViewById(R.id.tv_xiugai);
		xiugai.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText et = new EditText(mContext);
				new AlertDialog.Builder(mContext).setTitle("请输入名称")
						.setIcon(android.R.drawable.ic_dialog_info).setView(et)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// modify also calls Loaddialog.show itself, so the dialog is shown
								// before the thread starts either way.
								Loaddialog.show();
								modify(et.getText().toString());
							}
						}).setNegativeButton("取消", null).show();
			}
		});
		jiesan = findViewById(R.id.tv_delete);
		jiesan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jiesan();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The back key always reports type "edt" with tname. The name is "" if no rename succeeded
		// in this screen.
		Intent data = new Intent();
		data.putExtra("type", "edt");
		data.putExtra("name", tname);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves message handling to the Handler. This class only posts Runnables
		// and never sends messages.
		return false;
	}

	private void jiesan() {
		Loaddialog.show();
		new Thread() {
			@Override
			public void run() {
				// Takes characters 8 to 23, which are 16 characters. For a 32-character id
				// "0123456789abcdef0123456789abcdef" this gives "89abcdef01234567". The call sits
				// outside the try, so an id shorter than 24 characters throws where this code does
				// not catch it.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "");
				// The base URL comes from preferences and must already end with a separator,
				// because the script name is appended directly.
				url += "mgroup.php";
				url += "?device=" + device;
				url += "&act=" + "del";
				url += "&gid=" + gid;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				// request signature: middle 16 hex chars of MD5(salt + device)
				String sign = "YOUR_SIGN_SALT" + device;
				// MD5Calculator returns hex text, and the middle 16 characters are kept in the
				// same way as for device. The signature depends only on the device part, not on
				// gid or act.
				sign = MD5Calculator.calculateMD5(sign).substring(8, 24);
				url += "&sign=" + sign;
				try {
					// The request runs on this worker thread. A network error, bad JSON or a
					// missing "status" key throws and ends in the catch branch below.
					JSONObject jo = Utils.getJson(url);
					String status = jo.getString("status");
					// Only the exact string "1" counts as success. Any other value gets the same
					// failure toast as an exception.
					if (status.equals("1")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "解散成功", Toast.LENGTH_SHORT).show();
								Intent data = new Intent();
								data.putExtra("type", "del");
								setResult(RESULT_OK, data);
								// The "del" result tells the caller that the group is gone, and
								// finish closes this screen.
								finish();
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "解散失败", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "解散失败", Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}
			}
		}.start();
	}

	private void modify(final String name) {
		Loaddialog.show();
		new Thread() {
			@Override
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "");
				url += "mgroup.php";
				url += "?device=" + device;
				url += "&act=" + "edt";
				url += "&gid=" + gid;
				// Only the user-typed name is percent-encoded. An empty name is still sent.
				url += "&name=" + Uri.encode(name);
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				String sign = "YOUR_SIGN_SALT" + device;
				sign = MD5Calculator.calculateMD5(sign).substring(8, 24);
				url += "&sign=" + sign;
				try {
					JSONObject jo = Utils.getJson(url);
					String status = jo.getString("status");
					if (status.equals("1")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
								// These fields are written inside the posted Runnable, so they
								// change on the UI thread, the same thread that reads them in
								// onBackPressed.
								type = "edt";
								tname = name;
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "修改失败", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "修改失败", Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}
			}
		}.start();
	}

	private void tuichu() {
		Loaddialog.show();
		new Thread() {
			@Override
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "");
				url += "mgroupuser.php";
				url += "?device=" + device;
				url += "&act=" + "del";
				url += "&gid=" + gid;
				// The stored user id is sent twice: as uid, the member to remove, and as user, the
				// caller. Together they remove the current user from the group.
				url += "&uid=" + Utils.getString(mContext, "userid", "");
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				String sign = "YOUR_SIGN_SALT" + device;
				sign = MD5Calculator.calculateMD5(sign).substring(8, 24);
				url += "&sign=" + sign;
				try {
					JSONObject jo = Utils.getJson(url);
					String status = jo.getString("status");
					if (status.equals("1")) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "退出成功", Toast.LENGTH_SHORT).show();
								Intent data = new Intent();
								// Leaving returns the same "del" type as disbanding, so the caller
								// gets the same result type for either action.
								type = "del";
								data.putExtra("type", type);
								setResult(RESULT_OK, data);
								finish();
								Loaddialog.dismiss();
							}
						});
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "退出失败", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "退出失败", Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}
			}
		}.start();
	}
}
