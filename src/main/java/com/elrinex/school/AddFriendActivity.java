/*
 * Lists, page by page, the users stranger.php returns that the local contact table doesn't hold
 * yet, so AddFAdapter can offer to add them. getData shows the shared dialog and requests the next
 * page on a worker thread. It drops users db already has and posts the result to mHandler, which
 * appends to al, refreshes the adapter and hides the dialog. The footer asks for the next page; it
 * is hidden when a page comes back empty or the request fails, which ends paging.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.AddFAdapter;
import com.elrinex.bean.LXR;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加好友: the users who wrote to me and are not my contacts yet (stranger.php), paged by the
 * footer. AddFAdapter's add button sends friend.php act=add and stores the new contact.
 */
public class AddFriendActivity extends Activity {
	/**
	 * Static because AddFAdapter shows and dismisses it while a request runs.
	 */
	public static ProgressDialog Loaddialog;
	private Context mContext;
	private ListView lv;
	private Handler mHandler;
	private ImageButton btn_back;
	private DBManage db;
	private AddFAdapter ad;
	private ArrayList<LXR> al = new ArrayList<LXR>();
	private View BottomView = null;
	/**
	 * Next page to request, starting at 0; it goes up each time a URL is built, whether or not the
	 * request succeeds.
	 */
	int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		mContext = this;
		mHandler = new Handler();
		db = DBManage.getInstance(mContext);
		Loaddialog = new ProgressDialog(mContext);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);

		lv = (ListView) findViewById(R.id.addlistview);
		BottomView = LayoutInflater.from(this).inflate(R.layout.footer, null);
		// The footer is added before setAdapter, which older ListView versions require.
		lv.addFooterView(BottomView);
		// The adapter works on al itself, so al is only changed on the UI thread right before
		// notifyDataSetChanged.
		ad = new AddFAdapter(al, mContext, mHandler, db);
		lv.setAdapter(ad);
		// 点击底部加载下一页
		BottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getData();
			}
		});

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getData();
	}

	private void getData() {
		Loaddialog.show();
		new Thread() {
			public void run() {
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl", "")
						+ "stranger.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&page=" + (page++);
				url += "&size=" + "10";
				url += "&mid=";
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" + Utils.getString(mContext, "token", "");
				url += "&sign="
						+ (MD5Calculator.calculateMD5("zhaoshengapp" + device))
								.substring(8, 24);
				JSONObject jb = Utils.getJson(url);
				try {
					if (jb != null && jb.getString("status").equals("1")) {
						JSONArray ja = jb.getJSONArray("msg");
						final ArrayList<LXR> ll = new ArrayList<LXR>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = ja.getJSONObject(i);
							LXR l = new LXR();
							l.setId(j.getString("id"));
							// The same value fills both id and uid, and memo and usign stay empty
							// for these users.
							l.setUid(j.getString("id"));
							l.setMemo("");
							l.setLogin(j.getString("login"));
							l.setPic(j.getString("pic"));
							l.setUsign("");
							// 已经是联系人的不再列出
							if (!db.hasLxr(l)) {
								ll.add(l);
							}
						}
						// n counts the users the server sent, not those kept, so a page made up
						// only of existing contacts adds nothing but leaves the footer for the
						// next page.
						final int n = ja.length();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								al.addAll(ll);
								ad.notifyDataSetChanged();
								if (n == 0) {
									BottomView.setVisibility(View.GONE);
									Toast.makeText(mContext, "没有更多数据了",
											Toast.LENGTH_SHORT).show();
								} else {
									BottomView.setVisibility(View.VISIBLE);
								}
								Loaddialog.dismiss();
							}
						});
					} else {
						// A null reply or a status other than "1" hides the footer, so no further
						// page can be asked for.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								BottomView.setVisibility(View.GONE);
								Loaddialog.dismiss();
								Toast.makeText(mContext, "没有数据",
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							BottomView.setVisibility(View.GONE);
							Loaddialog.dismiss();
							Toast.makeText(mContext, "没有数据",
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}
}
