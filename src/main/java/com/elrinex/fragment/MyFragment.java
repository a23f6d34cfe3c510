/*
 * Runs one tabbed screen that combines a login form, a message list, a contact list with pinyin
 * index and search, and, for admin users, a list of per-province figures. Each tab switch calls
 * initheader, which picks the visible panel from headertype and the stored "admin" flag. Network
 * calls run on plain worker threads and hand results back through mHandler, which is built on the
 * main thread, so list adapters and dialogs are only touched there. Login results come back as
 * numbered messages to handleMessage. A polling thread started in onCreateView reloads the message
 * list from DBManage every ten seconds until onDestroyView interrupts it.
 */
package com.elrinex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.MsgListItem;
import com.elrinex.adapter.MsglistAdapter;
import com.elrinex.adapter.ProvTJAdapter;
import com.elrinex.bean.LXR;
import com.elrinex.bean.ProvTJ;
import com.elrinex.school.AddFriendActivity;
import com.elrinex.school.CityTJActivity;
import com.elrinex.school.ConversationActivity;
import com.elrinex.school.QunMsgActivity;
import com.elrinex.school.RegisterActivityOne;
import com.elrinex.school.StrengerMsgListActivity;
import com.elrinex.school.StuListActivity;
import com.elrinex.school.TeachListActivity;
import com.elrinex.school.WebActivity;
import com.elrinex.sortlistview.CharacterParser;
import com.elrinex.sortlistview.ClearEditText;
import com.elrinex.sortlistview.GroupMemberBean;
import com.elrinex.sortlistview.PinyinComparator;
import com.elrinex.sortlistview.SideBar;
import com.elrinex.sortlistview.SortGroupMemberAdapter;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that mHandler can route login progress codes (0, 1, 2, 111, 222,
 * 333) straight to handleMessage.
 */
public class MyFragment extends Fragment implements Handler.Callback {
	private EditText et_key;
	/**
	 * Hold the last typed credentials; login copies them from the EditTexts on its worker thread
	 * before checking that both are non-empty.
	 */
	private String psw = "";
	private String tel = "";
	/**
	 * Static, so it is shared by every instance; the poll loop stops when it is false, and the
	 * refresh it posts skips initheader when it is false.
	 */
	public static boolean running=true;
	/**
	 * Static counter read in initheader: on the message tab, any non-zero value shows the
	 * view_strMsg banner, and clicking that banner resets it to 0.
	 */
	public static int newstrmsgnum = 0;

	private View view_strMsg,view_msg, view_lxr,view_zhaosheng, rl_loginheader, rl_loginview,rl_myheader;
	private EditText et_psw, et_tel;
	/**
	 * One non-cancelable progress dialog shared by login, contact deletion and the province fetch;
	 * every path that shows it must end in a dismiss, or the screen stays blocked.
	 */
	public ProgressDialog Loaddialog;
	/**
	 * Created in onCreateView on the main thread, so post and sendEmptyMessage from worker threads
	 * always run on the UI thread.
	 */
	private Handler mHandler;
	private Button btn_stu, btn_tea, btn_login, btn_so;

	private TextView tv_forget;
	private TextView tv_regist;
	private TextView btn_msg, btn_lx, btn_zs;
	private ListView lv_msg, lv_lxr,lv_zhao;

	private Context mContext;
	private View v;
	private MsglistAdapter ma;
	private ArrayList<MsgListItem> msgdate;
	private DBManage db;

