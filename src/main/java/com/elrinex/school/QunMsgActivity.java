/*
 * Shows the server's list of groups in pages of 10. Members can open a group's conversation, and
 * users whose stored admin flag is not "0" can create a group. Each request is built and sent on a
 * new background thread. The result is posted through mHandler to the UI thread, which alone
 * changes ql, last and the adapter. onResume restarts the list. A footer click fetches the page
 * after last. A successful add reloads every shown row plus one through getNew.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.QunMsglistAdapter;
import com.elrinex.bean.Qunlistitem;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handler.Callback is implemented only so the Handler can be built with this activity; messages
 * are never sent to it, and every result reaches the UI through post.
 */
public class QunMsgActivity extends Activity implements Handler.Callback{
	
	private ImageButton btn_add,btn_back;
	
	private ListView lv;
	/**
	 * Backing list of the adapter; changed only on the UI thread, in onResume and in the posted
	 * runnables.
	 */
	ArrayList<Qunlistitem> ql;
	private Context mContext;
	
	private Handler mHandler;
	
	/**
	 * Shown before each request and dismissed by every posted outcome, success or failure; the
	 * adapter receives it too.
	 */
	public ProgressDialog Loaddialog;
	QunMsglistAdapter ga;
	
	/**
	 * An empty value asks the server for the first page.
	 */
	String last="";
	// counts the resumes; a page that arrives after a later resume is dropped, as the list was started again
	int loads=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qun_msg);
		
		mHandler = new Handler(this);
		mContext=this;
		
		ql=new ArrayList<Qunlistitem>();
		Loaddialog=new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		
		
		btn_back=(ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lv=(ListView)findViewById(R.id.lv);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// only groups whose member flag is "1" open a conversation
				if(ql.get(arg2).getMember().equals("1")){
					Intent i=new Intent(mContext,ConversationActivity.class);
					i.putExtra("isuser", "0");
					i.putExtra("yourid", ql.get(arg2).getId());
					i.putExtra("name", ql.get(arg2).getName());
					i.putExtra("pic", ql.get(arg2).getPic());
					startActivity(i);
				}
				
			}
			
		});
		
		// The footer is inflated without a parent and added before any setAdapter call, which
		// older Android releases require for footer views.
		BottomView=LayoutInflater.from(this).inflate(R.layout.footer, null);
		lv.addFooterView(BottomView);
		
		btn_add=(ImageButton)findViewById(R.id.btn_addq);
		// With no stored admin value the default "0" hides the add button; any other value shows
		// it.
		if(Utils.getString(mContext, "admin", "0").equals("0")){
			btn_add.setVisibility(View.GONE);
		}else{
			btn_add.setVisibility(View.VISIBLE);
		}
		
		btn_add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final EditText et=new EditText(mContext);
				  new AlertDialog.Builder(mContext).setTitle("请输入群名称")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setView(et)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only an empty name is rejected; a name of spaces is sent as is.
								if(et.getText().toString().equals("")){
									Toast.makeText(mContext, "不能为空", Toast.LENGTH_SHORT).show();
								}else{
									// Shown here rather than in addQun; addQun's failure branches
									// or the later getNew result dismiss it.
									Loaddialog.show();
									addQun(et.getText().toString());
								}
							}
						})
						.setNegativeButton("取消", null)
						.show();
			}
		});
		
		
		BottomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Until a non-empty page arrives, last is "" and this fetches the first page
				// again.
				getList(last);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Order matters: last is reset, then loads is bumped so pages still in flight are dropped,
		// then the old rows are cleared and the adapter notified before the first page is
		// requested. This also runs right after onCreate, so the first load starts here.
		last="";
		loads++;
		ql.clear();
		if(ga!=null){
			ga.notifyDataSetChanged();
		}
		getList(last);
		super.onResume();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false leaves any message unhandled here.
		return false;
	}
	
	/**
	 * On status "1" the list reload runs through getNew; any other status, or any exception from
	 * the request or JSON, dismisses the dialog and shows the failure toast.
	 */
	private void addQun(final String name){
		new Thread(){
			public void run() {
				// Characters 8 through 23 of the UUID, so it must be at least 24 characters long;
				// all three requests build device and sign the same way.
				String device=Utils.getUUID(mContext).substring(8, 24);
				String url=Utils.getString(mContext, "baseurl", "")+"mgroup.php";
				url+="?device="+device;
				url+="&school="+Const.schoolid;
				url+="&act="+"add";
				url+="&name="+Utils.encodeParam(name);
				url+="&user="+Utils.getString(mContext, "userid", "");
				url+="&token="+Utils.getString(mContext, "token", "");
				url+="&sign="+MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device).substring(8, 24);
				try {
					JSONObject jo=Utils.getJson(url);
					if(jo.getString("status").equals("1")){
						// Called on this worker thread; getNew starts its own thread, and the
						// dialog stays up until its result is posted.
						getNew();
					}else{
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Loaddialog.dismiss();
								Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Loaddialog.dismiss();
							Toast.makeText(mContext, "添加失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Runs on the UI thread, since it shows the dialog directly; load captures the resume count
	 * current when the request starts.
	 */
	private void getList(final String lastId){
		Loaddialog.show();
		final int load=loads;
		new Thread(){
			public void run() {
				String device=Utils.getUUID(mContext).substring(8, 24);
				String url=Utils.getString(mContext, "baseurl", "")+"mgroup.php";
				url+="?device="+device;
				url+="&school="+Const.schoolid;
				url+="&act="+"sel";
				// The keywrod parameter is sent empty, so the list is not filtered.
				url+="&keywrod=";	
				url+="&last="+lastId;
				url+="&size="+"10";
				url+="&user="+Utils.getString(mContext, "userid", "");
				url+="&token="+Utils.getString(mContext, "token", "");
				url+="&sign="+MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device).substring(8, 24);
				try {
					JSONObject jo=Utils.getJson(url);
					// Any other status, or any exception such as a missing field in a row, hides
					// the footer and shows the "no data" toast; rows already shown stay.
					if(jo.getString("status").equals("1")){
						JSONArray ja=jo.getJSONArray("list");
						// ql is the shown adapter's list: the page joins it on the UI thread
						final ArrayList<Qunlistitem> nl=new ArrayList<Qunlistitem>();
						for(int i=0;i<ja.length();i++){
							JSONObject j=ja.getJSONObject(i);
							Qunlistitem q=new Qunlistitem();
							q.setId(j.getString("id"));
							q.setName(j.getString("name"));
							q.setUid(j.getString("uid"));
							q.setLogin(j.getString("login"));
							q.setPic(j.getString("pic"));
							q.setTime(j.getString("time"));
							q.setMember(j.getString("member"));
							nl.add(q);
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(load!=loads){
									return;
								}
								// The id of the last row received; the footer click passes it back
								// as "last" to fetch the following page of 10.
								if(nl.size()>0){
									last=nl.get(nl.size()-1).getId();
								}
								ql.addAll(nl);
								// The adapter is made once, on the first successful result, and
								// kept; later pages and resumes only notify it.
								if(ga==null){
									ga=new QunMsglistAdapter(mContext, ql, Loaddialog);
									lv.setAdapter(ga);	
								}
								// Shown again after each successful page because a failed page
								// hides it; an empty page leaves last unchanged, so the next click
								// asks for the same page.
								BottomView.setVisibility(View.VISIBLE);
								ga.notifyDataSetChanged();
								Loaddialog.dismiss();
							}
						});
					}else{
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								BottomView.setVisibility(View.GONE);
								Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							BottomView.setVisibility(View.GONE);
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * Unlike getList it does not show the dialog, relying on the add dialog having shown it; it
	 * also keeps the resume-count guard.
	 */
	private void getNew(){
		final int load=loads;
		new Thread(){
			public void run() {
				String device=Utils.getUUID(mContext).substring(8, 24);
				String url=Utils.getString(mContext, "baseurl", "")+"mgroup.php";
				url+="?device="+device;
				url+="&school="+Const.schoolid;
				url+="&act="+"sel";
				url+="&keywrod=";	
				url+="&last=";
				// The list is reloaded from the start with a page size one more than the number of
				// rows already shown, so a newly added group appears without dropping pages loaded
				// so far. For example, 30 rows shown gives size=31.
				url+="&size="+(ga.getCount()+1);
				url+="&user="+Utils.getString(mContext, "userid", "");
				url+="&token="+Utils.getString(mContext, "token", "");
				url+="&sign="+MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+device).substring(8, 24);
				try {
					JSONObject jo=Utils.getJson(url);
					if(jo.getString("status").equals("1")){
						JSONArray ja=jo.getJSONArray("list");
						// the list is fetched again from the start, so it replaces the old entries on the UI thread
						final ArrayList<Qunlistitem> nl=new ArrayList<Qunlistitem>();
						for(int i=0;i<ja.length();i++){
							JSONObject j=ja.getJSONObject(i);
							Qunlistitem q=new Qunlistitem();
							q.setId(j.getString("id"));
							q.setName(j.getString("name"));
							q.setUid(j.getString("uid"));
							q.setLogin(j.getString("login"));
							q.setPic(j.getString("pic"));
							q.setTime(j.getString("time"));
							q.setMember(j.getString("member"));
							nl.add(q);
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(load!=loads){
									return;
								}
								if(nl.size()>0){
									last=nl.get(nl.size()-1).getId();
								}
								// Clearing before adding replaces the rows instead of appending
								// duplicates. With 30 rows shown and 31 returned, last becomes the
								// 31st id, so the footer continues after the reloaded rows.
								ql.clear();
								ql.addAll(nl);
								if(ga==null){
									ga=new QunMsglistAdapter(mContext, ql, Loaddialog);
									lv.setAdapter(ga);	
								}
								ga.notifyDataSetChanged();
								Loaddialog.dismiss();
							}
						});
					}else{
						// Unlike getList, a failure here leaves the footer as it was.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, "没有数据", Toast.LENGTH_SHORT).show();
							Loaddialog.dismiss();
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * Assigned in onCreate before any listener can run; getList's failure paths hide it and its
	 * successes show it.
	 */
	private View BottomView=null;
}
