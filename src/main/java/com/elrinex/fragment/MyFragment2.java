/*
 * Shows a messaging screen in one of two layouts, chosen by the stored admin value: a student
 * layout with consultation and notice tabs, and a teacher layout with a province statistics list,
 * a consultation group list and notices split into passed, waiting and rejected lists. Each list
 * is filled by a worker thread that builds a signed GET URL from stored preferences, fetches JSON
 * through Utils.getJson and hands the results to the main thread through mHandler, which also
 * drives the shared loading dialog. Static flags, some of them public, carry new-message signals
 * and reload requests, and a one-second timer turns those signals into red dots and resets them.
 * Notice paging saves the id of the last loaded row under a per-user key and sends it back as the
 * cursor for the next page. initView must run before anything else, because it sets the context,
 * handler, dialogs and root views that every other method uses.
 */
package com.elrinex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.DenyQunZuTongZhiAdapter;
import com.elrinex.adapter.ProvTJAdapter2;
import com.elrinex.adapter.StudentConsultationAdapter;
import com.elrinex.adapter.StudentMsgListAdapter;
import com.elrinex.adapter.WaitQunTongZhiAdapter;
import com.elrinex.bean.ChatBean;
import com.elrinex.bean.ProvTJ;
import com.elrinex.bean.QunZuBean;
import com.elrinex.comui.MyListView;
import com.elrinex.myview.swipelistview.SwipeListView;
import com.elrinex.school.DialogueActivity;
import com.elrinex.school.MailListActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.StuListActivity;
import com.elrinex.school.TeachListActivity;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Handler.Callback, so messages sent to mHandler reach handleMessage, and as the
 * single click listener for every button in both layouts, dispatching on the view id.
 */
public class MyFragment2 extends BaseFragment implements Handler.Callback,View.OnClickListener{

	public static ArrayList<QunZuBean> studentQunZuChatBean;
	/**
	 * A value other than -1 marks a pending new-message signal; the timer consumes it by showing a
	 * red dot and setting it back to -1.
	 */
	public static int midFlag = -1;
	public static int gmidFlag = -1;
	public static int nmidFlag= -1;
	/**
	 * Records which teacher tab was shown last; the consultation tab reloads when this differs
	 * from 1, so returning from another tab always refetches.
	 */
	private static int isBackCurrentJM= 0;//0:招生 1:群组 2:信息
	/**
	 * Static, so the loaded state survives a new instance of this fragment; it is set to -1 after
	 * the first consultation load from the tab.
	 */
	private static int QZDataFlag= 0;//0:需要加载，-1:已加载
	private static int TZDataFlag= 0;//0:需要加载，-1:已加载
	public static ArrayList<ChatBean> teacherConsulChatBean = new ArrayList<ChatBean>();
	public static ArrayList<QunZuBean> teacherQunZuChatBean = new ArrayList<QunZuBean>();
	public static ArrayList<QunZuBean> teacherTongZhiChatBean = new ArrayList<QunZuBean>();
	public static int myFragmentRefreshFlag = 0;
	private static boolean studentClickFlag = false;//[false-:咨询,true-:信息] 学生用的  判断当前展示的是 信息还是咨询 
	private static boolean myTimerFlag = false;
	/**
	 * Set to -1 after a successful consultation load and back to 0 on failure; this class only
	 * writes it.
	 */
	private static int loadDataFlag = 0;
	/**
	 * When -1 and the teacher level is above 1, tapping the passed tab refetches; the waiting tab
	 * also resets it to 0 after reloading.
	 */
	public static  int TZFLAG = 0;
	/**为-1时表示老师已打开过对话页，隐藏对话的新消息提示   */
	private static  int dialogueFlag = 0;
	
	/**为true时重新加载已通过的通知列表   */
	public static boolean SHTGFLAG = false;
	/**为true时重新加载审核不通过的通知列表   */
	public static boolean SHBTGFLAG = false;
	/**TZINDEX_FLAG记录当前通知列表的分页 0 是已发 1是待审核 2是驳回 */
	public static int TZINDEX_FLAG = 0;
	
	private View studentContentView;
	private MainActivity2 mContext;
	private StudentConsultationAdapter studentConsultationAdapter;
	private TextView consultationTV,informationTV;//咨询，信息
	private MyListView consultionLV;
	private ListView msgLV;
	/**
	 * Teacher consultation rows; a successful load replaces it with a new list, so adapters built
	 * earlier keep the old instance.
	 */
	private static ArrayList<ChatBean> chatBeans = new ArrayList<ChatBean>();
	/**
	 * Student consultation rows; stays null until the first successful consultation load creates
	 * it.
	 */
	public ArrayList<ChatBean> studentConsulChatBean;
	private StudentMsgListAdapter studentMsgListAdapter;
	private View teacherContentView;
	/**
	 * Chooses the search target when the search button is tapped, and is also passed to each
	 * ProvTJAdapter2 when it is built.
	 */
	public static int flag = 0;//标记：0点击学生；1点击教师
	private Timer timer;
	private TimerTask timerTask;
	
	private LinearLayout zhaoShengView,mQZView,msgView;//招生，群组，信息
	private SwipeListView mZSLV;
	private TextView mZSTV,mQZTV,mXXTV;
	private MyListView mQZLV;//咨询的列表
	private SwipeListView mTZWaitLV;
	private ListView teacherMsgLV;
	private TextView mTV1,mTV2,mTV3;
	
	private Button mStuBN,mTeacherBN;
	private LinearLayout mSearchBN;
	private EditText mEditText;
	
	private DenyQunZuTongZhiAdapter teacherDeny;
	private WaitQunTongZhiAdapter teacherWait;
	private StudentMsgListAdapter teacherAlready;
	private StudentMsgListAdapter teacherWaitCon;
	
	private LinearLayout newMSGTeacher;
	private ImageButton mailIB, teacherIB, dialogueIB;
	private ImageView prompt2 , prompt3,/*是否有新消息的小标记*/
	teachPrompt1,teachPrompt2,teachPrompt3;//老师角色
	private AlertDialog alertDialog;
	private DBManage db;
	private String admin="0";
	/**
	 * Parsed from the string stored under userid + "teacherlevel"; an empty value or the text
	 * "null" counts as 0.
	 */
	private int teacherLevel=0;//学生为：0，老师大于0
	private View bottomViewStud = null;
	private View bottomViewTeach = null;
	private boolean teacherClickFlag=false;
	private ArrayList<QunZuBean> qunZuBeans = new ArrayList<QunZuBean>();
	private ArrayList<QunZuBean> denyQunZuBeans = new ArrayList<QunZuBean>();
	private ArrayList<QunZuBean> waitQunZuBeans = new ArrayList<QunZuBean>();
	private int deviceWidth;
	/**
	 * Counts from the consultation response in the order num_group2, num_group3, num_group4,
	 * num_two. The same array instance is handed to every StudentConsultationAdapter, so writing
	 * into it changes what those adapters read.
	 */
	private int[] isNewMSG = new int[4];//4个是否有新消息的条目
	private ArrayList<ProvTJ> ptlist = new ArrayList<ProvTJ>();
	private ProvTJAdapter2 adapter2 = new ProvTJAdapter2(ptlist,mContext,flag);
	/**
	 * One dialog shared by every fetch: each fetch shows it at the start, and every outcome posts
	 * a dismiss.
	 */
	public ProgressDialog Loaddialog;
	private Handler mHandler;
	
