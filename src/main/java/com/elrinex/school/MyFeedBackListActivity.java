/*
 * Shows the user's feedback entries in a pull-to-refresh list with a tap-to-load-more footer.
 * getDataProgress runs each request on a new thread. It builds a query from the stored base URL,
 * user id and token, parses the returned list into beans and posts a result code to handler, which
 * alone changes arrayList and the views. Refresh (flag 0) asks for the first page; load-more (flag
 * 1) adds the stored last id as a cursor. onCreate wires the views and starts the first refresh,
 * and onRestart refreshes again.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.MyFeedBackListAdapter;
import com.elrinex.bean.MyFeedBackBean;
import com.elrinex.comui.MyListView;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的反馈列表
 *
 */
public class MyFeedBackListActivity extends Activity implements View.OnClickListener{
	
	private ImageButton mFeedBackIB;
	private TextView mAddFeedBack;
	private MyListView mListView;
	private Button mAddFeedBackBn;
	private LinearLayout mNoDataShow;
	private LayoutInflater mInflater;
	/**
	 * This activity, kept so the anonymous thread and listeners can use it as the Context.
	 */
	private MyFeedBackListActivity main;
	public ProgressDialog Loaddialog ;
	private MyFeedBackListAdapter adapter;
	/**
	 * Rows the adapter shows. They are changed only inside handler, on the main thread.
	 */
	private ArrayList<MyFeedBackBean> arrayList=new ArrayList<MyFeedBackBean>();
	
	/**
	 * Footer row for load-more, inflated once in onCreate; footerPro is its spinner and
	 * tv_footertip its label.
	 */
	private View BottomView=null;
	private View footerPro;
	private TextView tv_footertip;

