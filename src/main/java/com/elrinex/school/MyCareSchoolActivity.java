/*
 * Shows the user's followed schools in a swipe list, loads them from the server on a worker
 * thread, and lets the user unfollow an entry or open an action popup for it. The worker threads
 * build request URLs from stored settings and Const.schoolid, parse the JSON reply and post
 * numbered messages to mHandler. On the UI thread, the handler alone drives the dialog, changes
 * careSchoolBeans and refreshes the adapter. AddressAdapter draws careSchoolBeans. Each row's
 * delete control calls deleteCare with that row's index, and tapping the row front opens
 * sharePopup, whose buttons switch the current school, open a detail screen or close.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.MyCareSchoolBean;
import com.elrinex.myview.swipelistview.BaseSwipeListViewListener;
import com.elrinex.myview.swipelistview.SwipeListView;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description TODO(我的-我关注的校园信息)
 */
public class MyCareSchoolActivity extends Activity implements OnClickListener{

	/**
	 * Static and filled from the display width in onCreate, before reload uses it to compute the
	 * swipe offset.
	 */
	public static int deviceWidth;
	
	private SwipeListView myListView;
	
	private ImageButton mBackIB;
	/**
	 * Reused only while it is non-null. Every popup button and every row click sets it back to
	 * null, so the next sharePopup call rebuilds it and its listeners capture the tapped row's
	 * values instead of an earlier row's.
	 */
	private PopupWindow mPopupWindow2;
	private FinalBitmap fb;
	private ProgressDialog Loaddialog;
	private AddressAdapter adapter;
	private TextView noDataShow;
	/**
	 * Row positions in the adapter are indexes into this list. It starts empty and is changed only
	 * on the UI thread, by the handler's load and delete cases and by the swipe dismiss callback.
	 */
	private List<MyCareSchoolBean> careSchoolBeans = new ArrayList<MyCareSchoolBean>();
	/**
	 * Created with the activity on the main thread, so every case runs on the UI thread. The
	 * worker threads only post these codes: 0 refresh (the loaded schools in msg.obj, added to the
	 * shown list here), 1/2/12 network error, 3 empty, 4/11 show the dialog, 10 delete succeeded.
	 */
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 0:// 刷新列表
				// This appends to what is already shown; getnewData runs once, from onCreate, so
				// the list begins empty.
				careSchoolBeans.addAll((List<MyCareSchoolBean>) msg.obj);
				Loaddialog.dismiss();
				adapter.notifyDataSetChanged();
				break;
			case 1://status为0
				Loaddialog.dismiss();
				Toast.makeText(MyCareSchoolActivity.this, "请检查您的网络", Toast.LENGTH_SHORT).show();
				break;
			case 2://报错
				Loaddialog.dismiss();
				Toast.makeText(MyCareSchoolActivity.this, "请检查您的网络", Toast.LENGTH_SHORT).show();
				break;
			case 3://还没有关注的学校
				Loaddialog.dismiss();
				noDataShow.setVisibility(View.VISIBLE);
				Toast.makeText(MyCareSchoolActivity.this, "你还没有关注的学校", Toast.LENGTH_SHORT).show();
				break;
			case 4://显示加载框
				Loaddialog.show();
				break;
			case 10:
				   Loaddialog.dismiss();
                   // arg1 is the index captured when the delete control was tapped, so it refers
                   // to the list as it stood at that moment.
                   int i = msg.arg1;
                   myListView.dismiss(i);
                   myListView.closeAnimate(i);
                   careSchoolBeans.remove(i);
                   Toast.makeText(MyCareSchoolActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                   adapter.notifyDataSetChanged();
                   break;
			case 11:
				Loaddialog.show();
                break;
			case 12:
				Loaddialog.dismiss();
                Toast.makeText(MyCareSchoolActivity.this, "请检查您的网络",Toast.LENGTH_SHORT).show();
                break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		// 添加Activity方法
		SysApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_mycare_school);

		SysApplication.getInstance().addActivity(this);
		fb = FinalBitmap.create(MyCareSchoolActivity.this);
		myListView = (SwipeListView) findViewById(R.id.my_care_school_lv);
		mBackIB = (ImageButton) findViewById(R.id.my_care_school_back);//返回