	String userid;
	/**
	 * When this preference equals "1", the province list shows a single blank ProvTJ and is never
	 * fetched from the network.
	 */
	private String pattern;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
	}
	@Override
	public void onResume() {
		// Redraws the consultation list in case its backing rows changed while another screen was
		// in front.
		if(studentConsultationAdapter!=null)
			studentConsultationAdapter.notifyDataSetChanged();
		// dialogueFlag becomes -1 once a teacher opens the dialogue screen, so the dialogue red
		// dot stays hidden after returning.
		if(dialogueFlag==-1 && teachPrompt3!=null){
			teachPrompt3.setVisibility(View.GONE);
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public int setLayout() {
		return R.layout.myfrag2;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		// Must be assigned first, because the preference reads, the dialogs and DBManage below all
		// take this context.
		mContext = (MainActivity2) getActivity();
		Loaddialog = new ProgressDialog(getActivity());
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		// The handler is tied to the main looper and uses this fragment as its callback; worker
		// threads post UI work through it.
		mHandler = new Handler(this);
		admin = Utils.getString(mContext, "admin", "");
		userid = Utils.getString(mContext, "userid", "");
		// The level is stored per user, e.g. for userid "42" under the key "42teacherlevel".
		String teacherLevelStr = Utils.getString(mContext, Utils.getString(mContext, "userid", "")+"teacherlevel", "");
		if(teacherLevelStr==null || teacherLevelStr.length()==0||teacherLevelStr.equals("null"))
			teacherLevelStr = "0";
		// Built once and reused; the fetch methods show it when the server returns status "-3".
		if(alertDialog == null)
			alertDialog = new AlertDialog.Builder(mContext)
				   .setTitle("登陆过期！请重新登陆。")  
				   .setIcon(android.R.drawable.ic_dialog_info)              
				   .setPositiveButton("是", new DialogInterface.OnClickListener() {
		                 
		                   @Override
		                   public void onClick(DialogInterface dialog, int which) {
		                	   // Logging out keeps the previous user id under "olduid", removes
		                	   // userid, token and admin, then opens LoginFragment with where =
		                	   // "consulte".
		                	   String olduid = Utils.getString(mContext, "userid", "");
		                	   //保存原用户id
		                	   Utils.saveString(mContext, "olduid", olduid);
		                	   Utils.removeString(mContext, "userid");
		    				   Utils.removeString(mContext, "token");
		               		   Utils.removeString(mContext, "admin");
		               		   Bundle bundle = new Bundle();
				   			   bundle.putString("where", "consulte");
				   			   mainActivity.switchFragment(LoginFragment.class,bundle,false,false);
		                   }  
		               })  
		               .setNegativeButton("否", null)  
		               .create(); 
		 // Only empty and "null" are replaced with "0", so any other non-numeric stored text makes
		 // parseInt throw NumberFormatException.
		 teacherLevel = Integer.parseInt(teacherLevelStr);
		 if(admin==null || admin.length()==0)
			 admin="0";
		 
		 db = DBManage.getInstance(mContext);
		 // Both role containers are looked up before initViewbylogin, which shows one of them and
		 // fills it.
		 studentContentView = view.findViewById(R.id.student_toptitle);
		 teacherContentView = view.findViewById(R.id.teacher_toptitle);
		 // prompt2 is looked up here for both roles because the timer calls setVisibility on it
		 // without a null check.
		 prompt2 = (ImageView) studentContentView.findViewById(R.id.show_red_prompt2);
		 prompt3 = (ImageView) studentContentView.findViewById(R.id.show_red_prompt3);
		 
		//读取本地存储变量admin，以判断用户角色
		initViewbylogin();
		// Starts the red-dot timer after the role view exists, so the prompts it touches have
		// already been looked up.
		initView();
	}

	@Override
	public void setTitleAndBottomContent() {
		
	}

	@Override
	public void initData() {
	}
	
	@Override
	public void handleMsg(Bundle bundle) {
		mainActivity.showBottomView();
	}
	//启动定时器，每秒刷新新消息的小标记，onDestroy时停止
	private void initView() {
		// A timer is only created when none is present; onDestroy nulls it, so a later view
		// creation starts a fresh one.
		if(!myTimerFlag || timer==null){
			timer = new Timer();
			timerTask = new TimerTask() {//更新新消息的小标记，没有新消息的话就不做任何操作了
				
				@Override
				public void run() {
					// TimerTask.run executes on the Timer thread, so view changes are posted to
					// the main thread through mHandler.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// Each shown dot resets its flag, so one signal produces one dot. For
							// a student the teacher prompts are null, so midFlag falls through to
							// prompt3; for a teacher teachPrompt3 consumes midFlag first and the
							// prompt3 check then sees -1.
							if(midFlag!=-1 || gmidFlag!=-1){
								//只显示一个即可
								if(teachPrompt1!=null && gmidFlag!=-1){
									teachPrompt1.setVisibility(View.VISIBLE);
									gmidFlag = -1;
								}
								if(teachPrompt3!=null && midFlag!=-1){
									teachPrompt3.setVisibility(View.VISIBLE);
									midFlag = -1;
								}
								if(prompt3!=null && midFlag!=-1){
									prompt3.setVisibility(View.VISIBLE);
									midFlag = -1;
								}
							}
							if(nmidFlag!=-1){
								// For a student the notice dot is shown only while the notice tab
								// is selected and hidden otherwise; the signal is consumed either
								// way.
								if(studentClickFlag){
									prompt2.setVisibility(View.VISIBLE);
									nmidFlag = -1;
								}else{
									prompt2.setVisibility(View.GONE);
									nmidFlag = -1;
								}
								// For a teacher the notice tab dot is shown, and nmidFlag is reset
								// here as well.
								if(teachPrompt2!=null){
									nmidFlag = -1;
									teachPrompt2.setVisibility(View.VISIBLE);
								}
							}
						}
					});
				}
			};
			// First run after 1000 ms, then every 1000 ms until cancelled.
			timer.schedule(timerTask, 1000, 1000);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// java.util.Timer cannot schedule again after cancel, so the reference is cleared to let
		// initView create a new one.
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		if(timerTask!=null){
			timerTask.cancel();
			timerTask = null;
		}
	}
	private void initStudentView() {
		//第一个是咨询的第二个是信息的
		consultationTV = (TextView) studentContentView.findViewById(R.id.btn_student_consultation_zs);
		consultationTV.setOnClickListener(this);
		informationTV = (TextView) studentContentView.findViewById(R.id.btn_student_xx);
		informationTV.setOnClickListener(this);
		dialogueIB = (ImageButton) studentContentView.findViewById(R.id.btn_student_right_dh);
		dialogueIB.setOnClickListener(this);
		// Mode 1 with qunZuBeans, the passed-notice list that getStudentTZ fills with flag 0.
		studentMsgListAdapter = new StudentMsgListAdapter(mContext, qunZuBeans,1);
		//下拉刷新
		consultionLV = (MyListView) studentContentView.findViewById(R.id.list_student_consultation);
		// Pull-to-refresh refetches the whole consultation list; getStudentConsulData ends the
		// refresh state when it finishes.
		consultionLV.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getStudentConsulData(0);
			}
		});
		
		msgLV = (ListView) studentContentView.findViewById(R.id.list_student_msg);
		msgLV.setAdapter(studentMsgListAdapter);
		//默认选中咨询
		studentClickFlag = false;
		consultionLV.setVisibility(View.VISIBLE);
		msgLV.setVisibility(View.GONE);
		getStudentConsulData(0);
		consultationTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_pre));
		consultationTV.setBackgroundResource(R.drawable.blue_stronger);
		informationTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
		informationTV.setBackgroundResource(R.drawable.blue_light);
		// The footer is inflated and added only once, so calling this method again does not add a
		// second footer to msgLV.
		if(bottomViewStud==null){
			bottomViewStud = LayoutInflater.from(mContext).inflate(R.layout.footer, null);  
			msgLV.addFooterView(bottomViewStud);
		}
		bottomViewStud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the next page of passed notices; loadMoreFlag 0 sends the id saved under
				// userid + "ispass" as the cursor.
				getStudentTZ(0,1,0);
			}
		});
	}
	private void initTeacherView() {
		// Built here as well so studentMsgListAdapter is never null when a getStudentTZ call made
		// from the student path notifies it.
		studentMsgListAdapter = new StudentMsgListAdapter(mContext, qunZuBeans,1);
		zhaoShengView = (LinearLayout) teacherContentView.findViewById(R.id.view_zhaosheng);
		teacherIB = (ImageButton) teacherContentView.findViewById(R.id.btn_teacher_right_dh);//对话标志，点击跳到对话页面DialogueActivity
		teacherIB.setOnClickListener(this);
		mailIB = (ImageButton) teacherContentView.findViewById(R.id.btn_teacher_left_lxr);//联系人标志，点击跳到联系人页面MailListActivity
		mailIB.setOnClickListener(this);
		mQZView = (LinearLayout) teacherContentView.findViewById(R.id.teacher_msg_view);
		mZSTV = (TextView) teacherContentView.findViewById(R.id.btn_teacher_zs);//招生的条目
		mZSTV.setOnClickListener(this);
		mQZTV = (TextView) teacherContentView.findViewById(R.id.btn_teacher_qz);//咨询的条目
		mQZTV.setOnClickListener(this);
		mXXTV = (TextView) teacherContentView.findViewById(R.id.btn_teacher_xx);//信息条目
		mXXTV.setOnClickListener(this);
		//上面三个对应底下的三个View：招生View  咨询View（里面的是mQZLV） 信息View
		
		mStuBN = (Button) teacherContentView.findViewById(R.id.btn_stu);
		mStuBN.setOnClickListener(this);
		mTeacherBN = (Button) teacherContentView.findViewById(R.id.btn_tea);
		mTeacherBN.setOnClickListener(this);
		mSearchBN = (LinearLayout) teacherContentView.findViewById(R.id.sousou_ll);
		mSearchBN.setOnClickListener(this);
		mEditText = (EditText) teacherContentView.findViewById(R.id.et_keyword);
		mZSLV = (SwipeListView) teacherContentView.findViewById(R.id.list_zhaosheng);//招生条目的listView
		
		newMSGTeacher = (LinearLayout) teacherContentView.findViewById(R.id.ll_view_teacher_msgstrenger);
		teachPrompt1 = (ImageView) teacherContentView.findViewById(R.id.show_red_teacher_prompt1);
		teachPrompt2 = (ImageView) teacherContentView.findViewById(R.id.show_red_teacher_prompt2);
		teachPrompt3 = (ImageView) teacherContentView.findViewById(R.id.show_red_teacher_prompt3);
		mQZLV = (MyListView) teacherContentView.findViewById(R.id.list_teacher_msg);//群组里的listView
		// Pull-to-refresh on the teacher consultation list uses the same fetch as the student
		// list.
		mQZLV.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getStudentConsulData(0);
			}
		});
		mTZWaitLV = (SwipeListView) teacherContentView.findViewById(R.id.list_wait_sh);//审核里的listView
		msgView = (LinearLayout) teacherContentView.findViewById(R.id.teacher_information);//信息里的group
		mTV1 = (TextView) teacherContentView.findViewById(R.id.already_send);
		mTV1.setOnClickListener(this);
		mTV2 = (TextView) teacherContentView.findViewById(R.id.wait_send);
		mTV2.setOnClickListener(this);
		mTV3 = (TextView) teacherContentView.findViewById(R.id.wait_send_no);
		mTV3.setOnClickListener(this);
		teacherMsgLV = (ListView) teacherContentView.findViewById(R.id.teacher_group_lv);//通知列表
					
	    // A level-1 teacher gets the load-more footer only on the notice list; any other level
	    // also gets it on the swipe list of waiting notices.
	    if(bottomViewTeach==null){
			bottomViewTeach = LayoutInflater.from(mContext).inflate(R.layout.footer, null);  
			if(teacherLevel == 1){
				teacherMsgLV.addFooterView(bottomViewTeach);
			}else{
				teacherMsgLV.addFooterView(bottomViewTeach);  
				mTZWaitLV.addFooterView(bottomViewTeach);
			}
		}
		// The footer loads more for the sub-tab recorded in TZINDEX_FLAG. For example, on the
		// rejected tab TZINDEX_FLAG is 2, so the call becomes getStudentTZ(2,1,2), which sends
		// ispass=deny and the id saved under userid + "denylist" as last.
		bottomViewTeach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//根据当前所在的通知列表（即TZINDEX_FLAG）进行加载更多
				switch (TZINDEX_FLAG) {
				case 0:
					getStudentTZ(0,1,0);
					break;
				case 1:
					getStudentTZ(1,1,1);
					break;
				case 2:
					getStudentTZ(2,1,2);
					break;
				default:
					break;
				}
			}
		});
		pattern = Utils.getString(mContext, "pattern", "");
		if(pattern.equals("1")){
			ptlist.clear();
			ProvTJ p = new ProvTJ();
			ptlist.add(p);
			ProvTJAdapter2 pa = new ProvTJAdapter2(ptlist,mContext,flag);
			mZSLV.setAdapter(pa);
			System.out.println("111111111111111");
		}else{
			// A list already loaded earlier in this instance is shown again without refetching.
			if(ptlist.size() == 0){
				getTeacherZSFromNet();
				System.out.println("22222222222222222");
			}else{
				ProvTJAdapter2 pa = new ProvTJAdapter2(ptlist,mContext,flag);
				System.out.println("333333333333333");
				mZSLV.setAdapter(pa);
			}
		}
		// The button colours show student as the search target.
		mTeacherBN.setBackgroundColor(mContext.getResources().getColor(R.color.zhaosheng_color_nor));
		mStuBN.setBackgroundColor(mContext.getResources().getColor(R.color.zhaosheng_color_pre));
		
		// The width must be read before reload and reload2, which size the swipe offsets from it.
		deviceWidth = getDeviceWidth();
		reload();
		reload2();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_stu:
			// Only changes the search target and the button colours; the search itself runs when
			// sousou_ll is tapped.
			flag = 0;
			mTeacherBN.setBackgroundColor(mContext.getResources().getColor(R.color.zhaosheng_color_nor));
			mStuBN.setBackgroundColor(mContext.getResources().getColor(R.color.zhaosheng_color_pre));
			break;
		case R.id.btn_tea:
			flag = 1;
			mTeacherBN.setBackgroundColor(mContext.getResources().getColor(R.color.zhaosheng_color_pre));
			mStuBN.setBackgroundColor(mContext.getResources().getColor(R.color.zhaosheng_color_nor));
			break;
		case R.id.btn_student_right_dh:
			//把提示给消除了
			prompt3.setVisibility(View.GONE);
			Intent intent = new Intent(getActivity(),DialogueActivity.class);
			startActivity(intent);
			nmidFlag = -1;
			break;
		case R.id.btn_student_consultation_zs:
			//防止重复点击
			if(studentClickFlag){
				studentClickFlag = false;
				//显示咨询
				consultionLV.setVisibility(View.VISIBLE);
				msgLV.setVisibility(View.GONE);
				
				consultationTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_pre));
				consultationTV.setBackgroundResource(R.drawable.blue_stronger);
				informationTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
				informationTV.setBackgroundResource(R.drawable.blue_light);
				midFlag = -1;
			}
			
			break;
		case R.id.btn_student_xx:
			if(!studentClickFlag){
				studentClickFlag = true;
				prompt2.setVisibility(View.GONE);
				consultionLV.setVisibility(View.GONE);
				msgLV.setVisibility(View.VISIBLE);
				// The first page is fetched only when no notices are held; loadMoreFlag -1 sends
				// an empty last value, which asks for the first page.
				if(qunZuBeans==null || qunZuBeans.size()==0){
					getStudentTZ(0,1,-1);
				}
				consultationTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
				consultationTV.setBackgroundResource(R.drawable.blue_right_light);
				informationTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_pre));
				informationTV.setBackgroundResource(R.drawable.blue_right_stronger);
				gmidFlag = -1;
			}
			
			break;
		
		case R.id.btn_teacher_right_dh://老师-对话人物
			// Read in onResume to keep the dialogue red dot hidden after coming back from
			// DialogueActivity.
			dialogueFlag = -1;
			Intent intentT = new Intent(getActivity(),DialogueActivity.class);
			startActivity(intentT);
			break;
		case R.id.btn_teacher_left_lxr://老师-联系人
			Intent intentM = new Intent(getActivity(),MailListActivity.class);
			startActivity(intentM);
			break;
		case R.id.btn_teacher_zs:
			zhaoShengView.setVisibility(View.VISIBLE);
			mQZView.setVisibility(View.GONE);
			msgView.setVisibility(View.GONE);
			mZSTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_pre));
			mQZTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
			mXXTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
			mZSTV.setBackgroundResource(R.drawable.blue_stronger);
			mQZTV.setBackgroundResource(R.drawable.blue_light_mid);
			mXXTV.setBackgroundResource(R.drawable.blue_light);
			isBackCurrentJM = 0;
			//在这边取招生列表
			if(pattern.equals("1")){
				ptlist.clear();
				ProvTJ p = new ProvTJ();
				ptlist.add(p);
				ProvTJAdapter2 pa = new ProvTJAdapter2(ptlist,mContext,flag);
				mZSLV.setAdapter(pa);
			}else{
				if(ptlist.size() == 0){
					getTeacherZSFromNet();
				}
			}
			break;
		case R.id.btn_teacher_qz:
			zhaoShengView.setVisibility(View.GONE);
			mQZView.setVisibility(View.VISIBLE);
			msgView.setVisibility(View.GONE);
			mZSTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
			mQZTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_pre));
			mXXTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
			
			mZSTV.setBackgroundResource(R.drawable.blue_right_light);
			mQZTV.setBackgroundResource(R.drawable.blue_stronger_mid);
			mXXTV.setBackgroundResource(R.drawable.blue_light);
			// Each tap builds a new adapter over the current chatBeans and the shared isNewMSG
			// counts.
			studentConsultationAdapter = new StudentConsultationAdapter(chatBeans, mContext,isNewMSG);
			mQZLV.setAdapter(studentConsultationAdapter);
			gmidFlag = -1;
			//有新消息、未加载过或从别的页面切回来时重新加载
			if(teachPrompt1.getVisibility()==View.VISIBLE || QZDataFlag == 0 || qunZuBeans.size()==0 || isBackCurrentJM!=1){
				// The lock is held only while the worker thread is started; the fetch itself runs
				// after the lock is released.
				synchronized (String.class)
				{
					getStudentConsulData(0);
				}
				QZDataFlag = -1;
			}
			teachPrompt1.setVisibility(View.GONE);
			isBackCurrentJM = 1;
			break;
		case R.id.btn_teacher_xx:
			zhaoShengView.setVisibility(View.GONE);
			mQZView.setVisibility(View.GONE);
			msgView.setVisibility(View.VISIBLE);
			
			// Opening the notices always starts on the passed sub-tab, whatever sub-tab was shown
			// before.
			teacherAlready = new StudentMsgListAdapter(mContext, qunZuBeans,1);
			teacherMsgLV.setAdapter(teacherAlready);
			mTV1.setBackgroundResource(R.drawable.header_bg_pre);
			mTV2.setBackgroundResource(R.drawable.header_bg_nor);
			mTV3.setBackgroundResource(R.drawable.header_bg_nor);
			teacherMsgLV.setVisibility(View.VISIBLE);
			mTZWaitLV.setVisibility(View.GONE);
			// Refetches when the list is empty, when a reload of passed notices was requested
			// through SHTGFLAG, when the red dot is showing, or on the first visit.
			if(qunZuBeans==null || qunZuBeans.size()==0 || SHTGFLAG || teachPrompt2.getVisibility()==View.VISIBLE || TZDataFlag == 0){
				getStudentTZ(0,1,-1);
				SHTGFLAG = false;
				TZDataFlag = -1;
			}
			mZSTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
			mQZTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_nor));
			mXXTV.setTextColor(getResources().getColor(R.color.consultation_toptitle_pre));
			mZSTV.setBackgroundResource(R.drawable.blue_right_light);
			mQZTV.setBackgroundResource(R.drawable.blue_light_mid);
			mXXTV.setBackgroundResource(R.drawable.blue_right_stronger);
			
			// Clears the dot and the pending signal together so the timer does not bring the dot
			// back straight away.
			teachPrompt2.setVisibility(View.GONE);
			nmidFlag = -1;
			isBackCurrentJM = 2;
			break;
		case R.id.sousou_ll:
			// An empty keyword only shows a toast; otherwise the keyboard is hidden and a list
			// screen opens with an empty cid and the typed keyword.
			if(!mEditText.getText().toString().equals("")) {
				Utils.hideKeyborad(getActivity(),mContext, mEditText);
				if(flag == 1) {
					Intent intent2 = new Intent(mContext,TeachListActivity.class);
					intent2.putExtra("cid", "");
	       			intent2.putExtra("keyword", mEditText.getText().toString());
	       			startActivity(intent2);
				} else {
					Intent intent2 = new Intent(mContext,StuListActivity.class);
					intent2.putExtra("cid", "");
	       			intent2.putExtra("keyword", mEditText.getText().toString());
	       			startActivity(intent2);
				}
			} else {
				Toast.makeText(mContext, "请输入内容", Toast.LENGTH_LONG).show();
			}
			
			break;
		case R.id.already_send:
			mTV1.setBackgroundResource(R.drawable.header_bg_pre);
			mTV2.setBackgroundResource(R.drawable.header_bg_nor);
			mTV3.setBackgroundResource(R.drawable.header_bg_nor);
			teacherAlready = new StudentMsgListAdapter(mContext, qunZuBeans,1);
			teacherMsgLV.setAdapter(teacherAlready);
			teacherMsgLV.setVisibility(View.VISIBLE);
			mTZWaitLV.setVisibility(View.GONE);
			// Both checks can fire on one tap, so a teacher above level 1 with pending TZFLAG and
			// an empty list triggers two fetches of the first page.
			if(qunZuBeans==null || qunZuBeans.size()==0 || SHTGFLAG){
				getStudentTZ(0,1,-1);
				SHTGFLAG = false;
			}
			//数据更新了就要把标志复位
			if(TZFLAG == -1 && teacherLevel >1){
				getStudentTZ(0,1,-1);
				TZFLAG = 0;
			}
			TZINDEX_FLAG =0;
			break;
		case R.id.wait_send:
			mTV1.setBackgroundResource(R.drawable.header_bg_nor);
			mTV2.setBackgroundResource(R.drawable.header_bg_pre);
			mTV3.setBackgroundResource(R.drawable.header_bg_nor);
			// The level is read again from preferences here, so a level change stored since
			// initView takes effect on this tab.
			String teacherlevel2 = Utils.getString(mContext, Utils.getString(mContext, "userid", "")+"teacherlevel", "");
			if(teacherlevel2==null || teacherlevel2.length()==0||teacherlevel2.equals("null"))
				teacherlevel2 = "0";
			teacherLevel = Integer.parseInt(teacherlevel2);
			// Teachers above level 1 review waiting notices in the swipe list; the adapter gets
			// this fragment so that it can reach deleteItem.
			if(teacherLevel > 1){
				teacherMsgLV.setVisibility(View.GONE);
				mTZWaitLV.setVisibility(View.VISIBLE);
				teacherWait = new WaitQunTongZhiAdapter(mContext,waitQunZuBeans,this);
				mTZWaitLV.setAdapter(teacherWait);
				//待审核的列表，等级大于1的老师才有审核权限
				if(waitQunZuBeans==null || waitQunZuBeans.size() ==0 ){
					// flag2 0 makes the finished fetch notify teacherWait instead of
					// teacherWaitCon.
					getStudentTZ(1,0,-1);
				}
			}else{
				//数据更新了就要把标志复位
				if(waitQunZuBeans==null || waitQunZuBeans.size()==0 ||  TZFLAG ==-1){
					// Other teachers see their own waiting notices read-only through mode 2 of
					// StudentMsgListAdapter on the plain list; flag2 1 selects teacherWaitCon for
					// the notify.
					getStudentTZ(1,1,-1);//1为TZLIST的待审核内容
					TZFLAG = 0;
				}
				teacherMsgLV.setVisibility(View.VISIBLE);
				mTZWaitLV.setVisibility(View.GONE);
				teacherWaitCon = new StudentMsgListAdapter(mContext, waitQunZuBeans,2);
				teacherMsgLV.setAdapter(teacherWaitCon);
			}
			TZINDEX_FLAG =1;
			break;
		case R.id.wait_send_no:
			mTV1.setBackgroundResource(R.drawable.header_bg_nor);
			mTV2.setBackgroundResource(R.drawable.header_bg_nor);
			mTV3.setBackgroundResource(R.drawable.header_bg_pre);
			// The rejected list reuses teacherMsgLV with a new adapter over denyQunZuBeans;
			// SHBTGFLAG forces a refetch.
			teacherDeny = new DenyQunZuTongZhiAdapter(mContext,denyQunZuBeans);
			teacherMsgLV.setAdapter(teacherDeny);
			if(denyQunZuBeans==null || denyQunZuBeans.size()==0 || SHBTGFLAG){
				getStudentTZ(2,1,-1);//2为TZLIST的审核不通过内容
				SHBTGFLAG = false;
			}
			teacherMsgLV.setVisibility(View.VISIBLE);
			mTZWaitLV.setVisibility(View.GONE);
			TZINDEX_FLAG =2;
			break;
		default:
			break;
		}
	}
	
	/**
	 * flag picks the ispass filter (0 pass, 1 wait, 2 deny), flag2 picks which waiting-list
	 * adapter to notify, and loadMoreFlag 0, 1 or 2 picks the saved cursor key; any other value
	 * asks for the first page.
	 */
	private void getStudentTZ(int flag,int flag2,int loadMoreFlag){
		new Thread(){
			@Override
			public void run() {
				// Shown through the handler because this code already runs on the worker thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Loaddialog.show();
					}
				});
				// Takes characters 8 to 23 of the UUID, 16 in all; a UUID shorter than 24
				// characters makes substring throw and ends the thread.
				String device = Utils.getUUID(mContext).substring(8, 24);//设备标识，也用于计算sign
				String url = Utils.getString(mContext, "baseurl", "")
						+"noticelist.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				//已通过，未通过，待审核的查询
				switch (flag) {
				case 0:
					url += "&ispass=" +"pass";
					break;
				case 1:
					url += "&ispass=" +"wait";
					break;
				case 2:
					url += "&ispass=" +"deny";
					break;
				default:
					break;
				}
				userid = Utils.getString(mContext, "userid", "");
				url += "&user=" +userid;
				url += "&size=" + Const.LoadMoreDataSize;
				// The cursor is the id of the last row saved by an earlier load, so each load-more
				// request continues after what is already shown.
				if(loadMoreFlag==0){//加载更多
					url += "&last=" + Utils.getString(mContext, userid+"ispass", "");
				}else if(loadMoreFlag==1){//加载更多
					url += "&last=" + Utils.getString(mContext, userid+"reviewlist", "");
				}else if(loadMoreFlag==2){//加载更多
					url += "&last=" + Utils.getString(mContext, userid+"denylist", "");
				}else{
					url += "&last=";
				}
				url += "&token=" +Utils.getString(mContext, "token", "");//校验token
				// The sign is the 16 middle characters of the 32-character MD5 hex of the fixed
				// prefix plus the device value.
				url += "&sign=" +MD5Calculator.calculateMD5("zhaoshengapp"+device).substring(8, 24);//校验签名 md5
				// The token value is masked before the URL is logged.
				Log.d("appdev", "appdev - student == "+ url.replaceAll("&token=[^&]*", "&token=***"));
				// Blocking network call; this is the only step of the fetch that runs on the
				// worker thread.
				final JSONObject jo = Utils.getJson(url);
				//the lists the adapters show change on the UI thread only
				mHandler.post(new Runnable() {
				// Everything from here, including JSON parsing and list changes, runs on the main
				// thread.
				public void run() {
				if(jo!=null){
					try {
						String status = jo.getString("status");
						if(status.equals("1")){
							//0已通过  1待审核  2审核不通过
							switch (flag) {
							case 0:
								if(loadMoreFlag!=0)
									qunZuBeans.clear();
								break;
							case 1:
								if(loadMoreFlag!=1)
									waitQunZuBeans.clear();
								break;
							case 2:
								if(loadMoreFlag!=2)
									denyQunZuBeans.clear();
								break;
							default:
								break;
							}
							ArrayList<QunZuBean> qunZuBeansTemp = new ArrayList<QunZuBean>();
							// All three keys are read whatever flag asked for; a missing key makes
							// getString throw, which ends in the catch branch with the
							// no-more-data toast.
							String cStr = jo.getString("passlist");
							// The text "null" means the server has no more rows for this list, so
							// the load-more footer is hidden.
							if(cStr!=null && !cStr.equals("null")){
								JSONArray arrayC = jo.getJSONArray("passlist");
								for (int i = 0; i < arrayC.length(); i++) {
									JSONObject j = arrayC.getJSONObject(i);
									QunZuBean qunZuBean = new QunZuBean();
									qunZuBean.addtime =j.getString("addtime") ;
									qunZuBean.uid =j.getString("uid") ;
									qunZuBean.teacherlevel =j.getString("teacherlevel") ;
									qunZuBean.loginname =j.getString("loginname") ;
									qunZuBean.tTrueName =j.getString("name") ;
									qunZuBean.content =j.getString("content") ;
									qunZuBean.attach =j.getString("attach") ;
									qunZuBean.id =j.getString("id");
									qunZuBean.pic =j.getString("pic") ;
									qunZuBean.small =j.getString("small") ;
									qunZuBean.consultid =j.getString("consultid") ;
									qunZuBean.consulttime =j.getString("consulttime") ;
									qunZuBean.cTrueName =j.getString("consultname") ;
									qunZuBean.cLoginName =j.getString("consultloginname") ;
									qunZuBean.consultlevel =j.getString("consultlevel") ;
									qunZuBean.cPic =j.getString("consultpic") ;
									qunZuBeansTemp.add(qunZuBean);
								}
								// Appended all at once after the loop, so a parse error part way
								// through leaves qunZuBeans unchanged.
								qunZuBeans.addAll(qunZuBeansTemp);
								//记录已加载的最后一条数据的id
								if(!qunZuBeans.isEmpty())
									Utils.saveString(mContext, userid+"ispass", qunZuBeans.get(qunZuBeans.size()-1).id);
							}else{
								// A nested post runs only after the current runnable has finished,
								// in the order the posts were queued.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if(admin.equals("0"))
											bottomViewStud.setVisibility(View.GONE);
										else
											bottomViewTeach.setVisibility(View.GONE);
										Loaddialog.dismiss();
									}
								});
							}
							String pStr = jo.getString("reviewlist");
							if(pStr!=null && !pStr.equals("null")){
								JSONArray arrayP = jo.getJSONArray("reviewlist");
								for (int i = 0; i < arrayP.length(); i++) {
									JSONObject j = arrayP.getJSONObject(i);
									QunZuBean qunZuBean = new QunZuBean();
									qunZuBean.addtime =j.getString("addtime") ;
									qunZuBean.uid =j.getString("uid") ;
									qunZuBean.teacherlevel =j.getString("teacherlevel") ;
									qunZuBean.loginname =j.getString("loginname") ;
									qunZuBean.tTrueName =j.getString("name") ;
									qunZuBean.content =j.getString("content") ;
									qunZuBean.attach =j.getString("attach") ;
									qunZuBean.id =j.getString("id");
									qunZuBean.pic =j.getString("pic") ;
									qunZuBean.small =j.getString("small") ;
									qunZuBean.consultid =j.getString("consultid") ;
									qunZuBean.consulttime =j.getString("consulttime") ;
									qunZuBean.cTrueName =j.getString("consultname") ;
									qunZuBean.cLoginName =j.getString("consultloginname") ;
									qunZuBean.consultlevel =j.getString("consultlevel") ;
									qunZuBean.cPic =j.getString("consultpic") ;
									// Unlike the passed list, waiting and rejected rows are added
									// one at a time, so a parse error part way through keeps the
									// rows already added.
									waitQunZuBeans.add(qunZuBean);
								}
								//记录已加载的最后一条数据的id
								if(!waitQunZuBeans.isEmpty())
									Utils.saveString(mContext, userid+"reviewlist", waitQunZuBeans.get(waitQunZuBeans.size()-1).id);
							}else{
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if(admin.equals("0"))
											bottomViewStud.setVisibility(View.GONE);
										else
											bottomViewTeach.setVisibility(View.GONE);
										Loaddialog.dismiss();
									}
								});
							}
							String dStr = jo.getString("denylist");
							if(dStr!=null && !dStr.equals("null")){
								JSONArray arrayD = jo.getJSONArray("denylist");
								for (int i = 0; i < arrayD.length(); i++) {
									JSONObject j = arrayD.getJSONObject(i);
									QunZuBean qunZuBean = new QunZuBean();
									qunZuBean.addtime =j.getString("addtime") ;
									qunZuBean.uid =j.getString("uid") ;
									qunZuBean.teacherlevel =j.getString("teacherlevel") ;
									qunZuBean.loginname =j.getString("loginname") ;
									qunZuBean.tTrueName =j.getString("name") ;
									qunZuBean.content =j.getString("content") ;
									qunZuBean.attach =j.getString("attach") ;
									qunZuBean.id =j.getString("id");
									qunZuBean.pic =j.getString("pic") ;
									qunZuBean.small =j.getString("small") ;
									qunZuBean.consultid =j.getString("consultid") ;
									qunZuBean.consulttime =j.getString("consulttime") ;
									qunZuBean.cTrueName =j.getString("consultname") ;
									qunZuBean.cLoginName =j.getString("consultloginname") ;
									qunZuBean.consultlevel =j.getString("consultlevel") ;
									qunZuBean.cPic =j.getString("consultpic") ;
									denyQunZuBeans.add(qunZuBean);
								}
								//记录已加载的最后一条数据的id
								if(!denyQunZuBeans.isEmpty())
									Utils.saveString(mContext, userid+"denylist", denyQunZuBeans.get(denyQunZuBeans.size()-1).id);
							}else{
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										if(admin.equals("0"))
											bottomViewStud.setVisibility(View.GONE);
										else
											bottomViewTeach.setVisibility(View.GONE);
										Loaddialog.dismiss();
									}
								});
							}
							// Queued after any footer-hiding runnables above, so it runs last and
							// the footer ends up visible on every status-1 response.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// Teachers refresh the adapter for the sub-list that was
									// fetched; students always refresh studentMsgListAdapter.
									if(admin.equals("1")){
										switch (flag) {
										case 0:
											if(teacherAlready!=null) {
												teacherAlready.notifyDataSetChanged();
											}
											break;
										case 1:
											// flag2 0 belongs to the review swipe list of teachers
											// above level 1, any other value to the read-only
											// list.
											if(flag2==0){
												if(teacherWait!=null) {
													teacherWait.notifyDataSetChanged();
												}
											}else{
												if(teacherWaitCon!=null) {
													teacherWaitCon.notifyDataSetChanged();
												}
											}
											break;
										case 2:
											teacherDeny.notifyDataSetChanged();
											break;
										default:
											break;
										}
										bottomViewTeach.setVisibility(View.VISIBLE);
									}else{
										bottomViewStud.setVisibility(View.VISIBLE);
										studentMsgListAdapter.notifyDataSetChanged();
									}
									Loaddialog.dismiss();
								}
							});
						}else if(status.equals("-3")){//登陆过期
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if(!alertDialog.isShowing())
										alertDialog.show();
									Loaddialog.dismiss();
								}
							});
						}else{
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if(admin.equals("0"))
										bottomViewStud.setVisibility(View.GONE);
									else
										bottomViewTeach.setVisibility(View.GONE);
									Loaddialog.dismiss();
									Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if(admin.equals("0"))
									bottomViewStud.setVisibility(View.GONE);
								else
									bottomViewTeach.setVisibility(View.GONE);
								Loaddialog.dismiss();
								Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(admin.equals("0"))
								bottomViewStud.setVisibility(View.GONE);
							else
								bottomViewTeach.setVisibility(View.GONE);
							Loaddialog.dismiss();
							Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
						}
					});
				}
				}});
			}
		}.start();
	}
	
	/**
	 * 从待审核列表中移除一条，并收起对应的滑动项
	 * @param i 条目位置
	 */
	public void deleteItem(int i){
		// The row is removed from the backing list before the swipe list animates it out; an index
		// out of range throws IndexOutOfBoundsException before the list view is touched.
		waitQunZuBeans.remove(i);
		mTZWaitLV.dismiss(i);
		mTZWaitLV.closeAnimate(i);
	}
	
	
	/**
	 * The method lock covers only the thread start, so two refreshes in a row can still run two
	 * fetches at the same time. The flag argument plays no part in the request.
	 */
	private synchronized void getStudentConsulData(int flag){
		new Thread(){
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Loaddialog.show();
					}
				});
				// Device and sign are built as in getStudentTZ, but the user id here is read
				// straight from preferences instead of the userid field.
				String device = Utils.getUUID(mContext).substring(8, 24);//设备标识，也用于计算sign
				String url = Utils.getString(mContext, "baseurl", "")
						+"consult.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" +Utils.getString(mContext, "token", "");//校验token
				url += "&sign=" +MD5Calculator.calculateMD5("zhaoshengapp"+device).substring(8, 24);//校验签名 md5
				String logUrl = url.replaceAll("&token=[^&]*", "&token=***");
				Log.d("appdev", "appdev - student == "+ logUrl);
				System.out.println("appdev - student == "+ logUrl);
				JSONObject jo = Utils.getJson(url);
				if(jo!=null){
					Log.d("appdev", "appdev zixun == "+ jo.toString());
					try {
						String status = jo.getString("status");
						// Unlike getStudentTZ, the parsing below runs on the worker thread; the
						// new list is bound to an adapter only later, on the main thread.
						if(status.equals("1")){
							// A student gets a new studentConsulChatBean and a teacher a new
							// chatBeans, so adapters already built keep showing their old list
							// until rebound.
							if(admin.equals("0"))
								studentConsulChatBean = new ArrayList<ChatBean>();
							else	
								chatBeans = new ArrayList<ChatBean>();
							chatBeans.clear();
							// getInt throws if a count is missing, which ends in the catch branch
							// and leaves the old lists bound.
							int num_group2 = jo.getInt("num_group2");
							int num_group3 = jo.getInt("num_group3");
							int num_group4 = jo.getInt("num_group4");
							int num_two = jo.getInt("num_two");
							isNewMSG[0] = num_group2;
							isNewMSG[1] = num_group3;
							isNewMSG[2] = num_group4;
							isNewMSG[3] = num_two;
							
							
							String cStr = jo.getString("pteacherlist");
							if(cStr!=null && !cStr.equals("null")){
								JSONArray arrayC = jo.getJSONArray("pteacherlist");
								for (int i = 0; i < arrayC.length(); i++) {
									JSONObject j = arrayC.getJSONObject(i);
									ChatBean chatBean = new ChatBean();
									// Flag values tell the adapter where each group starts: the
									// first pteacherlist row is 0, the first cteacherlist row is
									// 1, and every other row in these two lists is 10.
									if(i==0)
										chatBean.flag = 0;
									else
										chatBean.flag = 10;
									chatBean.uid = j.getString("uid");
									chatBean.pic = j.getString("pic");
									chatBean.sign = j.getString("sign");
									chatBean.loginname = j.getString("loginname");
									chatBean.talkcount = j.getString("talkcount");
									chatBean.msgId = j.getString("messageid");
									if(admin.equals("0"))
										studentConsulChatBean.add(chatBean);
									else
										chatBeans.add(chatBean);
								}
							}
							// pteacherlist and cteacherlist must be present, since getString
							// throws on a missing key, while the group lists below are parsed only
							// when jo.has finds them.
							String pStr = jo.getString("cteacherlist");

							if(pStr!=null && !pStr.equals("null")){
								JSONArray arrayP = jo.getJSONArray("cteacherlist");
								for (int i = 0; i < arrayP.length(); i++) {
									JSONObject j = arrayP.getJSONObject(i);
									ChatBean chatBean = new ChatBean();
									if(i==0)
										chatBean.flag = 1;
									else
										chatBean.flag = 10;//0和1标记分组的第一项
									chatBean.uid = j.getString("uid");
									chatBean.pic = j.getString("pic");
									chatBean.sign = j.getString("sign");
									chatBean.loginname = j.getString("loginname");
									chatBean.talkcount = j.getString("talkcount");
									chatBean.msgId = j.getString("messageid");
									if(admin.equals("0"))
										studentConsulChatBean.add(chatBean);
									else
										chatBeans.add(chatBean);
								}
							}
							// Groups are appended in this order, each starting with its own flag:
							// leveltwolist 6, group2list 3, group3list 4, group4list 5.
							if(jo.has("leveltwolist"))
								jsonPaser("leveltwolist",jo,6);
							if(jo.has("group2list"))
								jsonPaser("group2list",jo,3);
							if(jo.has("group3list"))
								jsonPaser("group3list",jo,4);
							if(jo.has("group4list"))
								jsonPaser("group4list",jo,5);
							// A delay of 0 works like post; a new adapter is built each time for
							// whichever list the role shows.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(admin.equals("0")){
										studentConsultationAdapter = new StudentConsultationAdapter(studentConsulChatBean, mContext,isNewMSG);
										consultionLV.setAdapter(studentConsultationAdapter);
									}else{	
										studentConsultationAdapter = new StudentConsultationAdapter(chatBeans, mContext,isNewMSG);
										mQZLV.setAdapter(studentConsultationAdapter);
									}
									Loaddialog.dismiss();
									loadDataFlag = -1;
								}
							}, 0);
						}else if(status.equals("-3")){//登陆过期
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if(!alertDialog.isShowing())
										alertDialog.show();
									Loaddialog.dismiss();
								}
							});
							// Returning here skips the final runnable below, so onRefreshComplete
							// is not called on this path.
							return;
						}else{
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Loaddialog.dismiss();
									loadDataFlag = 0;
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Loaddialog.dismiss();
							}
						});
						// Set on the worker thread, not posted like the dismiss above it.
						loadDataFlag = 0;
					}
				}else{
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Loaddialog.dismiss();
						}
					});
					loadDataFlag = 0;
				}
				// Runs after every path except session expiry; it dismisses the dialog again and
				// ends pull-to-refresh on both lists, as either may be null depending on the role.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Loaddialog.dismiss();
						if(consultionLV!=null)
							consultionLV.onRefreshComplete();
						if(mQZLV!=null)
							mQZLV.onRefreshComplete();
					}
				});
			}
		}.start();
	}
	/**
	 * 增加对象成员分类
	 * @param key
	 * @param jo
	 * @param flag
	 * @throws JSONException
	 */
	private void jsonPaser(String key,JSONObject jo,int flag) throws JSONException{			
		// Rows are added to the student or teacher list by role. For example, a group2list with
		// three entries gives flags 3, 11, 11, and the last row also gets flagTag -3 to mark the
		// end of the group. The literal text "null" or an empty array adds nothing.
		String gStr = jo.getString(key);
		if(gStr!=null && !gStr.equals("null")){
			JSONArray arrayG = jo.getJSONArray(key);
			if(arrayG!=null && arrayG.length()!=0 && !arrayG.equals("null")){
				for (int i = 0; i < arrayG.length(); i++) {
					JSONObject j = arrayG.getJSONObject(i);
					ChatBean chatBean = new ChatBean();
					if(i==0)
						chatBean.flag = flag;//分组的第一项用传入的flag，其余为11
					else
						chatBean.flag = 11;
					if(i == arrayG.length()-1)
						chatBean.flagTag = -flag;//分组的最后一项
					chatBean.gid = j.getString("gid");
					chatBean.pic = j.getString("pic");
					chatBean.gname = j.getString("gname");
					chatBean.level = j.getString("level");
					chatBean.intro = j.getString("intro");
					chatBean.msgId = j.getString("messageid");//消息id，为了判断有新消息通知
					chatBean.count = j.getString("count");
					if(admin.equals("0"))
						studentConsulChatBean.add(chatBean);
					else
						chatBeans.add(chatBean);
				}
			}
		}
	}
	public void getTeacherZSFromNet(){
		new Thread(){
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Loaddialog.show();
					}
				});
				// Same signed URL scheme as the other fetches, against statsprovince.php.
				String device = Utils.getUUID(mContext).substring(8, 24);//设备标识，也用于计算sign
				String url = Utils.getString(mContext, "baseurl", "")
						+"statsprovince.php";
				url += "?device=" + device;
				url += "&school=" + Const.schoolid;
				url += "&user=" + Utils.getString(mContext, "userid", "");
				url += "&token=" +Utils.getString(mContext, "token", "");//校验token
				url += "&sign=" +MD5Calculator.calculateMD5("zhaoshengapp"+device).substring(8, 24);//校验签名 md5
				Log.d("appdev", "appdev === "+ url.replaceAll("&token=[^&]*", "&token=***"));
				try {
					JSONObject jo = Utils.getJson(url);
					if(jo!=null){
						if(jo.getString("status").equals("1")){
							JSONArray ja = jo.getJSONArray("list");
							// ptlist is cleared and refilled on the worker thread; the new adapter
							// is set on the main thread afterwards.
							ptlist.clear();
							for (int i = 0; i < ja.length(); i++) {
								ProvTJ p = new ProvTJ();
								JSONObject j = ja.getJSONObject(i);
								p.setId(j.getString("id"));
								p.setName(j.getString("name"));
								p.setAdmin(j.getString("admin"));
								p.setUser(j.getString("user"));
								p.setTalk(j.getString("talk"));
								ptlist.add(p);
							}
							
							//等级为3的老师在列表最前面增加一项
							String TeacherLevel = Utils.getString(mContext, Utils.getString(mContext, "userid", "")+"teacherlevel", "");
							// For a level-3 teacher, a blank ProvTJ is inserted at index 0, so n
							// rows from the server become n + 1 rows in the list.
							if(TeacherLevel.equals("3")){
								ptlist.add(0,new ProvTJ());	
							}
							
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									// flag is read when this runnable runs, so the adapter gets
									// the search target selected at that moment.
									ProvTJAdapter2 pa = new ProvTJAdapter2(ptlist,mContext,flag);
									mZSLV.setAdapter(pa);
									pa.notifyDataSetChanged();
									Loaddialog.dismiss();
								}
							});
						}else if(jo.getString("status").equals("-3")){//登陆过期
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if(!alertDialog.isShowing())
										alertDialog.show();
									Loaddialog.dismiss();
								}
							});
							return;
						}else{
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Loaddialog.dismiss();
								}
							});
						}
					}else{
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Loaddialog.dismiss();
							}
						});
					}
				} catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Loaddialog.dismiss();
						}
					});
				}
				// This Thread has no Runnable target, so super.run() does nothing.
				super.run();
			}
		}.start();
	}
	
	private int getDeviceWidth() {
		// Width in physical pixels, read from the current resources.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}
	
	private void reload() {
		// Rows open only by a left swipe, which reveals the view behind them; a long press never
		// opens them.
		mZSLV.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		mZSLV.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
		// The open row stays covered for four fifths of the width, e.g. 864 px on a 1080 px
		// screen.
		mZSLV.setOffsetLeft(deviceWidth*4/5);
		// Swipes snap without animation when the time is 0.
		mZSLV.setAnimationTime(0);// 0为不使用动画
		mZSLV.setSwipeOpenOnLongPress(false);
	}
	private void reload2() {
		mTZWaitLV.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
		mTZWaitLV.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
		// The waiting list keeps half the row covered, e.g. 540 px on a 1080 px screen.
		mTZWaitLV.setOffsetLeft(deviceWidth*2/4);
		mTZWaitLV.setAnimationTime(0);// 0为不使用动画
		mTZWaitLV.setSwipeOpenOnLongPress(false);
	}
		private void initViewbylogin() {
			// Admin "0" builds the student layout and "1" the teacher layout; any other stored
			// value leaves both containers as they were.
			if(Utils.haslogin(getActivity())){
				//读取本地存储变量admin，以判断用户角色
				admin = Utils.getString(mContext, "admin", "");//student teacher
				System.out.println("admin == "+admin);
				if(admin.equals("0")){
					studentContentView.setVisibility(View.VISIBLE);
					teacherContentView.setVisibility(View.GONE);
					System.out.println("jdfksdf");
					initStudentView();
				}else if(admin.equals("1")){
					studentContentView.setVisibility(View.GONE);
					teacherContentView.setVisibility(View.VISIBLE);
					initTeacherView();
				}
			}else{
				// When not logged in, all cached lists are cleared so the next user does not see
				// them, then LoginFragment is opened.
				if(qunZuBeans!=null)
					qunZuBeans.clear();
				if(chatBeans!=null)
					chatBeans.clear();
				if(ptlist!=null)
					ptlist.clear();
				if(denyQunZuBeans!=null)
					denyQunZuBeans.clear();
				if(waitQunZuBeans!=null)
					waitQunZuBeans.clear();
				Bundle bundle = new Bundle();
				bundle.putString("where", "consulte");
				mainActivity.switchFragment(LoginFragment.class,bundle,false,false);
			}
		}
	@Override
	public boolean handleMessage(Message msg) {
		// Handles message codes sent to mHandler: 0 login success, 1 wrong password, 2 unknown
		// user, 102 no server response, 100 consultation refresh, 111 and 222 show and hide the
		// dialog, 333 empty input.
		switch (msg.what) {
		case 0:
			Toast.makeText(getActivity(), "登陆成功", Toast.LENGTH_SHORT).show();
			// initViewbylogin already builds the role layout, so on this path the role setup runs
			// twice; the footer null checks keep a second footer from being added.
			initViewbylogin();
			if(admin.equals("0")){
				studentContentView.setVisibility(View.VISIBLE);
				teacherContentView.setVisibility(View.GONE);
				initStudentView();
			}else if(admin.equals("1")){
				studentContentView.setVisibility(View.GONE);
				teacherContentView.setVisibility(View.VISIBLE);
				initTeacherView();
			}
			// Resets the search target to student to match the button colours set in
			// initTeacherView.
			flag =0;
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
		case 102:
			Toast.makeText(getActivity(), "服务器无响应", Toast.LENGTH_SHORT).show();
			Loaddialog.dismiss();
			break;
		case 100:
			// Redraws with the current rows and then clears the shared teacher list; a later
			// consultation fetch refills it.
			studentConsultationAdapter.notifyDataSetChanged();
			chatBeans.clear();
			break;
		case 222:
			Loaddialog.dismiss();
			break;
		case 111:
			Loaddialog.show();
			break;
		case 333:
			Toast.makeText(getActivity(), "不能为空", Toast.LENGTH_SHORT).show();
			Loaddialog.dismiss();
			break;

		default:
			break;
		}
		
		// Returning true marks every message as handled, including unknown codes.
		return true;
	}

}
