/*
 * Lets the signed-in user view and edit a school growth record: grade, province, city, and links
 * to screens for skills, prizes, social activity and self-evaluation. Stored values are read from
 * per-user preferences keyed by the user id plus a field name. Grade is chosen from a popup list,
 * and province and city come back from picker activities through onActivityResult. Each change
 * goes through getDataProgress, which calls the server on a background thread and reports back
 * through the handler, which shows the result and saves province and city on the UI thread.
 */
package com.elrinex.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGrowUpRecordActivity extends Activity implements View.OnClickListener {
	private ImageButton mBackIB;
	private RelativeLayout mBestGard,mCurrentClass,mPrize,mSociaLact,mSelfeval,mProvince,mCity;
	/**
	 * Static, so the last picked province name is shared by every instance of this screen;
	 * onActivityResult sets it and handler case 2 reads it.
	 */
	private static String pname;
	private PopupWindow mPopGrade;
	private Context mContext;
	private TextView mClassTv;
	private MyPopAdapter myPopAdapter;
	private String can_num,spe_skill,grade,prize,social,self_evaluation;
	private MyGrowUpRecordActivity main;
	/**
	 * A no-argument Handler built during construction binds to the main looper, so these branches
	 * can touch views; codes other than 0 to 3 fall through to default.
	 */
	private Handler handler = new Handler(){//显示修改结果, 保存省份和城市
		@Override
		public void handleMessage(Message msg) {
			String uid = Utils.getString(mContext, "userid", "");
			switch (msg.what) {
			case 0:
				Toast.makeText(main, "修改成功", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(main, "修改失败，请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(main, "修改成功", Toast.LENGTH_SHORT).show();
				mPTV.setText(pname);
				Utils.saveString(mContext, uid+"userprovince", pname);
				break;
			case 3:
				Toast.makeText(main, "修改成功", Toast.LENGTH_SHORT).show();
				mCTV.setText(cname);
				Utils.saveString(mContext, uid+"usercity", cname);
				break;
			default:
				break;
			}
		}
	};
	private TextView mCTV,mPTV;
	private Intent intent = null;
	/**
	 * Stays null until a province comes back from the picker in this instance, and the city picker
	 * is refused until then.
	 */
	private String pid = null;
	private String cid;
	private String cname;
	/**
	 * Holds the grade choices shown in the popup; filled once by initArrayList.
	 */
	private ArrayList<String> mArrayList = new ArrayList<String>();
	private LinearLayout mygrow_pager_ll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 隐藏头部
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature request above has to come before setContentView, or the framework
		// rejects it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_growup_record);
		mBackIB = (ImageButton) findViewById(R.id.me_record_btn_back);
		// 上下文
		mContext = this;
		main = this;
		// Every stored field is prefixed with the user id so that several accounts on one device
		// keep separate values; a missing key yields an empty string.
		String uid = Utils.getString(mContext, "userid", "");
		can_num = Utils.getString(mContext, uid+"usercan_num", "");
		spe_skill = Utils.getString(mContext,  uid+"userspe_skill", "");
		grade = Utils.getString(mContext,  uid+"usergrade", "");
		prize = Utils.getString(mContext,  uid+"userprize", "");
		social = Utils.getString(mContext,  uid+"usersocial", "");
		self_evaluation = Utils.getString(mContext,  uid+"userself_evaluation", "");
		String userProvince = Utils.getString(mContext,  uid+"userprovince", "");
		String userCity = Utils.getString(mContext,  uid+"usercity", "");
		mBestGard = (RelativeLayout) findViewById(R.id.me_record_bestgard);
		mCurrentClass = (RelativeLayout) findViewById(R.id.me_record_currentclass);
		mPrize = (RelativeLayout) findViewById(R.id.me_record_getprize);
		mSociaLact = (RelativeLayout) findViewById(R.id.me_record_socialact);
		mSelfeval = (RelativeLayout) findViewById(R.id.me_record_selfeval);
		
		mProvince = (RelativeLayout) findViewById(R.id.me_record_province);
		mProvince.setOnClickListener(this);
		
		mCity = (RelativeLayout) findViewById(R.id.me_record_city);
		mCity.setOnClickListener(this);
		
		mClassTv = (TextView) findViewById(R.id.my_growup_info_tv);
		mClassTv.setText(grade);
		mPTV = (TextView) findViewById(R.id.my_province_info_tv);
		mCTV = (TextView) findViewById(R.id.my_city_info_tv);
		mPTV.setText(userProvince);
		mCTV.setText(userCity);
		initArrayList();
		mBestGard.setOnClickListener(this);
		mCurrentClass.setOnClickListener(this);
		mPrize.setOnClickListener(this);
		mSociaLact.setOnClickListener(this);
		mSelfeval.setOnClickListener(this);
		mBackIB.setOnClickListener(this);
	}
	

    @Override  
    protected void onResume() {  
        super.onResume();  
        // Re-reads province and city each time the screen returns, so values saved while a picker
        // was open show up.
        String uid = Utils.getString(mContext, "userid", "");
        String userProvince = Utils.getString(mContext,  uid+"userprovince", "");
		String userCity = Utils.getString(mContext,  uid+"usercity", "");
        mPTV.setText(userProvince);
		mCTV.setText(userCity);
        
    }


	/**
	 * Appends rather than replaces, so a second call would list each grade twice.
	 */
	public void initArrayList(){
		mArrayList.add("高一");
		mArrayList.add("高二");
		mArrayList.add("高三");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.me_record_btn_back:
			super.onBackPressed();
			break;
		case R.id.me_record_bestgard:
			intent = new Intent(this, BestLoveActivity.class);
			intent.putExtra("spe_skill", spe_skill);
			startActivity(intent);
			break;
		case R.id.me_record_currentclass:
			// sharePopup2 only builds a popup when mPopGrade is null, so any open one is dismissed
			// and cleared first.
			if (mPopGrade != null) {
				mPopGrade.dismiss();
				mPopGrade = null;
			}
			sharePopup2(v);
			break;
		case R.id.me_record_province:
			Intent i =new Intent(getBaseContext(),ListProvActivity.class);
			// Request code 111 is matched in onActivityResult to treat the result as a province.
			startActivityForResult(i, 111);
			break;

		case R.id.me_record_city:

				// The city list needs the province id as its pid extra; without one a toast asks
				// for a province first.
				if(pid != null && !pid.equals("")){
					 i =new Intent(getBaseContext(),ListCityActivity.class);
					i.putExtra("pid", pid);
					startActivityForResult(i, 222);
				}else{
					Toast.makeText(getApplicationContext(), "请先选择省份", Toast.LENGTH_SHORT).show();
				}
			break;
		
		case R.id.me_record_getprize:
			intent = new Intent(this, GetPrizeActivity.class);
			intent.putExtra("prize", prize);
			startActivity(intent);
			break;
		case R.id.me_record_socialact:
			intent = new Intent(this, SocialLactActivity.class);
			intent.putExtra("social", social);
			startActivity(intent);
			break;
		case R.id.me_record_selfeval:
			intent = new Intent(this, MySelfEvelActivity.class);
			intent.putExtra("self_evaluation", self_evaluation);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	 //回调
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; any returned Intent counts as a pick, while a null one, as
        // from backing out without a result, changes nothing.
        if(requestCode==111&&data!=null){
        	 pname = data.getStringExtra("pname");
        	 pid = data.getStringExtra("pid");
        	 getDataProgress(pname,"province");
        	
        }
        if(requestCode==222&&data!=null){
        	cname = data.getStringExtra("cname");
        	cid = data.getStringExtra("cid");
       	 getDataProgress(cname,"city");
        }
    }
    
    /**
     * Builds and shows the grade popup centred over the parent view, doing nothing if one is
     * already held in mPopGrade.
     */
    private void sharePopup2(View parent) {
		if (mPopGrade == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.my_popwindow_sch_info,
					null);
			ListView mListView = (ListView) view.findViewById(R.id.popwindow_mylv);
			TextView tv = (TextView) view.findViewById(R.id.pop2_title);
			tv.setText("请选择班级");
			tv.setTextColor(getResources().getColor(R.color.black));
			
			myPopAdapter = new MyPopAdapter(mArrayList);
			mListView.setAdapter(myPopAdapter);
			mListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int position, long arg3) {
							// Clearing the field lets the next tap build a fresh popup.
							mPopGrade.dismiss();
							mPopGrade = null;
							String gradeName = (String)myPopAdapter.getItem(position);
							getDataProgress(mArrayList.get(position),"grade");
							// The label changes at once, before the server has answered.
							mClassTv.setText(gradeName);
						}
					});
			// 计算popwindow的宽度
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int mScreenW = dm.widthPixels; // 宽度
			int heightPixels = dm.heightPixels; // 高度
			 // Width is 84% of the screen, truncated: 1080 px gives 907 px; height is a fixed 500
			 // px.
			 mPopGrade = new PopupWindow(view, (int) (mScreenW *0.84),500,true);
										
			mPopGrade.setFocusable(true);
			mPopGrade.setOutsideTouchable(true);
			// Outside touches only dismiss the popup when it has a background drawable, so an
			// empty one is set.
			mPopGrade.setBackgroundDrawable(new BitmapDrawable());
			mPopGrade
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			mPopGrade.showAtLocation(parent, Gravity.CENTER, 0, 0);
			mPopGrade.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
						}
					});
			mPopGrade.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves every touch to the popup's own handling.
					return false;
				}
			});
		}
	}
    /**
     * Shows each string of the given list as one row, reusing row views through a ViewHolder.
     */
    class MyPopAdapter extends BaseAdapter {
		private ArrayList<String> mArrayList;
		public MyPopAdapter(ArrayList<String> mArrayList) {
			this.mArrayList = mArrayList;
		}
		@Override
		public int getCount() {
			return mArrayList.size();
		}
		@Override
		public Object getItem(int position) {
			return mArrayList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; callers here use the position instead.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// A recycled row already carries its ViewHolder as its tag, so inflating and lookups
			// happen only for new rows.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.my_popwindow_lv_adapter,
						null);
				mHolder.myTextView = (TextView) convertView.findViewById(R.id.mypopwindow_lv_tv);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.myTextView.setText(mArrayList.get(position));
			mHolder.myTextView.setTag(position);
			return convertView;
		}
		class ViewHolder {
			TextView myTextView;
		}
	}
    
	/**
	 * Sends one field change to the server on a new thread; act is grade, province or city and
	 * selects both the query parameter and the handler code.
	 */
	public void getDataProgress(final String value,final String act) {
		new Thread() {
			public void run() {
				// Null, empty or blank values are rejected with a toast posted to the UI thread,
				// since the worker thread cannot show one.
				if(value == null||value.trim().length() == 0){
					// Toast只能在主线程显示
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(main, "描述信息不能为空", Toast.LENGTH_SHORT).show();
						}
					});
				}else{
					// Takes characters 8 to 23 of the device UUID, so that value must be at least
					// 24 characters long.
					String device = Utils.getUUID(main).substring(8, 24);
					String url = Utils.getString(main, "baseurl", "");
					url += "information_modify2.php";
					url += "?device=" + device;
					url += "&school=" + Const.schoolid;
					url += "&user=" + Utils.getString(main, "userid", "");
					url += "&token=" + Utils.getString(main, "token", "");
					// The signature is the middle 16 hex characters of an MD5 over a fixed prefix
					// plus the device string, so it changes with the device.
					url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp"+ device).substring(8, 24);
					url += "&act=" + act;
					// Exactly one extra parameter is added; for province and city it is the picked
					// id from pid or cid, while value only passes the blank check.
					if(act.equals("grade")){
						url += "&grade=" +value;
					}
					if(act.equals("province")){
						url += "&province=" + pid;
					}
					if(act.equals("city")){
						url += "&city=" + cid;
					}
					JSONObject jo = Utils.getJson(url);
					// A null response means the request or parse failed and is reported as code
					// 10.
					if(jo == null) {
						handler.sendEmptyMessage(10);
					}else{
						try {
							// Any status other than "1" is reported as failure, code 1.
							if(jo.getString("status").equals("1")){
								String uid = Utils.getString(mContext, "userid", "");
								if(act.equals("grade")){
									// Stores the grade the server echoes back rather than the
									// value sent.
									Utils.saveString(mContext, uid+"usergrade", jo.getString("backgrade"));
		
									handler.sendEmptyMessage(0);
								}
								if(act.equals("province")){
									handler.sendEmptyMessage(2);
									// Saves the province name returned by the server under the
									// same per-user key that handler case 2 writes.
									Utils.saveString(mContext, uid+"userprovince", jo.getString("province"));
								}
								if(act.equals("city")){
									handler.sendEmptyMessage(3);
									Utils.saveString(mContext, uid+"usercity", jo.getString("cityname"));
								}
							}else{
								handler.sendEmptyMessage(1);
							}
						} catch (JSONException e) {
							// A missing key or a non-string status ends up here and is reported as
							// code 10.
							e.printStackTrace();
							handler.sendEmptyMessage(10);
						}
					}
				}
			};
		}.start();
	}

}