		noDataShow = (TextView) findViewById(R.id.show_nodata);
		noDataShow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyCareSchoolActivity.this , MainActivity2.class);
				MainActivity2.MyCareFlag = -1;
				startActivity(intent);
			}
		});
		noDataShow.setVisibility(View.GONE);
		// The dialog cannot be cancelled, so the screen waits until the handler dismisses it.
		// Every exit of both worker threads sends a code that dismisses it (0, 1, 2 or 3 after
		// loading; 10 or 12 after deleting).
		Loaddialog = new ProgressDialog(MyCareSchoolActivity.this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);
		mBackIB.setOnClickListener(this);
		adapter = new AddressAdapter();
		myListView.setAdapter(adapter);
		// This must run before reload, which derives the left offset from deviceWidth.
		deviceWidth=getDeviceWidth();
		reload();

		getnewData();
		
	}

	/**
	 * Loads the followed list on a background thread. A null reply or a JSON error posts 2, and a
	 * status other than "1" posts 1. If the list is present, the parsed beans go out in message 0.
	 * If it is absent, message 3 shows the empty notice.
	 */
	private void getnewData() {
		new Thread(){
			public void run() {
				mHandler.sendEmptyMessage(4);
				String url=getListUrl("");
				JSONObject jb=Utils.getJson(url);
				if(jb==null){
					mHandler.sendEmptyMessage(2);
				}else{
					try {
						if(jb.getString("status").equals("1")){
							String list=jb.getString("list");
							// Android's JSONObject.getString turns a JSON null into the text
							// "null", which is why that text is checked. An empty array "[]" is
							// not caught here: it posts 0 with no beans, so the list stays blank
							// and the empty notice stays hidden.
							if(list!=null && !list.equals("null")){
								JSONArray jsonArray=new JSONArray(list);
								List<MyCareSchoolBean> got = new ArrayList<MyCareSchoolBean>();
								for(int i=0;i<jsonArray.length();i++){
									JSONObject jbtemp=(JSONObject) jsonArray.get(i);
									MyCareSchoolBean bean = new MyCareSchoolBean();
									// id is the follow-record id used for unfollowing; school is
									// the school id the popup uses for switching.
									bean.id=jbtemp.getString("id");//
									bean.name=jbtemp.getString("name");//
									bean.schoolIcon=jbtemp.getString("logo");//
									bean.schoolid=jbtemp.getString("school");//

									got.add(bean);
									
								}
								// The parsed list travels in msg.obj so that it is added to
								// careSchoolBeans on the UI thread. The return skips the "no
								// schools" message.
								mHandler.obtainMessage(0, got).sendToTarget();
								return;
							}
							//还没有关注的院校
							mHandler.sendEmptyMessage(3);
						}else{
							mHandler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(2);
					}
				}

			};
		}.start();
	}
	/**
	 * @Description TODO(拼接我关注的学校的列表信息URl地址)
	 */
	private String getListUrl(String lastid) {
		// Takes characters 8 through 23 of the UUID, 16 in all. substring throws if the UUID is
		// shorter than 24 characters.
		String device = Utils.getUUID(this).substring(8, 24);
		String url = Utils.getString(this, "baseurl", "")+ "school_attentionlist.php";
		url += "?device=" + device;
		url += "&school=" + Const.schoolid;
		url += "&size=" + "10";
		url += "&user=" + Utils.getString(this, "userid", "");
		url += "&token=" + Utils.getString(this, "token", "");
		// The sign is the same 16-character slice taken from the MD5 of the fixed prefix joined
		// with the device string, so it changes only with the device.
		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
		
		// Only the logged copy has the token masked; the returned URL keeps it.
		Log.d("careschool == ", url.replaceAll("token=[^&]*", "token=***"));
		return url;
	}
	
	/**
	 * @Description TODO(拼接 取消关注学校的URl地址)
	 * @param schoolId 取消关注的记录id
	 */
	private String deleteCareSchoolUrl(String schoolId) {
		String device = Utils.getUUID(this).substring(8, 24);
		String url = Utils.getString(this, "baseurl", "")+ "school_cancel_attention.php";
		url += "?device=" + device;
		url += "&school=" + Const.schoolid;
		url += "&user=" + Utils.getString(this, "userid", "");
		url += "&token=" + Utils.getString(this, "token", "");
		// The zhaosheng parameter carries the follow-record id (bean.id), not the school id.
		url += "&zhaosheng=" + schoolId;
		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
		
		Log.d("careschool == ", url.replaceAll("token=[^&]*", "token=***"));
		return url;
	}
	
	
	/**
	 * 删除自己的校园
	 */
	public void deleteCare(final String schoolid,final int i) {
        // Posts 11 to show the dialog. A reply with status "1" posts 10 with the row index in
        // arg1. A null reply, any other status or a JSON error posts 12.
        new Thread(){
            public void run() {
                mHandler.sendEmptyMessage(11);
                String url=deleteCareSchoolUrl(schoolid);
                JSONObject jb=Utils.getJson(url);
                
                System.out.println("jb === " + jb );
                
                if(jb==null){
                    mHandler.sendEmptyMessage(12);
                    return;
                }
                try {
                    if(jb.getString("status").equals("1")){
                        Message msg = new Message();
                        msg.arg1 = i;
                        msg.what = 10;
                        mHandler.sendMessage(msg);
                        
                    }else {
                        mHandler.sendEmptyMessage(12);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(12);
                }
            };
        }.start();
    }
	
    private int getDeviceWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
    private void reload() {
        myListView.setSwipeMode(SwipeListView.SWIPE_MODE_LEFT);
        myListView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
        // The arithmetic multiplies before dividing. On a 1080-pixel-wide screen it gives 1080*4 =
        // 4320, and 4320/5 = 864.
        myListView.setOffsetLeft(deviceWidth*4/5);
        myListView.setAnimationTime(0);
        myListView.setSwipeOpenOnLongPress(false);
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_care_school_back://返回
			// This starts MainActivity2 as a new activity; this screen stays on the back stack.
			Intent intent =  new Intent(MyCareSchoolActivity.this, MainActivity2.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Reacts to swipe callbacks. onDismiss removes positions in reverse-sorted order, so each
	 * removal leaves the lower indexes still to be removed unchanged.
	 */
	class TestBaseSwipeListViewListener extends BaseSwipeListViewListener {
	   
	    @Override
	    public void onClickFrontView(int position) {
	        super.onClickFrontView(position);
	    }
	    @Override
	    public void onDismiss(int[] reverseSortedPositions) {
	        for (int position : reverseSortedPositions) {
	        	careSchoolBeans.remove(position);
	        }
	        adapter.notifyDataSetChanged();
	    }
	}
	
	

	/**
	 * Holds one inflated row's child views, so a recycled row skips repeating findViewById.
	 */
	class ViewHolder{
		private TextView btnDelete; //删除
		private RelativeLayout mFont;
		private ImageView mySchIcon;
		private TextView tvName;
	}

	/**
	 * 学校操作弹窗
	 */
	private void sharePopup(View parent, final String id, final String name, final String school , final String schoolIcon) {
		System.out.println("schoolid -==== " + school);
		// The popup is built only when the field is null. The row click handler clears it first,
		// so each row tap builds a fresh popup for that row.
		if (mPopupWindow2 == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);// 得到LayoutInflater实例对象
			View view = mLayoutInflater.inflate(R.layout.mycare_school_popwindow, null);
			Button switchButton = (Button) view.findViewById(R.id.mycare_school_popwindow_button1);
			// The switch button is hidden when the entry has no usable school id: null, the text
			// "null", or "0".
			if (school == null || school.equals("null") || school.equals("0")) {
				switchButton.setVisibility(View.GONE);
			}
			switchButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					// Copies the chosen entry into the shared Const fields, which later requests
					// read as the current school. It then saves the old admin value under
					// "yuanlai_admin", sets admin to "0" and starts LoadingActivity through an
					// explicit launcher intent.
					Const.schoolid = school;
					Const.schoolIcon = schoolIcon;
					Const.schoolName = name;
					Const.school_id = id;
					Const.APP = school;
					Const.APP_NAME = name;
					Const.APP_ICON = schoolIcon;
					Const.APP_ID = id;

					String admin = Utils.getString(MyCareSchoolActivity.this, "admin", "");
					Utils.saveString(MyCareSchoolActivity.this, "yuanlai_admin", admin);
					Utils.saveString(MyCareSchoolActivity.this, "admin", "0");

					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					ComponentName cn = new ComponentName("com.king.school","com.elrinex.school.LoadingActivity");

					intent.setComponent(cn);
					
					MyCareSchoolActivity.this.startActivity(intent);
				}
			});

			if (school == null || school.equals("0")) {
				switchButton.setVisibility(View.GONE);
			}
		

			Button detailButton = (Button) view.findViewById(R.id.mycare_school_popwindow_button2);
			detailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;
					Intent intent = new Intent(MyCareSchoolActivity.this,SchoolDetailInfoActivity.class);
					// The detail screen receives the follow-record id, the name and the logo URL
					// as extras.
					intent.putExtra("id", id);
					intent.putExtra("name", name);
					intent.putExtra("logo", schoolIcon);
					MyCareSchoolActivity.this.startActivity(intent);

				}
			});

			Button closeButton = (Button) view.findViewById(R.id.mycare_school_popwindow_button3);
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindow2.dismiss();
					mPopupWindow2 = null;

				}
			});

			// The final true makes the popup focusable when it is created. The popup fills the
			// width, and its height wraps the inflated content.
			mPopupWindow2 = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);

		}

		mPopupWindow2.setAnimationStyle(R.style.popwin_anim_style);
		mPopupWindow2.setFocusable(true);
		mPopupWindow2.setOutsideTouchable(false);
		mPopupWindow2.setBackgroundDrawable(new BitmapDrawable());//宽和高设置为wrap_content时候设置，无效的话点击不会消失
		mPopupWindow2.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mPopupWindow2.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		mPopupWindow2.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		mPopupWindow2.setTouchInterceptor(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});
	}
	
	/**
	 *  自定义适配器
	 */
	class AddressAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The count follows careSchoolBeans directly, which is why each change made in the
			// handler is followed by notifyDataSetChanged.
			return careSchoolBeans.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			// 缓存
			if(view == null){
				holder = new ViewHolder();
				// 填充视图
				view = View.inflate(MyCareSchoolActivity.this, R.layout.mycare_school_listadapter, null);
				holder.btnDelete = (TextView) view.findViewById(R.id.example_row_b_action_4);
				holder.mySchIcon = (ImageView) view.findViewById(R.id.my_address_item_imageView1);
				holder.tvName = (TextView) view.findViewById(R.id.my_address_item_textView1);
				holder.mFont = (RelativeLayout) view.findViewById(R.id.my_address_item_front);
				view.setTag(holder);
			}else{
				// view 不是空,直接复用,取得holder
				holder = (ViewHolder) view.getTag();
			}
			// view 取得复用了,里面所有的控件都能复用
			holder.tvName.setText(careSchoolBeans.get(position).name);
			
			// The position is stored on every bind, and a new listener is attached each time. A
			// recycled row therefore reports its current position, not the one from its first use.
			holder.btnDelete.setTag(position);//设置tag
			holder.btnDelete.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    int i = (Integer) v.getTag();
                    
                    deleteCare(careSchoolBeans.get(i).id,i);
                }
            });
			
			
			//加载图片
			String logoIcon = careSchoolBeans.get(position).schoolIcon;
			// A null or blank logo skips loading. Otherwise FinalBitmap loads that URL into the
			// row's image view.
			if(logoIcon == null || logoIcon.trim().length() == 0){
				
			}else{
				fb.display(holder.mySchIcon, logoIcon);
			}
			//设置每项的点击事件
			holder.mFont.setTag(position);//设置tag
			holder.mFont.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Any open popup is dismissed and cleared first, so sharePopup rebuilds it
					// with this row's id, name, school id and logo.
					if (mPopupWindow2 != null) {
						mPopupWindow2.dismiss();
						mPopupWindow2 = null;
					}
					int i = (Integer) v.getTag();
					sharePopup(v, careSchoolBeans.get(i).id , careSchoolBeans.get(i).name , careSchoolBeans.get(i).schoolid , careSchoolBeans.get(i).schoolIcon);
				}
			});

			return view;
		}

	}
	
}
