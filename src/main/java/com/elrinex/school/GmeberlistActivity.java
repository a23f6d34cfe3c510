/*
 * Lists the members of the group whose id arrives as the "gid" intent extra. Pages of 10 are
 * fetched from "mgroupuser.php" with act=sel, using the id of the last loaded member as the cursor
 * for the next request. The footer loads the next page when tapped and is hidden once a short page
 * arrives. Tapping a row opens StuInfoActivity2 with that member's uid. Items collect in tl, which
 * backs a single GvAda adapter.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.GvAda;
import com.elrinex.bean.GroupUser;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GmeberlistActivity extends Activity {
	ArrayList<GroupUser> tl;
	GvAda ta;
	private Context mContext;
	private ListView lv;
	ImageButton back;
	public ProgressDialog Loaddialog;
	private String gid;
	private Handler mHandler;
	/**
	 * Paging cursor. It starts empty for the first page and is overwritten with each parsed item's
	 * id, so after a page it holds the id of that page's last item.
	 */
	private String last="";
	private View BottomView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gmeberlist);
		mHandler = new Handler();
		mContext = this;
		gid = getIntent().getStringExtra("gid");
		tl = new ArrayList<GroupUser>();
		lv = (ListView) findViewById(R.id.lv);
		BottomView=LayoutInflater.from(this).inflate(R.layout.footer, null);
		lv.addFooterView(BottomView);
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		back = (ImageButton) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GmeberlistActivity.this.finish();
			}
		});
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent i = new Intent(mContext, StuInfoActivity2.class);
				// position indexes tl directly. Rows appear in the same order they were appended.
				i.putExtra("userid", tl.get(position).getUid());
				startActivity(i);
			}
		});
		getData();
		
		BottomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getData();
			}
		});
	}
	private void getData() {
		Loaddialog.show();
		new Thread(){
			public void run() {
				String urldvc = Utils.getUUID(mContext).substring(8, 24);
		        String strUrl=Utils.getString(mContext, "baseurl", "")+"mgroupuser.php";
				strUrl +="?device="+urldvc;
				strUrl += "&school="+ Const.schoolid;
				strUrl = strUrl + "&last="+last;
				strUrl = strUrl + "&size="+"10";
				strUrl = strUrl + "&gid="+gid;
				strUrl = strUrl + "&act=" + "sel";
		        strUrl=strUrl+"&user="+Utils.getString(mContext, "userid", "");
		        strUrl=strUrl+"&token="+Utils.getString(mContext, "token", "");
		        String sign= MD5Calculator.calculateMD5("zhaoshengapp"+urldvc).substring(8, 24);
		        strUrl = strUrl + "&sign="+sign;
		        JSONObject jo = Utils.getJson(strUrl);
				Log.d("youde", "jo === " + jo);
				// the token is left out of the log
				Log.d("youde", "jo ==url= " + strUrl.substring(0, strUrl.indexOf("&token=")));
				try {
					if(jo != null)
					{
						if(jo.getString("status").equals("1"))
						{
							JSONArray ja = jo.getJSONArray("list");
							// The list is also read back as a string and logged. An empty string
							// or "null" skips parsing and only dismisses the dialog.
							String list = jo.getString("list");
							Log.d("youde", "list == "+ list);
							if(list != null && !list.equals("null") && list.length() != 0){
							for (int i = 0; i < ja.length(); i++) {
								JSONObject j = ja.getJSONObject(i);
									GroupUser t = new GroupUser();
									t.setUid(j.getString("uid"));
									// Updated inside the loop, so after a page of ids 31 to 40 the
									// next request sends last=40.
									last = j.getString("id");
									t.setLogin(j.getString("login"));
									t.setPic(j.getString("pic"));
									t.setId(j.getString("id"));
									tl.add(t);
							}
							// A page shorter than the size of 10 is treated as the end and hides
							// the footer. For example, 7 items hide it. Exactly 10 items keep it
							// visible, even if the next request returns nothing.
							if(ja.length()<10){
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										BottomView.setVisibility(View.GONE);
									}
								});
								
							}else {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										BottomView.setVisibility(View.VISIBLE);
									}
								});
							}

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// The adapter is created only on the first successful page and
									// is then refreshed with notifyDataSetChanged, since it wraps
									// the same tl list.
									if (ta == null) {
										ta = new GvAda(tl, mContext);
										lv.setAdapter(ta);
									}
									ta.notifyDataSetChanged();
									Loaddialog.dismiss();
								}
								});
								} else {
									Loaddialog.dismiss();
								}
						} else
							Loaddialog.dismiss();
					}
					else mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Reached when getJson returns null. The footer is hidden, so no
							// further pages can be requested.
							BottomView.setVisibility(View.GONE);
							Loaddialog.dismiss();
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
						}
					});
				} catch (Exception e) {
					// Any exception, such as a missing key or a failed JSON read, hides the footer
					// and shows the same "no data" toast as a null reply.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							BottomView.setVisibility(View.GONE);
							Loaddialog.dismiss();
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}
}
