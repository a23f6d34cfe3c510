/*
 * Shows a paged list of teachers from teacher.php, filtered by the city id and keyword from the
 * launching intent, ten rows per request. Every call to getData, first from onCreate and then from
 * each footer tap, sends the uid stored in last, appends the returned page to tl and creates the
 * adapter on the first success. The flag extra chooses what a row tap does: with flag "1" the
 * tapped teacher is added to the group named by the gid extra through mgroupuser.php, otherwise
 * the teacher's detail screen opens. Network work runs on new threads and every view update is
 * posted to the UI thread through mHandler.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.TeaListAdapter2;
import com.elrinex.bean.TeaListItem;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeachListActivity extends Activity implements Handler.Callback{
	public ProgressDialog Loaddialog;
	private Context mContext;
	private Handler mHandler;
	/**
	 * gid is read only by add, so it matters only when flag is "1".
	 */
	private String cid,flag,keyword,gid;
	private ListView lv;
	private ArrayList<TeaListItem> tl;
	TeaListAdapter2 ta;
	/**
	 * Uid of the last row received; empty before the first page, so the first request sends an
	 * empty last.
	 */
	private String last="";
	private View BottomView = null;
	private ImageButton btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teach_list);

		cid=getIntent().getStringExtra("cid");
		flag=getIntent().getStringExtra("flag");
		gid=getIntent().getStringExtra("gid");
		keyword=getIntent().getStringExtra("keyword");
		lv=(ListView)findViewById(R.id.lv);
		btn_back=(ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		// Created before any request, so every getData call appends to this one list and the
		// adapter always wraps it.
		tl=new ArrayList<TeaListItem>();
		Loaddialog=new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		mContext=this;
		mHandler=new Handler(this);

		// A null or any other flag value falls through to the detail-screen behaviour.
		if(flag!=null&&flag.equals("1")){
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					// Reads the row through the adapter, which exists by the time any row can be
					// tapped.
					TeaListItem item=(TeaListItem)ta.getItem(arg2);
					add(item.getUid());
				}
			});
		}else{
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					Intent i = new Intent(mContext,TeacherInfoActivity2.class);
					// Indexes tl by position, which matches the rows because there is no header
					// view; the flag sent on is the fixed "zhaosheng", not this screen's own flag.
					i.putExtra("id",tl.get(arg2).getUid());
					i.putExtra("flag","zhaosheng");
					startActivity(i);
				}});
		}

		BottomView=LayoutInflater.from(this).inflate(R.layout.footer, null);
		// Added here, before getData's posted Runnable can call setAdapter.
		lv.addFooterView(BottomView);
		// Runs before the footer listener is set, but the non-cancellable dialog blocks taps until
		// this first request finishes.
		getData();
		BottomView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getData();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	private void add(final String uid){
		// Sends one uid as ulist, so each tap adds a single teacher to group gid.
		Loaddialog.show();
		new Thread(){
			public void run() {
				String device=Utils.getUUID(mContext).substring(8, 24);
				String url=Utils.getString(mContext,"baseurl", "");
				url+="mgroupuser.php";
				url+="?device="+device;
				url+="&school="+Const.schoolid;
				url+="&act="+"add";
				url+="&gid="+gid;
				url+="&ulist="+uid;
				url+="&user="+Utils.getString(mContext, "userid", "");
				url+="&token="+Utils.getString(mContext, "token", "");
				String sign=MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device);
				url+="&sign="+sign.substring(8, 24);
				// There is no null check here: a null result throws on getString and reaches the
				// catch, which reports failure.
				JSONObject json=Utils.getJson(url);
				try {
					if(json.getString("status").equals("1")){
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								Loaddialog.dismiss();
								Toast.makeText(mContext, "加入成功", Toast.LENGTH_SHORT).show();
							}
						});
					}else{
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								Loaddialog.dismiss();
								Toast.makeText(mContext, "加入失败", Toast.LENGTH_SHORT).show();
							}
							
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							Loaddialog.dismiss();
							Toast.makeText(mContext, "加入失败", Toast.LENGTH_SHORT).show();
						}

					});
				}
			}
		}.start();
	}
	
	@SuppressWarnings("deprecation")
	private void getData(){
		Loaddialog.show();
		new Thread(){
			public void run() {
				String device=Utils.getUUID(mContext).substring(8, 24);
				String url=Utils.getString(mContext,"baseurl", "");
				url+="teacher.php";
				url+="?device="+device;
				url+="&school="+Const.schoolid;
				url+="&city="+cid;
				url+="&keyword="+Utils.encodeParam(keyword);
				url=url+"&last="+last;
				// Ten rows per page, against twenty on the student list.
				url+="&size="+"10";
				url+="&user="+Utils.getString(mContext, "userid", "");
				url+="&token="+Utils.getString(mContext, "token", "");
				String sign=MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device);
				url+="&sign="+sign.substring(8, 24);
				Log.d("youde", "teacher_list == "+url);
				try {
					JSONObject jo=Utils.getJson(url);
					Log.d("youde", "teacher_jo == "+jo);
					if(jo!=null){
						if(jo.getString("status").equals("1")){
							JSONArray ja=jo.getJSONArray("list");
							//tl is the shown adapter's list: the page is added to it on the UI thread, before the notify
							final ArrayList<TeaListItem> nl=new ArrayList<TeaListItem>();
							for(int i=0;i<ja.length();i++){
								JSONObject j=ja.getJSONObject(i);
								TeaListItem t=new TeaListItem();
								t.setUid(j.getString("uid"));
								last=j.getString("uid");
								t.setLogin(j.getString("login"));
								t.setName(j.getString("name"));
								t.setPic(j.getString("pic"));
								t.setFans(j.getString("sign"));
								t.setTalk(j.getString("talk"));
								t.setGtail(j.getString("gtalk"));
								t.setRole(j.getString("role"));  //老师职位
								nl.add(t);
							}
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									tl.addAll(nl);
									// The adapter is made once, on the first good page; later
									// pages only notify it, since it already wraps tl.
									if(ta==null){
										ta=new TeaListAdapter2(tl,mContext);
										lv.setAdapter(ta);
									}
									ta.notifyDataSetChanged();
									// Keeps the footer shown after each good page; it is hidden
									// only when a request returns no data or fails.
									BottomView.setVisibility(View.VISIBLE);
									Loaddialog.dismiss();
								}});
						}else{
							mHandler.post(new Runnable(){

								@Override
								public void run() {
									// Hiding the footer ends paging, so the no-data toast appears
									// once at the end of the list.
									BottomView.setVisibility(View.GONE);
									Loaddialog.dismiss();
									Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
								}
								
							});
						}
					}else{
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								BottomView.setVisibility(View.GONE);
								Loaddialog.dismiss();
								Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
							}
							
						});
					}
				}catch (Exception e) {
					mHandler.post(new Runnable(){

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

	/**
	 * Inflates the teach_list menu; returning true lets it be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.teach_list, menu);
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
