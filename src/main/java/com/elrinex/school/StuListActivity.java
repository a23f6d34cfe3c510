/*
 * Shows a paged list of students fetched from the server's student.php, filtered by the city id
 * and keyword passed in the launching intent. onCreate wires the views and starts getData, which
 * builds the first page and installs the adapter; each tap on the list footer calls getMoreData,
 * which fetches the next page and appends it to the same list. Both requests run on a new
 * background thread and hand every view change back to the UI thread through mHandler.post. The
 * shared field last carries the uid of the final row received, and each request sends it so the
 * server can return the following page.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.StuListAdapter2;
import com.elrinex.bean.StuTjitem;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StuListActivity extends Activity implements Handler.Callback{
	public ProgressDialog Loaddialog;
	private Context mContext;
	private Handler mHandler;
	private View footerPro;//footer_progressBar
	private TextView tv_footertip;//自定义加载更多视图
	/**
	 * Paging cursor sent as the last parameter: empty for the first request, then overwritten with
	 * the uid of each parsed row, so after a page it holds that page's final uid.
	 */
	private String last="";
	/**
	 * Footer row that works as the load-more button; it is hidden once a request returns no data
	 * or fails, which ends paging on this screen.
	 */
	private View BottomView = null;
	StuListAdapter2 ta;
	private String keyword,cid;
	private ListView lv;
	/**
	 * Backing list of the adapter: created by getData, grown by getMoreData, and read by position
	 * in the row click handler.
	 */
	private ArrayList<StuTjitem> tl;
	private ImageButton btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stu_list);

		// Either extra may be absent and then is null; cid is concatenated into the query as it
		// is, while keyword goes through Utils.encodeParam.
		cid=getIntent().getStringExtra("cid");
		keyword=getIntent().getStringExtra("keyword");
		lv=(ListView)findViewById(R.id.lv);
		btn_back=(ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});

		Loaddialog=new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		mContext=this;
		// Bound to this activity's UI thread; the worker threads only post Runnables to it, so
		// handleMessage never receives anything to handle.
		mHandler=new Handler(this);
		BottomView = LayoutInflater.from(this).inflate(R.layout.footer,
				null);  //填充页脚布局
		footerPro=BottomView.findViewById(R.id.fooder_progressBar);//初始化页脚内容
		tv_footertip= (TextView) BottomView.findViewById(R.id.footer_tipsTextView); //初始化自定义加载更多内容
		lv.addFooterView(BottomView); //必须在调用setAdapter方法前调用该方法

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the row position, which equals the index in tl because the list has no
				// header views.
				Intent i = new Intent(mContext,StuInfoActivity2.class);
				i.putExtra("id",tl.get(arg2).getUid());
				startActivity(i);
			}});

		BottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerPro.setVisibility(View.VISIBLE);
				tv_footertip.setText("加载中..");
				getMoreData();//加载数据
			}
		});
		// The first page loads at once; the footer only fetches later pages.
		getData();
	}
	
	@SuppressWarnings("deprecation")
	private void getMoreData(){
		// The dialog cannot be cancelled, so it blocks the screen until a posted Runnable
		// dismisses it; every branch below does so.
		Loaddialog.show();
		new Thread(){
			public void run(){
				// Takes characters 8 to 23 of the device id, sixteen in all; substring(8, 24)
				// needs that string to be at least 24 characters long.
				String device=Utils.getUUID(mContext).substring(8, 24);
				String url=Utils.getString(mContext,"baseurl", "");
				url+="student.php";
				url+="?device="+device;
				url+="&school="+Const.schoolid;
				url+="&city="+cid;
				url+="&keyword="+Utils.encodeParam(keyword);
				url=url+"&last="+last;
				url+="&size="+"20";
				url+="&user="+Utils.getString(mContext, "userid", "");
				url+="&token="+Utils.getString(mContext, "token", "");
				// The sign is an MD5 over a fixed prefix plus the device value, cut to the same
				// 16-character middle slice, so it depends only on the device and is identical for
				// every request.
				String sign=MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device);
				url+="&sign="+sign.substring(8, 24);
				// Runs the request synchronously on this worker thread; a null result ends in the
				// same no-data state as an empty page.
				JSONObject jo=Utils.getJson(url);
				try {
					if(jo!=null){
						// Any status other than "1" means no more rows; a missing status key
						// throws and reaches the catch, with the same effect.
						if(jo.getString("status").equals("1")){
							JSONArray ja=jo.getJSONArray("list");
							//tl is the shown adapter's list: the page is added to it on the UI thread, before the notify
							final ArrayList<StuTjitem> nl=new ArrayList<StuTjitem>();
							for(int i=0;i<ja.length();i++){
								JSONObject j=ja.getJSONObject(i);
								StuTjitem t=new StuTjitem();
								t.setUid(j.getString("uid"));
								// Example: rows with uids 31, 32, 33 leave last as 33, so the next
								// request sends last=33.
								last=j.getString("uid");
								t.setLogin(j.getString("login"));
								t.setName(j.getString("name"));
								t.setPic(j.getString("pic"));
								t.setMschool(j.getString("mschool"));
								t.setTalk(j.getString("talk"));
								t.setTeacher(j.getString("sign"));
								t.setRole(j.getString("role"));//角色字段
								nl.add(t);
							}
							mHandler.post(new Runnable(){
								public void run(){
									tl.addAll(nl);
									ta.notifyDataSetChanged();
									// Returns the footer to its idle state after a good page so it
									// can be tapped again.
									footerPro.setVisibility(View.GONE);
									tv_footertip.setText("点击加载更多");
									Loaddialog.dismiss();
								}
							});
						}else{
							mHandler.post(new Runnable(){

								@Override
								public void run() {
									Loaddialog.dismiss();
									// Hiding the footer stops further load-more taps; rows already
									// loaded stay visible.
									BottomView.setVisibility(View.GONE);
									Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
								}
								
							});
						}
					}else{
						mHandler.post(new Runnable(){

							@Override
							public void run() {
								Loaddialog.dismiss();
								BottomView.setVisibility(View.GONE);
								Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
							}
							
						});
					}
				}catch (Exception e) {
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							Loaddialog.dismiss();
							BottomView.setVisibility(View.GONE);
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
						}
						
					});
				}
			}
		}.start();
	}
	
	@SuppressWarnings("deprecation")
	private void getData(){
		// Same request as getMoreData, but it replaces tl with a new list and creates the adapter,
		// so it serves the first page only.
		Loaddialog.show();
		new Thread(){
			public void run(){
				String device=Utils.getUUID(mContext).substring(8, 24);
				String url=Utils.getString(mContext,"baseurl", "");
				url+="student.php";
				url+="?device="+device;
				url+="&school="+Const.schoolid;
				url+="&city="+cid;
				url+="&keyword="+Utils.encodeParam(keyword);
				url=url+"&last="+last;
				url+="&size="+"20";
				url+="&user="+Utils.getString(mContext, "userid", "");
				url+="&token="+Utils.getString(mContext, "token", "");
				String sign=MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device);
				url+="&sign="+sign.substring(8, 24);
				Log.d("youde", "stu_list === "+url);
				JSONObject jo=Utils.getJson(url);
				Log.d("youde", "stu_list ==jojo = "+jo);
				try {
					if(jo!=null){
						if(jo.getString("status").equals("1")){
							JSONArray ja=jo.getJSONArray("list");
							// tl is assigned here on the worker thread, before any adapter exists;
							// the adapter is built from it on the UI thread below.
							tl=new ArrayList<StuTjitem>();
							for(int i=0;i<ja.length();i++){
								JSONObject j=ja.getJSONObject(i);
								StuTjitem t=new StuTjitem();
								t.setUid(j.getString("uid"));
								last=j.getString("uid");
								t.setLogin(j.getString("login"));
								t.setName(j.getString("name"));
								t.setPic(j.getString("pic"));
								t.setMschool(j.getString("mschool"));
								t.setTalk(j.getString("talk"));
								t.setTeacher(j.getString("sign"));
								t.setRole(j.getString("role"));//角色字段
								tl.add(t);
							}
							mHandler.post(new Runnable(){
								public void run(){
									// The adapter is set after the footer was added in onCreate,
									// so the footer sits after the last student row.
									ta=new StuListAdapter2(tl,mContext);
									lv.setAdapter(ta);
									Loaddialog.dismiss();
								}
							});
						}else{
							mHandler.post(new Runnable(){

								@Override
								public void run() {
									// With no first page the footer is hidden, so no load-more tap
									// is possible.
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
				} catch (Exception e) {
					mHandler.post(new Runnable(){

						@Override
						public void run() {
							Loaddialog.dismiss();
							BottomView.setVisibility(View.GONE);
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
						}
						
					});
				}
			}
		}.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
