/*
 * Shows one school's admission details in a five-page ViewPager with a tab row above it, and lets
 * a logged-in user follow the school. Loading is a chain of four background requests started by
 * getData(0). Each step parses its part of the JSON, posts the result to mHandler and, except the
 * last, starts the next step on a new thread. handleMessage runs on the main thread: it builds the
 * page views into pagers and sets the adapter once step 3 ends, a step fails, or no pictures come
 * back. The follow button sends its own request in upLoadCareSchool, and a successful follow
 * reruns the whole chain so the follow state is redrawn.
 */
package com.elrinex.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.SchoolDetailInfoViewPager;
import com.elrinex.bean.SchoolFirstPagerBean;
import com.elrinex.myview.BasePager;
import com.elrinex.myview.FirstPagerView;
import com.elrinex.myview.FivePagerView;
import com.elrinex.myview.ForthPagerView;
import com.elrinex.myview.SecondPagerView;
import com.elrinex.myview.ThirdPagerView;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own Handler callback and as the click listener for the back button, the heart icon
 * and the five tabs.
 */
public class SchoolDetailInfoActivity extends Activity implements Handler.Callback, View.OnClickListener {


	/**
	 * Created in onCreate on the main thread with this as callback, so messages sent from the
	 * worker threads in getData and upLoadCareSchool are handled by handleMessage on the UI
	 * thread.
	 */
	private Handler mHandler;
	// 招生简章
	private String id;
	/**
	 * Taken from the intent extra "name" and shown as the screen title.
	 */
	private String name;

	/**
	 * Taken from the intent extra "logo" and handed to the page views at positions 0, 2, 3 and 4.
	 */
	private String logoIcon;

	private ViewPager mViewPager;
	private TextView mSYTv;
	private TextView mJZTv;
	private TextView mZYTv;
	private TextView mTPTv;
	private TextView mLXTv;
	private ImageButton mBackIB;

	/**
	 * Shown on message 5, which every getData step sends first, and dismissed only on messages 3,
	 * 4 and 44, so it stays up across the whole chain.
	 */
	public ProgressDialog Loaddialog;

	/**
	 * Null until the first message 3, 4 or 44 arrives; refreshViewPager dereferences it.
	 */
	SchoolDetailInfoViewPager viewPagerAdapter;

	/**
	 * Slot n is the page at pager position n and matches the nth tab: 0 and 4 come from the info
	 * step, 1 from "jianzhang", 2 from "major", 3 from "pic".
	 */
	private BasePager[] pagers = new BasePager[5];

	/**
	 * Set only by tab clicks; swiping changes the page without updating it.
	 */
	private int currentIndex = 0;

	/**
	 * Filled in place by the step 0 worker thread and shared by pages 0 and 4; it is never
	 * replaced, so a refetch overwrites the same object.
	 */
	private SchoolFirstPagerBean firstPagerBean1 = new SchoolFirstPagerBean();
	/**
	 * Entries for pages 1, 2 and 3; they are cleared and refilled only in handleMessage, on the
	 * main thread.
	 */
	private List<SchoolFirstPagerBean> firstPagerBeans2 = new ArrayList<SchoolFirstPagerBean>();
	private List<SchoolFirstPagerBean> firstPagerBeans3 = new ArrayList<SchoolFirstPagerBean>();
	private List<SchoolFirstPagerBean> firstPagerBeans4 = new ArrayList<SchoolFirstPagerBean>();
	private TextView mAddCareSchool;
	/**
	 * Alias of this for use inside the anonymous classes.
	 */
	private SchoolDetailInfoActivity mActivity;