	private ImageButton btn_qun,btn_addf;
	/**
	 * 通讯录布局
	 */
	private LinearLayout titleLayout;
	/**
	 * 显示字母的TextView
	 */
	private TextView title;
	/**
	 * 没有联系人时显示
	 */
	private TextView tvNofriends;

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private LinearLayout strangermsg;
	private SideBar sideBar;
	private TextView dialog;
	private SortGroupMemberAdapter adapter;
	private ClearEditText mClearEditText;
	/**
	 * The poll thread of the current view; onDestroyView interrupts it.
	 */
	private Thread poller;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		// Login state can change while other activities are in front, so both the login panel and
		// the tab header are refreshed on every resume.
		initViewbylogin();
		initheader();
		msgdate = db.getMsgList();
		Log.d("shool", "get data form db size = "+msgdate.size());
		// The message adapter is created only on the first call; later calls reuse it and just
		// notify it.
		if (ma == null) {
			ma = new MsglistAdapter(getActivity(), msgdate);
			lv_msg.setAdapter(ma);
		}
		ma.notifyDataSetChanged();		
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs after any activity started for result (AddFriendActivity, RegisterActivityOne)
		// returns, whatever the codes, and rebuilds the contact list from the local database.
		LXRlist = db.getLxrList();
	// 根据a-z进行排序源数据
		SourceDateList = filledData(LXRlist);
	// 根据a-z进行排序
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortGroupMemberAdapter(getActivity(), SourceDateList);
		lv_lxr.setAdapter(adapter);
		Log.d("school","myfrag  on result");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		// Built before any listener is set, since almost every network path below shows or
		// dismisses it.
		Loaddialog = new ProgressDialog(getActivity());
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);

		mHandler = new Handler(this);
		db = DBManage.getInstance(getActivity());
		// The root view is kept in v across view recreations; if it is still attached to an old
		// container, it is detached first, which assumes that parent is a FrameLayout, because a
		// view can have only one parent.
		if (v != null && v.getParent() != null)
			((FrameLayout) v.getParent()).removeAllViews();
		// Inflate only once; on a recreated view the same tree is reused and every listener below
		// is set again on it.
		if (v == null)
			v = inflater.inflate(R.layout.myfrag, null);

		strangermsg = (LinearLayout) v.findViewById(R.id.ll_msgstrenger);
		// Opens the stranger message list with an empty "mid", unlike the view_strMsg banner,
		// which passes the stored one.
		strangermsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,
						StrengerMsgListActivity.class);
				i.putExtra("mid", "");
				startActivity(i);
			}
		});

		btn_so = (Button) v.findViewById(R.id.soteaandrstu);
		et_key = (EditText) v.findViewById(R.id.et_keyword);
		


		btn_so.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty keyword only shows a toast; otherwise sotype picks the target list: "1"
				// opens TeachListActivity and anything else opens StuListActivity, both with an
				// empty "cid".
				if (!et_key.getText().toString().equals("")) {
					Utils.hideKeyborad(getActivity(), mContext, et_key);
					if(sotype.equals("1")){
						Intent i = new Intent(mContext,TeachListActivity.class);
						i.putExtra("cid", "");
						i.putExtra("keyword", et_key.getText().toString());
						startActivity(i);
					}else{
						Intent i = new Intent(mContext,StuListActivity.class);
						i.putExtra("cid", "");
						i.putExtra("keyword", et_key.getText().toString());
						startActivity(i);
					}
				} else {
					Toast.makeText(mContext, "请输入内容", Toast.LENGTH_LONG)
							.show();
				}

			}
		});

		btn_stu = (Button) v.findViewById(R.id.btn_stu);
		btn_tea = (Button) v.findViewById(R.id.btn_tea);

		view_strMsg = v.findViewById(R.id.ll_view_msgstrenger);
		view_zhaosheng = v.findViewById(R.id.view_zhaosheng);
		view_msg = v.findViewById(R.id.view_msg);
		lv_msg = (ListView) v.findViewById(R.id.list_msg);
		lv_lxr = (ListView) v.findViewById(R.id.list_con);
		lv_zhao = (ListView) v.findViewById(R.id.list_zhaosheng);
		
		view_lxr = v.findViewById(R.id.view_con);

		et_psw = (EditText) v.findViewById(R.id.et_psw);
		et_tel = (EditText) v.findViewById(R.id.et_tel);
		rl_loginheader = v.findViewById(R.id.rl_login);
		rl_myheader = v.findViewById(R.id.rl_myheader);
		rl_loginview = v.findViewById(R.id.me_info_school_login);
		btn_login = (Button) v.findViewById(R.id.btn_login);
		tv_regist = (TextView) v.findViewById(R.id.tv_regist);
		tv_forget = (TextView) v.findViewById(R.id.tv_forgetpsw);
		tv_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every request in this class uses the same device id: characters 8 to 23 of the
				// UUID, so a 16-character value, which needs a UUID of at least 24 characters.
				String device = Utils.getUUID(mContext).substring(8, 24);
				String url = Utils.getString(mContext, "baseurl",
						"");
				url += "html/html.password.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;

				// The sign is characters 8 to 23 of the MD5 of a fixed prefix plus the device id,
				// so it depends only on the device and is the same for every request.
				url += "&sign="
						+ MD5Calculator
								.calculateMD5("SIGN_SALT_PLACEHOLDER" + device)
								.substring(8, 24);
				Intent i = new Intent(mContext, WebActivity.class);
				i.putExtra("url", url);
				startActivity(i);

			}
		});

		titleLayout = (LinearLayout) v.findViewById(R.id.title_layout);
		title = (TextView) v.findViewById(R.id.title_layout_catalog);
		tvNofriends = (TextView) v
				.findViewById(R.id.title_layout_no_friends);

		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) v.findViewById(R.id.sidrbar);
		dialog = (TextView) v.findViewById(R.id.dialog);
		// The side bar writes the touched letter into this TextView.
		sideBar.setTextView(dialog);

		lv_msg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent i = new Intent(getActivity(),
						ConversationActivity.class);
				// Position arg2 indexes msgdate directly, which matches the adapter only while
				// msgdate is the list that ma was built with.
				i.putExtra("yourid", msgdate.get(arg2).getId());
				i.putExtra("isuser", msgdate.get(arg2).getIsuser());
				i.putExtra("name", msgdate.get(arg2).getLogin());
				i.putExtra("pic", msgdate.get(arg2).getPic());
				startActivity(i);
				// Marks the conversation read after the activity is started; the poller's next
				// reload then picks up the new state.
				db.updateread(msgdate.get(arg2).getId());
			}
		});

		lv_zhao.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent i = new Intent(getActivity(),
						CityTJActivity.class);
				// ptlist is filled by the btn_zs fetch; the chosen province id and the current
				// sotype are passed on.
				i.putExtra("pid", ptlist.get(arg2).getId());
				i.putExtra("sotype", sotype);
				startActivity(i);
			}
		});

		btn_qun=(ImageButton) v.findViewById(R.id.btn_qun);
		btn_qun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),
						QunMsgActivity.class);
				startActivity(i);
			}
		});
		btn_addf=(ImageButton) v.findViewById(R.id.btn_addf);
		btn_addf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),
						AddFriendActivity.class);
				// Started for result so that onActivityResult reloads contacts after a friend is
				// added.
				startActivityForResult(i,0);
			}
		});

		

		// The tea and stu buttons only set sotype and swap their two backgrounds; the pressed
		// background always marks the active choice.
		btn_tea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sotype = "1";
				if (sotype.equals("1")) {
					btn_stu.setBackgroundResource(R.drawable.header_bg_nor);
					btn_tea.setBackgroundResource(R.drawable.header_bg_pre);
				} else {
					btn_stu.setBackgroundResource(R.drawable.header_bg_pre);
					btn_tea.setBackgroundResource(R.drawable.header_bg_nor);
				}
			}
		});
		btn_stu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sotype = "0";
				if (sotype.equals("1")) {
					btn_stu.setBackgroundResource(R.drawable.header_bg_nor);
					btn_tea.setBackgroundResource(R.drawable.header_bg_pre);
				} else {
					btn_stu.setBackgroundResource(R.drawable.header_bg_pre);
					btn_tea.setBackgroundResource(R.drawable.header_bg_nor);
				}
			}
		});

		lv_lxr.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		lv_lxr.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0,
					final View arg1, final int arg2, long arg3) {
				// The long-pressed row is read from the adapter's item at arg2 and gives the name
				// shown in the dialog.
				new AlertDialog.Builder(getActivity()).setTitle("删除联系人")
						.setMessage("确定要删除“"+((GroupMemberBean) adapter.getItem(arg2)).getLxr().getLogin()+"”吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The delete request runs off the main thread; the dialog is shown
								// via post because this thread cannot touch views.
								new Thread() {
									@Override
									public void run() {

										mHandler.post(new Runnable() {
											@Override
											public void run() {
												Loaddialog.show();
											}
										});
										String device = Utils.getUUID(mContext)
												.substring(8, 24);
										String url = Utils.getString(mContext,
												"baseurl", "");
										url += "friend.php";
										url += "?device=" + device;
										url += "&act="+"del";
										// flist carries the uid of the contact at arg2, so one
										// long press deletes one friend.
										url += "&flist="+((GroupMemberBean) adapter.getItem(arg2)).getLxr().getUid();
										url += "&school=" + Const.schoolid;
										url += "&user="
												+ Utils.getString(mContext,
														"userid", "");
										url += "&token="
												+ Utils.getString(mContext,
														"token", "");

										url += "&sign="
												+ MD5Calculator
														.calculateMD5(
																"SIGN_SALT_PLACEHOLDER"
																		+ device)
														.substring(8, 24);

										// A null reply or a status other than "1" goes to the
										// failure toast; a missing "status" key throws
										// JSONException and lands in the catch, which also
										// dismisses the dialog.
										JSONObject json = Utils.getJson(url);
										try {
											if (json != null && json.getString("status").equals(
													"1")) {

												mHandler.post(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(
																mContext,
																"删除成功",
																Toast.LENGTH_SHORT)
																.show();
														// The local row is removed only after the server
														// confirms, and the item is read again from the
														// adapter current at that moment.
														db.deleteLxrItem(((GroupMemberBean) adapter
																.getItem(arg2))
																.getLxr());
														 // Rebuilds the list from the database instead of
														 // removing one row, so the sort letters and order
														 // are recomputed.
														 LXRlist = db.getLxrList();
														// 根据a-z进行排序源数据
														  SourceDateList = filledData(LXRlist);
														// 根据a-z进行排序
														 Collections.sort(SourceDateList,pinyinComparator);
														  adapter = new SortGroupMemberAdapter(getActivity(), SourceDateList);
															lv_lxr.setAdapter(adapter);
															adapter.notifyDataSetChanged();
															Loaddialog.dismiss();
													}
												});

											} else {
												mHandler.post(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(mContext,
																"删除失败",
																Toast.LENGTH_SHORT)
																.show();
														Loaddialog.dismiss();
													}
												});
											}
										} catch (JSONException e) {
											e.printStackTrace();
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(mContext,
															"删除失败",
															Toast.LENGTH_SHORT)
															.show();
													Loaddialog.dismiss();

												}
											});
										}
									}
								}.start();
							}
						}).setNegativeButton("取消", null).show();
				return true;
			}
		});

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText = (ClearEditText) v.findViewById(R.id.filter_edit);
		// Every change in the filter box hides titleLayout and refilters the contact list through
		// filterData.
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				titleLayout.setVisibility(View.GONE);
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		/**
		 * 消息
		 */

		btn_msg = (TextView) v.findViewById(R.id.btn_msg);
		btn_msg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyborad(getActivity(), mContext, mClearEditText);
				// headertype 1 selects the message panel in initheader.
				headertype = 1;
				initheader();
			}
		});

		view_strMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the counter and hiding the banner before the activity starts keeps
				// initheader from showing it again; the stored "str_mid" is passed on once and
				// then cleared to "".
				newstrmsgnum=0;
				Intent i = new Intent(mContext,
						StrengerMsgListActivity.class);
				view_strMsg.setVisibility(View.GONE);
				String mid=Utils.getString(mContext, "str_mid","");
				i.putExtra("mid", mid);
				Utils.saveString(mContext, "str_mid", "");
				startActivity(i);
			}
		});

		btn_zs = (TextView) v.findViewById(R.id.btn_zhaosss);
		btn_zs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyborad(getActivity(), mContext, mClearEditText);
				headertype = 3;
				initheader();
				// Entering tab 3 restores the stu/tea button colors to match the sotype kept from
				// earlier choices.
				if (sotype.equals("1")) {
					btn_stu.setBackgroundResource(R.drawable.header_bg_nor);
					btn_tea.setBackgroundResource(R.drawable.header_bg_pre);
				} else {
					btn_stu.setBackgroundResource(R.drawable.header_bg_pre);
					btn_tea.setBackgroundResource(R.drawable.header_bg_nor);
				}
				// The province figures are fetched only while ptlist is null; after one successful
				// fetch later clicks reuse the list already on lv_zhao.
				if(ptlist==null){
					Loaddialog.show();
					new Thread(){
						public void run() {
						String device = Utils.getUUID(mContext).substring(8, 24);
						String url =Utils.getString(mContext, "baseurl","");
						url += "statsprovince.php";
						url += "?device=" + device;
						url += "&school="+Const.schoolid ;
						url += "&user="+Utils.getString(mContext, "userid", "") ;
						url += "&token="+Utils.getString(mContext, "token", "") ; 
						
						url +="&sign=" + MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER" + device).substring(8, 24);

						try {
							JSONObject jo=Utils.getJson(url);
							if(jo!=null){
								if(jo.getString("status").equals("1")){
									JSONArray ja=jo.getJSONArray("list");
									// Each item needs all of id, name, admin, user and talk; a
									// missing key throws and ends in the generic error toast.
									ptlist=new ArrayList<ProvTJ>();
									for(int i=0;i<ja.length();i++){
										ProvTJ p=new ProvTJ();
										JSONObject j=ja.getJSONObject(i);
										p.setId(j.getString("id"));
										p.setName(j.getString("name"));
										p.setAdmin(j.getString("admin"));
										p.setUser(j.getString("user"));
										p.setTalk(j.getString("talk"));
										ptlist.add(p);
									}
									// The adapter is set on the main thread; on each failure path
									// the dialog is dismissed and "数据异常" is shown.
									mHandler.post(new Runnable() {
										public void run() {
											ProvTJAdapter pa=new ProvTJAdapter(ptlist, getActivity());
											lv_zhao.setAdapter(pa);
											pa.notifyDataSetChanged();
											Loaddialog.dismiss();
										}
									});
								}else{
									mHandler.post(new Runnable() {
										public void run() {
											Loaddialog.dismiss();
											Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_SHORT).show();
										}
									});
								}
							}else{
								mHandler.post(new Runnable() {
									public void run() {
										Loaddialog.dismiss();
										Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (Exception e) {
							mHandler.post(new Runnable() {
								public void run() {
									Loaddialog.dismiss();
									Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_SHORT).show();
								}
							});
						}
						}
					}.start();
					
				}
			}
		});

		btn_lx = (TextView) v.findViewById(R.id.btn_lxr);
		btn_lx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 Utils.hideKeyborad(getActivity(), mContext, mClearEditText);
				headertype = 2;
				initheader();
				// The contact fetch runs on every click while isgetlxr is false; the list shown
				// until it answers comes from the database.
				if(!isgetlxr){
					new Thread(){
						public void run() {
							String device = Utils.getUUID(mContext).substring(8, 24);
							String url = Utils.getString(mContext,"baseurl", "");
							url += "friend.php";
							url += "?device=" + device;
							url += "&act="+"sel";
							// last and size are sent empty.
							url += "&last=";
							url += "&size=";
							url += "&school=" + Const.schoolid;
							url += "&user="+ Utils.getString(mContext,"userid", "");
							url += "&token="+ Utils.getString(mContext,"token", "");
							url += "&sign="+ MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+ device).substring(8, 24);
							JSONObject jo = Utils.getJson(url);
							try {
								if(jo!=null){
									if (jo.getString("status").equals("1")) {
										LXRlist=new ArrayList<LXR>();
										JSONArray ja = jo.getJSONArray("list");
										for (int i = 0; i < ja.length(); i++) {
											JSONObject j = ja.getJSONObject(i);
											LXR l = new LXR();
											l.setId(j.getString("id"));
	                      					l.setUid(j.getString("uid"));
	                      					l.setMemo(j.getString("memo"));
	                      					l.setLogin(j.getString("login"));
	                      					l.setPic(j.getString("pic"));
	                      					LXRlist.add(l);
										}	
										// The fetched contacts are written to the local database
										// before they are shown, so onResume and onActivityResult
										// reload the same data.
										db.insertLxrItem(LXRlist);
										// A status other than "1" or a null reply leaves the list
										// as it was, with no message; a JSONException is only
										// printed.
										mHandler.post(new Runnable() {
											public void run() {
											// 根据a-z进行排序源数据
												 SourceDateList = filledData(LXRlist);
											// 根据a-z进行排序
												 Collections.sort(SourceDateList,pinyinComparator);
												  adapter = new SortGroupMemberAdapter(getActivity(), SourceDateList);
													lv_lxr.setAdapter(adapter);
													// The index bar listener is attached only now,
													// because setonscroll does nothing while either list
													// is empty.
													setonscroll();
										}
										});
									}
								}
							
							} catch (JSONException e) {
								e.printStackTrace();
							}
						
						}
					}.start();
				}
				
			
			}
		});

		tv_regist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),
						RegisterActivityOne.class);
				startActivityForResult(i,0);
			}
		});

		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.hideKeyborad(getActivity(), mContext, et_psw);
				String oldid=Utils.getString(mContext,"olduid","");
				String tl=Utils.getString(mContext,"tel","");
				// Asks for confirmation only when a stored "olduid" exists and the typed phone
				// differs from the stored "tel"; in every other case it logs in at once.
				if(!oldid.equals("")){
					if(!tl.equals(et_tel.getText().toString())){
						new AlertDialog.Builder(mContext)
									.setTitle("警告")
									.setMessage("更改用户清除原有用户数据")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								         public void onClick(DialogInterface dialog, int which) {
								        	 login();
								         }
								     })
                                .setNegativeButton("取消", null)
                                .show();
					}else{
						login();
					}
				}else{
					login();
				}
				
				
				
			}
		});

		initViewbylogin();
		initheader();

		// First fill of the contact list comes from the database, so it shows before any network
		// call.
		LXRlist = db.getLxrList();
	// 根据a-z进行排序源数据
		SourceDateList = filledData(LXRlist);
	// 根据a-z进行排序
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new SortGroupMemberAdapter(getActivity(), SourceDateList);
		lv_lxr.setAdapter(adapter);
		setonscroll();
		// One poll thread per view: onDestroyView interrupts it, and the next view starts its own.
		poller = new Thread() {
			@Override
			public void run() {
				// Checked once per round; an interrupt that arrives during sleep is handled by the
				// catch below instead.
				while (running && !isInterrupted()) {
				Log.d("shool", "get data form db");
				// Each round rereads the whole message list; with the ten-second sleep, the first
				// refresh is immediate and the next follow ten seconds apart.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					msgdate = db.getMsgList();
					Log.d("shool", "get data form db size = "+msgdate.size());
					if (ma == null) {
						ma = new MsglistAdapter(getActivity(), msgdate);
						lv_msg.setAdapter(ma);
					}
					ma.notifyDataSetChanged();
					// running may have changed between posting and running this, so it is checked
					// again here.
					if(running)
						initheader();
					}
				});
					try {
						// An interrupt while sleeping throws, and the return ends the thread;
						// without it the loop would keep going.
						sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		};
		poller.start();
		return v;
	}

	@Override
	public void onDestroyView() {
		// Stops this view's poll thread; a new one is started by the next onCreateView.
		poller.interrupt();
		super.onDestroyView();
	}

	/**
	 * Shows one of the three panels and colors the tab buttons for headertype 1, 2 or 3; any other
	 * value changes nothing.
	 */
	private void initheader() {
		// A local context shadows the field so that calls while the fragment has no activity, such
		// as from the poller, do nothing.
		Context mContext = getActivity();
		if (mContext != null) {

			// Read on every call, so an "admin" value saved by login takes effect on the next
			// header refresh.
			admin = Utils.getString(mContext, "admin", "0");
			switch (headertype) {

			case 1:
				view_msg.setVisibility(View.VISIBLE);
				view_lxr.setVisibility(View.GONE);
				view_zhaosheng.setVisibility(View.GONE);

				btn_msg.setBackgroundResource(R.drawable.head_left_pre);
				btn_msg.setTextColor(getActivity().getResources().getColor(
						R.color.bottom_yellow));

				// For admin "1" there are three tabs and btn_lx uses the middle background;
				// otherwise btn_zs is hidden and btn_lx becomes the right-hand end, so its
				// drawable changes.
				if (admin.equals("1")) {
					btn_zs.setVisibility(View.VISIBLE);
					btn_lx.setBackgroundResource(R.drawable.head_mid_nor);
					btn_lx.setTextColor(getResources()
							.getColor(R.color.white));
					btn_zs.setBackgroundResource(R.drawable.head_right_nor);
					btn_zs.setTextColor(getResources().getColor(R.color.white));

				} else {
					btn_zs.setVisibility(View.GONE);
					btn_lx.setBackgroundResource(R.drawable.head_right_nor);
					btn_lx.setTextColor(getResources().getColor(R.color.white));
				}
				// Only tab 1 controls the stranger banner; tabs 2 and 3 leave its visibility
				// unchanged.
				if(newstrmsgnum!=0){
					view_strMsg.setVisibility(View.VISIBLE);	
				}else{
					view_strMsg.setVisibility(View.GONE);	
				}
				break;
			// Tab 2 leaves btn_zs alone when admin is "1", so its normal background is set again
			// here.
			case 2:
				view_msg.setVisibility(View.GONE);
				view_lxr.setVisibility(View.VISIBLE);
				view_zhaosheng.setVisibility(View.GONE);
				btn_msg.setBackgroundResource(R.drawable.head_left_nor);
				btn_msg.setTextColor(getResources().getColor(R.color.white));
				if (admin.equals("1")) {
					btn_zs.setVisibility(View.VISIBLE);
					btn_lx.setBackgroundResource(R.drawable.head_mid_pre);
					btn_lx.setTextColor(getResources().getColor(
							R.color.bottom_yellow));
					btn_zs.setBackgroundResource(R.drawable.head_right_nor);
					btn_zs.setTextColor(getResources().getColor(R.color.white));

				} else {
					btn_zs.setVisibility(View.GONE);
					btn_lx.setBackgroundResource(R.drawable.head_right_pre);
					btn_lx.setTextColor(getResources().getColor(
							R.color.bottom_yellow));
				}
				break;
			// Tab 3 sets btn_lx to the middle background without checking admin, since this tab is
			// only reached through btn_zs.
			case 3:
				view_msg.setVisibility(View.GONE);
				view_lxr.setVisibility(View.GONE);
				view_zhaosheng.setVisibility(View.VISIBLE);

				btn_msg.setBackgroundResource(R.drawable.head_left_nor);
				btn_msg.setTextColor(getResources().getColor(R.color.white));

				btn_lx.setBackgroundResource(R.drawable.head_mid_nor);
				btn_lx.setTextColor(getResources().getColor(R.color.white));

				btn_zs.setBackgroundResource(R.drawable.head_right_pre);
				btn_zs.setTextColor(getResources().getColor(R.color.bottom_yellow));

				break;
			}

		}
	}
	
	private String admin = "";
	/**
	 * When logged in, the login header and form are hidden; otherwise the form is shown and
	 * rl_loginheader keeps whatever visibility it had.
	 */
	private void initViewbylogin() {
		if (Utils.haslogin(getActivity())) {
			rl_loginheader.setVisibility(View.GONE);
			rl_myheader.setVisibility(View.VISIBLE);
			rl_loginview.setVisibility(View.GONE);
		} else {
			rl_myheader.setVisibility(View.VISIBLE);
			rl_loginview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps login codes to UI: 0 success, 1 status "-1", 2 status "0", 111 show the dialog, 222
	 * dismiss it silently, 333 empty field; it always returns true, so the message counts as
	 * handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// The view may be gone before the login answers: then there is no activity to show anything on.
		if (getActivity() == null) {
			return true;
		}
		switch (msg.what) {
		// Success reruns both view setups so that the logged-in header and the new "admin" value
		// show at once.
		case 0:
			Toast.makeText(getActivity(), "登陆成功", Toast.LENGTH_SHORT).show();
			initViewbylogin();
			initheader();
			Loaddialog.dismiss();
			break;
		case 1:
			Toast.makeText(getActivity(), "密码错误", Toast.LENGTH_SHORT).show();
			Loaddialog.dismiss();
			break;
		case 2:
			Toast.makeText(getActivity(), "用户名不存在", Toast.LENGTH_SHORT).show();
			Loaddialog.dismiss();
			break;
		// Sent first by login so the dialog is visible while the request runs.
		case 111:
			Loaddialog.show();
			break;
		case 222:
			Loaddialog.dismiss();
			break;
		case 333:
			Toast.makeText(getActivity(), "不能为空", Toast.LENGTH_SHORT).show();
			Loaddialog.dismiss();
			break;
		}
		return true;
	}

	/**
	 * The contact data moves in two steps: LXRlist is the raw list from the server or database,
	 * and SourceDateList is the sorted wrapper list that backs the adapter and the filter.
	 */
	private ArrayList<LXR> LXRlist;
	private List<GroupMemberBean> SourceDateList;

	/**
	 * Built on a worker thread by the btn_zs fetch and read on the main thread by the lv_zhao
	 * click listener.
	 */
	private ArrayList<ProvTJ> ptlist;

	/**
	 * 为ListView填充数据
	 * 
	 * @param ll 联系人列表
	 * @return 带排序首字母的列表
	 */
	private List<GroupMemberBean> filledData(ArrayList<LXR> ll) {
		// One wrapper per contact, in input order; the caller sorts the result afterwards.
		List<GroupMemberBean> mSortList = new ArrayList<GroupMemberBean>();

		for (int i = 0; i < ll.size(); i++) {
			GroupMemberBean sortModel = new GroupMemberBean();
			sortModel.setLxr(ll.get(i));
			sortModel.setName(ll.get(i).getLogin());
			// The wrapper name is set above before this substitution, so an empty login keeps ""
			// as its name while the LXR itself and the sort letter use "noname".
			String login=ll.get(i).getLogin();
			if(login.equals("")){
				login="noname";
			}
			ll.get(i).setLogin(login);
			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(login);
			// Takes the first pinyin character in upper case; this needs getSelling to return at
			// least one character. If it returns "zhangsan", the letter is "Z"; for "123" it is
			// "1", which fails the A–Z test and becomes "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

/**
 * 根据输入框中的值来过滤数据并更新ListView
 * 
 * @param filterStr
 */
	private void filterData(String filterStr) {
		// An empty filter shows the whole SourceDateList and hides the no-friends label; anything
		// else keeps items whose name contains the text or whose pinyin starts with it.
		List<GroupMemberBean> filterDateList = new ArrayList<GroupMemberBean>();

		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = SourceDateList;
			tvNofriends.setVisibility(View.GONE);
		} else {
		filterDateList.clear();
		// Matching is case-sensitive: with filter "zh", a name whose pinyin is "zhangsan" is kept,
		// while "Zh" does not match that pinyin.
		for (GroupMemberBean sortModel : SourceDateList) {
			String name = sortModel.getName();
		if (name.indexOf(filterStr.toString()) != -1
			|| characterParser.getSelling(name).startsWith(
				filterStr.toString())) {
			filterDateList.add(sortModel);
		}
	}
	}

// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		// The adapter is updated in place, not replaced, so the side bar listener keeps working on
		// the same adapter.
		adapter.updateListView(filterDateList);
		// The no-friends label is shown on an empty result and hidden only when the filter box is
		// cleared.
		if (filterDateList.size() == 0) {
			tvNofriends.setVisibility(View.VISIBLE);
		}

	}

	/**
	* 根据位置获取分类首字母的char值
	* 
	* @param position
	*/
	public int getSectionForPosition(int position) {
		// Returns the char code of the sort letter, for example 'Z' is 90 and '#' is 35.
		return SourceDateList.get(position).getSortLetters().charAt(0);
	}

	/**
	* 获取字母索引的位置
	* 
	* @param section
	*/
	public int getPositionForSection(int section) {
		// Linear scan for the first row whose upper-case sort letter equals section; the list is
		// sorted, so that is the top of the group, and -1 means no row has that letter.
		for (int i = 0; i < SourceDateList.size(); i++) {
		String sortStr = SourceDateList.get(i).getSortLetters();
		char firstChar = sortStr.toUpperCase().charAt(0);
		if (firstChar == section) {
			return i;
		}
	}
		return -1;
	}
	
	
	
	/**
	 * Not read by the scroll listener, whose bodies are empty.
	 */
	private int lastFirstVisibleItem = -1;
	private boolean isgetlxr=false;
	private void setonscroll() {
		// Both lists must be non-empty before listeners are set; if they are empty nothing is
		// attached, and a later call once contacts exist attaches them.
		if (LXRlist != null && LXRlist.size() > 0) {
			if (SourceDateList != null && SourceDateList.size() > 0) {
				lv_lxr.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			        	
					}

				});
		
				sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String s) {
						// 该字母首次出现的位置
						int position = adapter.getPositionForSection(s.charAt(0));
						// Letters with no contacts give -1 and leave the list where it is.
						if (position != -1) {
							lv_lxr.setSelection(position);
						}
					}
				});

			}
		}
	}
	
	/**
	 * The current tab for initheader: 1 messages, 2 for view_lxr, 3 for view_zhaosheng.
	 */
	private int headertype=1;
	/**
	 * "1" selects the TeachListActivity search and the tea button; "0" selects StuListActivity and
	 * the stu button.
	 */
	private String sotype="1";
	

	private void login() {
		// Everything below runs on a worker thread and reports back only through numbered messages
		// to handleMessage or posted Runnables.
		new Thread() {
			public void run() {
				mHandler.sendEmptyMessage(111);
				String url = Utils.getString(getActivity(), "baseurl","");
				url += "login.php";
				psw = et_psw.getText().toString();
				tel = et_tel.getText().toString();
				// If either field is empty, no request is sent and 333 shows a toast and dismisses
				// the dialog that 111 opened.
				if (!psw.equals("") && !tel.equals("")) {
					try {
						// The request is built from url before the loop below appends to it, so
						// those appended pairs reach only the log.
						HttpPost httpRequest = new HttpPost(url);

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						String device = Utils.getUUID(getActivity()).substring(8, 24);
						params.add(new BasicNameValuePair("device", device));
						params.add(new BasicNameValuePair("school",Const.schoolid));
						params.add(new BasicNameValuePair("sign","" + MD5Calculator.calculateMD5("SIGN_SALT_PLACEHOLDER"+ device).substring(8, 24)));
						params.add(new BasicNameValuePair("mobile", tel));

						// The password is sent as characters 8 to 23 of the MD5 of Const.pswsecret
						// plus the typed text, and the same value is stored under "psw" on
						// success.
						params.add(new BasicNameValuePair("password","" + MD5Calculator.calculateMD5(Const.pswsecret+ psw).substring(8, 24)));
						params.add(new BasicNameValuePair("ip", ""));
						params.add(new BasicNameValuePair("lat", ""));
						params.add(new BasicNameValuePair("lng", ""));

						// The password pair is skipped here, so the logged URL holds everything
						// sent except the password.
						for (NameValuePair mp : params) {
							// 密码不写入日志
							if (mp.getName().equals("password")) {
								continue;
							}
							url += "&" + mp.getName() + "=" + mp.getValue();
						}
						Log.d("youde", "url == " + url);
						httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
						HttpResponse httpResponse =new DefaultHttpClient().execute(httpRequest);
						// Any HTTP status other than 200 only dismisses the dialog, with no
						// message.
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String strResult = EntityUtils.toString(httpResponse.getEntity());
							JSONObject jb = new JSONObject(strResult);
							String code = jb.getString("status");
							// Status "-1" sends 1 and status "0" sends 2; the else-if below sends
							// 222 for every status other than "-1", "0" and "1".
							if (code.equals("-1")) {
								mHandler.sendEmptyMessage(1);
							}
							if (code.equals("0")) {
								mHandler.sendEmptyMessage(2);
							}
							if (code.equals("1")) {
								// The value stored under "olduid" is only read here; a different
								// returned user id makes the database switch users and the lists
								// reload.
								String oldid=Utils.getString(mContext,"olduid","");
								String uid=jb.getString("user");
								if(!oldid.equals(uid)){
									db.changeUser();
									// Waits two seconds after changeUser before the main thread
									// reads the new user's contacts and messages.
									sleep(2000);
									mHandler.post(new Runnable(){
										@Override
										public void run() {
											LXRlist = db.getLxrList();
										// 根据a-z进行排序源数据
											SourceDateList = filledData(LXRlist);
										// 根据a-z进行排序
											Collections.sort(SourceDateList, pinyinComparator);
											adapter = new SortGroupMemberAdapter(getActivity(), SourceDateList);
											lv_lxr.setAdapter(adapter);

											msgdate = db.getMsgList();
											ma = new MsglistAdapter(getActivity(), msgdate);
											lv_msg.setAdapter(ma);
											ma.notifyDataSetChanged();		
										}
									});
								}
								// Any missing field from here on throws JSONException and sends
								// 222, leaving the preferences already saved in place.
								String userinfo = jb.getString("userinfo");
								JSONObject jsonObject = new JSONObject(userinfo);
								Utils.saveString(getActivity(), "psw", MD5Calculator.calculateMD5(Const.pswsecret + psw).substring(8, 24));
								Utils.saveString(getActivity(), "tel", tel);
								Utils.saveString(getActivity(), "userid",jb.getString("user"));
								Utils.saveString(getActivity(),"token",jb.getString("token"));
								Utils.saveString(mContext, "admin",jb.getString("admin"));

								String usignStr = jsonObject.getString("usign");
								// usign, email and im are saved only when non-empty; the fields
								// below are always saved. Keys are the user id plus a suffix, so
								// user "42" stores "42userusign".
								if(usignStr!=null && usignStr.length()!=0){
									Utils.saveString(mContext, jb.getString("user")+"userusign", usignStr);
								}//签名
								String emailStr = jsonObject.getString("email");
								if(emailStr!=null && emailStr.length()!=0){
									Utils.saveString(mContext, jb.getString("user")+"useremail", emailStr);
								}//email
								String weixinStr = jsonObject.getString("im");
								if(weixinStr!=null && weixinStr.length()!=0){
									Utils.saveString( mContext, jb.getString("user")+"userweixin", weixinStr);
								}//微信
								
								// Profile fields are keyed per user id, so several accounts on one
								// device keep separate values.
								Utils.saveString( mContext, jb.getString("user")+"headericon", jsonObject.getString("pic"));//头像
								Utils.saveString(mContext, jb.getString("user")+"userlogin", jsonObject.getString("login"));//登录名
								Utils.saveString( mContext, jb.getString("user")+"usermobile", jsonObject.getString("mobile"));//电话
								Utils.saveString( mContext, jb.getString("user")+"username", jsonObject.getString("name"));//姓名
								Utils.saveString( mContext, jb.getString("user")+"usersex", jsonObject.getString("sex"));//性别
								Utils.saveString( mContext, jb.getString("user")+"usermschool", jsonObject.getString("mschool"));//中学
								Utils.saveString( mContext, jb.getString("user")+"userprovince", jsonObject.getString("province"));//省
								Utils.saveString( mContext, jb.getString("user")+"usercity", jsonObject.getString("city"));//市
								
								
								// Updates the field right away; the header itself reads the saved
								// "admin" preference when message 0 calls initheader.
								admin=jb.getString("admin");
								mHandler.sendEmptyMessage(0);
							} else if (!code.equals("-1") && !code.equals("0")) {
								mHandler.sendEmptyMessage(222);
							}
						} else {
							mHandler.sendEmptyMessage(222);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, whether network, parsing or a missing field, only dismisses
						// the dialog without a message.
						mHandler.sendEmptyMessage(222);
					}
				} else {
					mHandler.sendEmptyMessage(333);
				}
			}

		}.start();
	}
}