	/**
	 * Runs on the main thread, so the worker thread sends codes here instead of touching views. -1
	 * shows the dialog, 0 shows the first page, 1 reports a failure, 2 shows the empty view, 3
	 * marks the end of paging and 4 a page loaded by load-more. A loaded page comes in msg.obj and
	 * is put into arrayList here, on the main thread: it replaces the rows on 0, follows them on 4.
	 */
	@SuppressWarnings("unchecked")
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				arrayList.clear();
				arrayList.addAll((ArrayList<MyFeedBackBean>) msg.obj);
				Loaddialog.dismiss();
				mNoDataShow.setVisibility(View.GONE);
				mListView.onRefreshComplete();
				adapter.setFeedBackList(arrayList);
				System.out.println("111");
				break;
			case 1:
				Loaddialog.dismiss();
				mNoDataShow.setVisibility(View.GONE);
				mListView.onRefreshComplete();
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
				System.out.println("222");
                Toast.makeText(main,"请检查您的网络", Toast.LENGTH_SHORT).show();
                break;
			case 2:
				// obj is set only when a refresh gets an empty list. When the JSON could not be
				// fetched, obj is null, so the old rows stay while the empty view shows.
				if (msg.obj != null) {
					arrayList.clear();
				}
				Loaddialog.dismiss();
				System.out.println("333");
				mNoDataShow.setVisibility(View.VISIBLE);
			// Case 2 has no break, so after showing the empty view it falls through here, which
			// also ends the refresh and sets the footer to the no-more-data text.
			case 3:
				Loaddialog.dismiss();
				mListView.onRefreshComplete();
				System.out.println("444");
                footerPro.setVisibility(View.GONE);
                tv_footertip.setText("没有更多数据了");	
                adapter.setFeedBackList(arrayList);
				break;
			case 4:
				arrayList.addAll((ArrayList<MyFeedBackBean>) msg.obj);
				Loaddialog.dismiss();
				System.out.println("555");
                footerPro.setVisibility(View.GONE);
                tv_footertip.setText("点击加载更多");
                adapter.setFeedBackList(arrayList);
				break;
			case -1:
				System.out.println("666");
				Loaddialog.show();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, because window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfeedback);
		main=this;
		mFeedBackIB=(ImageButton)findViewById(R.id.me_feedback_btn_back);
		mFeedBackIB.setOnClickListener(this);
		mAddFeedBack=(TextView)findViewById(R.id.me_feedback_add);
		mAddFeedBack.setOnClickListener(this);
		mListView=(MyListView)findViewById(R.id.my_feedback_listview);
		mAddFeedBackBn=(Button)findViewById(R.id.nodata_addfeedback);
		mNoDataShow=(LinearLayout)findViewById(R.id.no_data_show);
		// Neither back nor an outside touch can close it, so it stays until a handler case
		// dismisses it; case -1 only shows it.
		Loaddialog = new ProgressDialog(this);
        Loaddialog.setMessage("加载中...");
        Loaddialog.setCancelable(false);//点击其他没用
        Loaddialog.setCanceledOnTouchOutside(false);//点击外部无法dismiss
		mNoDataShow.setOnClickListener(this);
		adapter = new MyFeedBackListAdapter(main);
		adapter.setFeedBackList(arrayList);
		mListView.setAdapter(adapter);
		getDataProgress(0);

		mInflater = LayoutInflater.from(this);
		//下拉刷新
		mListView.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() {
				Utils.removeString(main, Utils.getString(main, "userid","")+"jianzhanglastid");			
                getDataProgress(0);		
			}
		});
		if (BottomView == null) {
			BottomView = mInflater.inflate(R.layout.footer,null);
			footerPro = BottomView.findViewById(R.id.fooder_progressBar);
			tv_footertip = (TextView) BottomView.findViewById(R.id.footer_tipsTextView);
		}	
		// Removing before adding keeps the footer from being attached twice if this code runs
		// again for the same list.
		mListView.removeFooterView(BottomView);
		mListView.addFooterView(BottomView);		
		// Tapping the footer shows its spinner and asks for the page after the saved cursor.
		BottomView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				footerPro.setVisibility(View.VISIBLE);
                tv_footertip.setText("加载中..");
                getDataProgress(1);//加载更多数据
			}
		});   
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		getDataProgress(0);// 从反馈页回来时刷新
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The back icon uses the default back behaviour; the other listed ids all open
		// FeedBackActivity.
		case R.id.me_feedback_btn_back:
			super.onBackPressed();
			break;
		case R.id.me_feedback_add:
			Intent intent1=new Intent(main,FeedBackActivity.class);
			startActivity(intent1);
			break;
		case R.id.no_data_show:
			Intent intent2=new Intent(main,FeedBackActivity.class);
			startActivity(intent2);
			break;
		case R.id.nodata_addfeedback:
			Intent intent0=new Intent(main,FeedBackActivity.class);
			startActivity(intent0);
			break;
		default:
			break;
		}
		
	}
	
	//动态获取数据
	public void getDataProgress(final int flag) {
		// A new thread per call, so overlapping refreshes and load-mores can run together and
		// their messages can arrive in any order.
		new Thread(){
			public void run() {			
				handler.sendEmptyMessage(-1);
				
				// Device id is characters 8 to 23 of the UUID; the same 16 characters are signed
				// below.
				String device=Utils.getUUID(main).substring(8,24);
				String token=Utils.getString(main,"token","");
				String url = Utils.getString(main,"baseurl","")+"select_feedback.php";				
				url += "?device="+device;
                url += "&school="+Const.schoolid;
                url += "&user="+Utils.getString(main,"userid","");                
                url += "&token="+token;
                // sign is characters 8 to 23 of the MD5 of a fixed prefix plus device, so it
                // changes only when device does.
                url += "&sign="+MD5Calculator.calculateMD5("YOUR_SIGN_SALT"+device).substring(8, 24);  
                url += "&size=10";  				                   
				
				// Only load-more sends last, the cursor saved from the previous page; a refresh
				// starts from the top.
				if (flag == 1) {
					url += "&last="+Utils.getString(main,Utils.getString(main, "userid","")+"myfeedbacklist_last","");
				}
				// 日志中隐藏token
				System.out.println("url == url == "+url.replace("&token="+token, "&token=***"));
				JSONObject jo=Utils.getJson(url);
				System.out.println("jo == jo =="+jo);
				// A null result goes to case 2, the empty view, not to case 1's network toast.
				if (jo == null) {
					handler.sendEmptyMessage(2);
				} else {
					try {
						String state=jo.getString("status");
						if (state.equals("1")) {
							// The rows are replaced (0, or 2 for an empty refresh) only once the
							// status is 1, so a failed refresh leaves the old rows on screen.
							// Load-more never clears, so pages are appended.
							ArrayList<MyFeedBackBean> page=new ArrayList<MyFeedBackBean>();
							String list=jo.getString("list");
							System.out.println("list == "+list);
							// An empty list, a blank one or the literal "null" means no rows: a
							// refresh shows the empty view, and a load-more marks the end.
							if (list ==null || list.trim().length() == 0 || list.equals("null")) {
								if (flag == 0) {
									handler.obtainMessage(2, page).sendToTarget();
								} else if (flag == 1) {
									handler.sendEmptyMessage(3);
								}
							} else {								
								JSONArray jsonArray=new JSONArray(list);
								for (int i = 0; i < jsonArray.length(); i++) {
									// Each item needs text, feedback, pic and id. A missing key
									// throws JSONException, and the whole page is reported through
									// case 1.
									JSONObject jbtemp=(JSONObject) jsonArray.get(i);
									MyFeedBackBean backBean=new MyFeedBackBean();
									backBean.text=jbtemp.getString("text");
									backBean.feedback=jbtemp.getString("feedback");
									backBean.pic=jbtemp.getString("pic");  
									backBean.id=jbtemp.getString("id");
									page.add(backBean);								
								}	
								// Saves the id of the last item of the page as the cursor for the next
								// load-more, keyed by user id. An empty page leaves it unchanged.
								if (!page.isEmpty()) {
									Utils.saveString(main,Utils.getString(main, "userid","")+"myfeedbacklist_last", page.get(page.size()-1).id);
								}
								// Example: a refresh returning 10 items posts 0 and replaces the
								// rows. A following load-more returning 3 posts 4 and appends
								// them, 13 rows in all, while one returning [] posts 3.
								if (flag == 0) {								
									handler.obtainMessage(0, page).sendToTarget();
								} else if (page.isEmpty()) {
									handler.sendEmptyMessage(3);
								} else {									
									handler.obtainMessage(4, page).sendToTarget();
								}
							}
						} else {
							// Any status other than "1" posts 1, which shows the network toast.
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}
				}
			};
		}.start();
	}

}