	private ImageView mLoveIV;
	/**
	 * The "school" field of the info response; when it equals Const.schoolid the heart icon is
	 * shown whatever flag says.
	 */
	private String school;
	/**
	 * Read from the optional "flag" field of the info response: 0 shows the follow text, 1 the
	 * heart icon. It keeps its last value when the field is missing.
	 */
	private int flag=0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_school_detail_info);

		mActivity = this;
		// This id is sent with every request and is part of the keys under which the last entry
		// ids are stored.
		this.id = getIntent().getStringExtra("id");
		this.name = getIntent().getStringExtra("name");
		this.logoIcon = getIntent().getStringExtra("logo");
		TextView mTextView = (TextView) this
				.findViewById(R.id.school_detail_info_toptitle);
		mTextView.setText(name);

		mHandler = new Handler(this);

		mViewPager = (ViewPager) this
				.findViewById(R.id.school_detail_info_pager);

		mSYTv = (TextView) this.findViewById(R.id.school_detail_info_sy_tv);
		mJZTv = (TextView) this.findViewById(R.id.school_detail_info_jz_tv);
		mZYTv = (TextView) this.findViewById(R.id.school_detail_info_zy_tv);
		mTPTv = (TextView) this.findViewById(R.id.school_detail_info_tp_tv);
		mLXTv = (TextView) this.findViewById(R.id.school_detail_info_lx_tv);

		mBackIB = (ImageButton) this
				.findViewById(R.id.school_detail_info_btn_back);

		mAddCareSchool = (TextView) findViewById(R.id.school_detail_info_care);
		mLoveIV = (ImageView) findViewById(R.id.school_detail_info_care_iv);
		mLoveIV.setOnClickListener(this);
		mBackIB.setOnClickListener(this);
		mSYTv.setOnClickListener(this);
		mJZTv.setOnClickListener(this);
		mZYTv.setOnClickListener(this);
		mTPTv.setOnClickListener(this);
		mLXTv.setOnClickListener(this);

		// It cannot be cancelled by back or an outside touch, so the user waits until the chain
		// reaches a message that dismisses it.
		Loaddialog = new ProgressDialog(this);
		Loaddialog.setMessage("加载中...");
		Loaddialog.setCancelable(false);
		Loaddialog.setCanceledOnTouchOutside(false);

		// 关注学校
		mAddCareSchool.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 // A logged-out user only gets a dialog offering the login screen; the follow
				 // request is sent only when Utils.haslogin reports a login.
				 if (!Utils.haslogin(mActivity)) {
						new AlertDialog.Builder(mActivity)
								.setTitle("您还没有登陆，请先登陆")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent intent = new Intent(
												SchoolDetailInfoActivity.this,
												LoginActivity.class);
										startActivity(intent);
									}
								})
								.setNegativeButton("取消", null).show();
					} else {
						String url = getCareSchoolUrl();
						upLoadCareSchool(url);
					}
			}
		});
		// Starts the four-step chain. The pager has no adapter until handleMessage gets message 3,
		// 4 or 44, so the setCurrentItem calls in this method run before any page exists.
		getData(0);

		mViewPager.setCurrentItem(this.currentIndex);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

				// Colours the tab at the selected position with header_red and the home_clicked
				// background, and resets the other four to header_black with no background. For
				// example, position 2 highlights mZYTv only.
				switch (arg0) {
				case 0:
					mSYTv.setTextColor(getResources().getColor(
							R.color.header_red));
					mJZTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mZYTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mTPTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mLXTv.setTextColor(getResources().getColor(
							R.color.header_black));

					mSYTv.setBackgroundResource(R.drawable.home_clicked);
					mJZTv.setBackgroundResource(0);
					mZYTv.setBackgroundResource(0);
					mTPTv.setBackgroundResource(0);
					mLXTv.setBackgroundResource(0);

					break;
				case 1:
					mSYTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mJZTv.setTextColor(getResources().getColor(
							R.color.header_red));
					mZYTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mTPTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mLXTv.setTextColor(getResources().getColor(
							R.color.header_black));

					mSYTv.setBackgroundResource(0);
					mJZTv.setBackgroundResource(R.drawable.home_clicked);
					mZYTv.setBackgroundResource(0);
					mTPTv.setBackgroundResource(0);
					mLXTv.setBackgroundResource(0);
					break;
				case 2:
					mSYTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mJZTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mZYTv.setTextColor(getResources().getColor(
							R.color.header_red));
					mTPTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mLXTv.setTextColor(getResources().getColor(
							R.color.header_black));

					mSYTv.setBackgroundResource(0);
					mJZTv.setBackgroundResource(0);
					mZYTv.setBackgroundResource(R.drawable.home_clicked);
					mTPTv.setBackgroundResource(0);
					mLXTv.setBackgroundResource(0);
					break;
				case 3:
					mSYTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mJZTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mZYTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mTPTv.setTextColor(getResources().getColor(
							R.color.header_red));
					mLXTv.setTextColor(getResources().getColor(
							R.color.header_black));

					mSYTv.setBackgroundResource(0);
					mJZTv.setBackgroundResource(0);
					mZYTv.setBackgroundResource(0);
					mTPTv.setBackgroundResource(R.drawable.home_clicked);
					mLXTv.setBackgroundResource(0);
					break;
				case 4:
					mSYTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mJZTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mZYTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mTPTv.setTextColor(getResources().getColor(
							R.color.header_black));
					mLXTv.setTextColor(getResources().getColor(
							R.color.header_red));

					mSYTv.setBackgroundResource(0);
					mJZTv.setBackgroundResource(0);
					mZYTv.setBackgroundResource(0);
					mTPTv.setBackgroundResource(0);
					mLXTv.setBackgroundResource(R.drawable.home_clicked);
					break;

				default:
					break;
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		// Resets to the first page after the listener is attached.
		this.currentIndex = 0;
		mViewPager.setCurrentItem(currentIndex);
	}

	/**
	 * Sends the follow request on a new thread and reports back through mHandler. Status "1" gives
	 * 110; a null response, any other status, or a parse error gives 111. Status "-3" instead
	 * shows a login-expired dialog. Both "status" and "msg" must be present, because a missing
	 * "msg" throws JSONException and ends as 111.
	 */
	private void upLoadCareSchool(final String url) {
		new Thread() {
			@Override
			public void run() {
				JSONObject jb = Utils.getJson(url);
				System.out.println("jb === "+jb);
				if (jb == null) {
					mHandler.sendEmptyMessage(111);
				} else {
					try {
						String status = jb.getString("status");
						String msg = jb.getString("msg");
						if (status.equals("1")) {
							mHandler.sendEmptyMessage(110);
						} else if (status.equals("-3")) {
							// Posted through mHandler so the dialog is built on the main thread,
							// not on this worker thread.
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									new AlertDialog.Builder(mActivity)
									.setTitle("登陆过期！请重新登陆。")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton("是", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {

											// Saves the current user id as "olduid" before the
											// session keys are removed, then opens the login
											// screen.
											String olduid = Utils.getString(mActivity, "userid", "");

											Utils.saveString(mActivity, "olduid", olduid);
											Utils.removeString(mActivity, "userid");
											Utils.removeString(mActivity, "token");
											Utils.removeString(mActivity, "admin");
											Intent intent = new Intent(
													SchoolDetailInfoActivity.this,
													LoginActivity.class);
											startActivity(intent);
										}
									})
									.setNegativeButton("否", null).show();
							}
						});
						} else {
							mHandler.sendEmptyMessage(111);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(111);
					}
				}
			}
		}.start();

	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {

		// Message codes: 0 to 3 mark steps of getData as done, 4 a failed step, 44 no pictures, 5
		// show the loading dialog, 110 and 111 the follow result. Runs on the main thread because
		// mHandler was created in onCreate. Steps 1 to 3 bring their entries in msg.obj; the page
		// lists (shown again after a follow) change here, on the UI thread.
		switch (msg.what) {
		case 110:
			Toast.makeText(mActivity, "关注成功，您可以在关注列表中进入这个学校的详情或者切换到这个学校的app", Toast.LENGTH_LONG).show();
			
			// Reruns the chain from step 0, so the follow views and all five pages are rebuilt
			// from fresh responses.
			getData(0);
			break;
		case 111:
			Toast.makeText(mActivity, "关注失败！请检查您的网络", Toast.LENGTH_LONG).show();
			break;

		// getData also sends message 0 after each successful step, so this case runs several times
		// per load. Each run redraws the follow views and rebuilds pages 0 and 4 from the shared
		// firstPagerBean1. A matching school overrides flag.
		case 0:

			System.out.println("flag == handle == "+flag);
			if(flag==0){
				mAddCareSchool.setVisibility(View.VISIBLE);
				mLoveIV.setVisibility(View.GONE);
			}
			if(flag==1){
				mAddCareSchool.setVisibility(View.GONE);
				mLoveIV.setVisibility(View.VISIBLE);
			}
			if(school.equals(Const.schoolid)){
				mAddCareSchool.setVisibility(View.GONE);
				mLoveIV.setVisibility(View.VISIBLE);
			}


			pagers[0] = new FirstPagerView(mActivity, firstPagerBean1, logoIcon);
			pagers[4] = new FivePagerView(mActivity, firstPagerBean1, logoIcon);
			break;
		case 1:
			// Page 1 always holds exactly one entry, the first element of "jianzhang".
			firstPagerBeans2.clear();
			firstPagerBeans2.add((SchoolFirstPagerBean) msg.obj);
			pagers[1] = new SecondPagerView(mActivity, firstPagerBeans2, id);
			break;
		case 2:
			firstPagerBeans3.clear();
			firstPagerBeans3.addAll((List<SchoolFirstPagerBean>) msg.obj);
			pagers[2] = new ThirdPagerView(mActivity, firstPagerBeans3, id, logoIcon);

			break;
		case 3:
			firstPagerBeans4.clear();
			firstPagerBeans4.addAll((List<SchoolFirstPagerBean>) msg.obj);
			pagers[3] = new ForthPagerView(mActivity, firstPagerBeans4, id, logoIcon);
			// Step 3 is the last step, so here all five slots go to a new adapter that replaces
			// any earlier one.
			viewPagerAdapter = new SchoolDetailInfoViewPager(mActivity, pagers);
			mViewPager.setAdapter(viewPagerAdapter);

			Loaddialog.dismiss();
			break;

		// There is no break here: a failed step falls into case 44. The pager still gets an
		// adapter, with page 3 built from whatever firstPagerBeans4 already holds, which is empty
		// on a first load.
		case 4:
			Loaddialog.dismiss();
		case 44:
			pagers[3] = new ForthPagerView(mActivity, firstPagerBeans4, id, logoIcon);
			viewPagerAdapter = new SchoolDetailInfoViewPager(mActivity, pagers);
			mViewPager.setAdapter(viewPagerAdapter);
			Loaddialog.dismiss();
			break;
		case 5:
			Loaddialog.show();
			break;

		}
		// Returning false lets the Handler's own handleMessage run too; a plain Handler does
		// nothing there.
		return false;
	}

	/**
	 * Asks the current adapter to redraw its pages; it needs an adapter to have been set by
	 * message 3, 4 or 44.
	 */
	public void refreshViewPager() {
		viewPagerAdapter.notifyDataSetChanged();
	}

	// 获取招生简章数据
	private void getData(final int i) {

		new Thread() {
			public void run() {

				// Each step asks the main thread to show the loading dialog before it makes its
				// request.
				mHandler.sendEmptyMessage(5);

				String url = getListUrl(i);

				JSONObject jb = Utils.getJson(url);
				Log.d("youde", "beijing === " + jb);
				try {
					// A null response or a status other than "1" ends the chain with message 4,
					// and no later step is started.
					if (jb != null && jb.getString("status").equals("1")) {
						switch (i) {

						case 0: {
							String info = jb.getString("info");
							JSONObject jb2 = new JSONObject(info);
							firstPagerBean1.address = jb2.getString("address");
							firstPagerBean1.id = jb2.getString("id");
							firstPagerBean1.name = jb2.getString("name");
							firstPagerBean1.province = jb2
									.getString("province");
							firstPagerBean1.province_id = jb2
									.getString("province_id");
							firstPagerBean1.type = jb2.getString("type");
							firstPagerBean1.type_id = jb2.getString("type_id");
							firstPagerBean1.level = jb2.getString("level");
							firstPagerBean1.level_id = jb2.getString("level_id");
							firstPagerBean1.code = jb2.getString("code");
							firstPagerBean1.phone = jb2.getString("phone");
							firstPagerBean1.email = jb2.getString("email");
							firstPagerBean1.website = jb2.getString("website");
							if(jb2.has("flag")){
								flag=Integer.parseInt(jb2.getString("flag"));
							}else{
								System.out.println("no flag");
							}
							school=jb2.getString("school");
							String str = jb2.getString("jieshao");
							str = "<html><body>" + str
									+ "</html></body>";
							firstPagerBean1.jieshao = str;

							// Step 0's result goes out first, then step 1 starts on its own
							// thread. This thread then still runs the trailing message 0 after the
							// switch.
							mHandler.sendEmptyMessage(0);

							getData(1);
							break;
						}

						case 1: {

							String jianzhang = jb.getString("jianzhang");
							JSONArray jsonArray1 = new JSONArray(jianzhang);
							// Only the first array entry is used. An empty array makes get(0)
							// throw JSONException, which ends the chain with message 4.
							JSONObject jb2 = (JSONObject) jsonArray1.get(0);

							SchoolFirstPagerBean firstPagerBean2 = new SchoolFirstPagerBean();
							firstPagerBean2.id = jb2.getString("id");
							firstPagerBean2.title = jb2.getString("title");
							String str = jb2.getString("body");
							str = "<html><body>" + str
									+ "</html></body>";
							firstPagerBean2.body = str;

							mHandler.obtainMessage(1, firstPagerBean2).sendToTarget();

							// The key is "jianzhanglastid" followed by the intent id; with id "12"
							// it is "jianzhanglastid12".
							Utils.saveString(SchoolDetailInfoActivity.this,
									"jianzhanglastid" + id, firstPagerBean2.id);

							getData(2);
							break;
						}
						case 2: {

							String major = jb.getString("major");
							JSONArray jsonArray = new JSONArray(major);
							List<SchoolFirstPagerBean> majors = new ArrayList<SchoolFirstPagerBean>();

							for (int i = 0; i < jsonArray.length(); i++) {

								JSONObject jbtemp = (JSONObject) jsonArray
										.get(i);

								SchoolFirstPagerBean firstPagerBean3 = new SchoolFirstPagerBean();
								firstPagerBean3.id = jbtemp.getString("id");
								firstPagerBean3.name = jbtemp.getString("name");
								String str = jbtemp.getString("jieshao");
								str = "<html><body>" + str + "</html></body>";
								firstPagerBean3.body = str;

								majors.add(firstPagerBean3);
							}

							// The last major's id is stored only when the list is not empty. An
							// empty list still proceeds to step 3 and posts an empty page 2.
							if (!majors.isEmpty()) {
								Utils.saveString(
										SchoolDetailInfoActivity.this,
										"thirdpagerlastid" + id,
										majors.get(
												majors.size() - 1).id);
							}

							// Step 3's thread starts before message 2 is posted. The list in
							// message 2 is not touched by any other thread, so this order only
							// affects when the message is handled.
							getData(3);
							mHandler.obtainMessage(2, majors).sendToTarget();
							break;
						}
						case 3: {

							String pic = jb.getString("pic");
							// A "pic" value that lacks the substring "pic" counts as having no
							// pictures. Message 44 then sets the adapter, and return skips the
							// trailing message 0.
							if (!pic.contains("pic")) {
								mHandler.sendEmptyMessage(44);
								return;
							}
							JSONArray jsonArray2 = new JSONArray(pic);
							List<SchoolFirstPagerBean> pics = new ArrayList<SchoolFirstPagerBean>();

							for (int i = 0; i < jsonArray2.length(); i++) {

								JSONObject jbtemp = (JSONObject) jsonArray2
										.get(i);

								SchoolFirstPagerBean firstPagerBean4 = new SchoolFirstPagerBean();
								firstPagerBean4.id = jbtemp.getString("id");
								firstPagerBean4.name = jbtemp.getString("name");
								firstPagerBean4.small = jbtemp
										.getString("small");
								firstPagerBean4.url = jbtemp.getString("url");

								pics.add(firstPagerBean4);
							}

							// Stores the id of the last picture under "forthpagerlastid" plus the
							// intent id, in the same way as steps 1 and 2.
							Utils.saveString(
									SchoolDetailInfoActivity.this,
									"forthpagerlastid" + id,
									pics.get(
											pics.size() - 1).id);

							mHandler.obtainMessage(3, pics).sendToTarget();

							break;
						}
						}

						// Reached after steps 0, 1, 2 and a step 3 that has pictures. Step 0 has
						// already sent 0, so it reaches handleMessage twice for that step.
						mHandler.sendEmptyMessage(0);
					} else {
						mHandler.sendEmptyMessage(4);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(4);
				}

			};
		}.start();

	}

	// 获取招生简章每个列表的URL
	private String getListUrl(int i) {
		// The device value is the 16 characters at positions 8 to 23 of the UUID, so the UUID must
		// have at least 24 characters.
		String device = Utils.getUUID(SchoolDetailInfoActivity.this).substring(
				8, 24);

		String route = "zhaosheng_school.php";
		// With no stored "baseurl" the URL starts with the route alone.
		String url = Utils.getString(SchoolDetailInfoActivity.this, "baseurl",
				"");
		url = url + route;
		url = url + "?device=" + device;
		url = url + "&school=" + Const.schoolid;
		// The step number selects the act parameter; any other value adds none.
		switch (i) {
		case 0:
			url = url + "&act=info";
			break;
		case 1:
			url = url + "&act=jianzhang";
			break;
		case 2:
			url = url + "&act=major";
			break;
		case 3:
			url = url + "&act=pic";
			break;
		default:
			break;
		}
		url = url + "&id=" + id;
		// User and token come from preferences and default to empty, so a logged-out user sends
		// empty values.
		url = url + "&user="
				+ Utils.getString(SchoolDetailInfoActivity.this, "userid", "");
		url = url + "&token="
				+ Utils.getString(SchoolDetailInfoActivity.this, "token", "");
		// The sign depends only on device: characters 8 to 23 of the MD5 of the fixed prefix plus
		// device. It is therefore the same for every request from one device.
		String sign = "zhaoshengapp" + device;
		url = url + "&sign=" + MD5Calculator.calculateMD5(sign).substring(8, 24);

		// the session token is masked in the log
		Log.d("youde", "url -- " + url.replaceAll("&token=[^&]*", "&token=***"));

		return url;
	}
	
	//获取关注学校的URL
	private String getCareSchoolUrl() {
		// Builds the same device and sign as getListUrl. It differs in the route and sends the
		// intent id as "zhaosheng", with no act and no id parameter.
		String device = Utils.getUUID(SchoolDetailInfoActivity.this).substring(
				8, 24);
		String route = "school_add_attention.php";
		String url = Utils.getString(SchoolDetailInfoActivity.this, "baseurl",
				"");
		url = url + route;
		url = url + "?device=" + device;
		url = url + "&school=" + Const.schoolid;	//取关注学校的id
		url = url + "&zhaosheng=" + id;	//去关注招生的id
		url = url + "&user="
				+ Utils.getString(SchoolDetailInfoActivity.this, "userid", "");
		url = url + "&token="
				+ Utils.getString(SchoolDetailInfoActivity.this, "token", "");
		String sign = "zhaoshengapp" + device;
		url = url + "&sign=" + MD5Calculator.calculateMD5(sign).substring(8, 24);

		// the session token is masked in the log
		Log.d("youde", "url -- " + url.replaceAll("&token=[^&]*", "&token=***"));

		return url;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.school_detail_info_btn_back:
			// Calls the base onBackPressed directly.
			SchoolDetailInfoActivity.super.onBackPressed();
			break;
		// The heart is visible only when flag is 1 or the school matches, so this click only
		// reports the existing follow.
		case R.id.school_detail_info_care_iv:
			Toast.makeText(mActivity, "你已经关注这个学校了", Toast.LENGTH_SHORT).show();
			break;
		// Each tab click moves the pager, and onPageSelected then recolours the tab row.
		case R.id.school_detail_info_sy_tv:
			currentIndex = 0;
			mViewPager.setCurrentItem(currentIndex);
			break;
		case R.id.school_detail_info_jz_tv:
			currentIndex = 1;
			mViewPager.setCurrentItem(currentIndex);
			break;
		case R.id.school_detail_info_zy_tv:
			currentIndex = 2;
			mViewPager.setCurrentItem(currentIndex);
			break;
		case R.id.school_detail_info_tp_tv:
			currentIndex = 3;
			mViewPager.setCurrentItem(currentIndex);
			break;
		case R.id.school_detail_info_lx_tv:
			currentIndex = 4;
			mViewPager.setCurrentItem(currentIndex);
			break;
		default:
			break;
		}
	}

}
