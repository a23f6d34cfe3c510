/*
 * Shows a paged list of portal items for one portal id, in a pull-to-refresh list with a
 * tap-to-load-more footer. Three background loaders handle the first page, a refresh and the next
 * page. Each fetches JSON from a URL built by getListUrl, parses each list entry into an item
 * holding its portals, and saves the last item's id under a per-portal preference key. Results
 * reach the main thread as numbered messages that handleMessage applies to the views. That saved
 * id is the paging cursor: the first load and a refresh request from the start and overwrite it,
 * while load-more reads it. initView must run before any loader, because it creates the handler
 * and the views that the messages touch.
 */
package com.elrinex.fragment;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.adapter.PilistAdapter2;
import com.elrinex.bean.Portal;
import com.elrinex.bean.ProtalListItem;
import com.elrinex.comui.MyListView;
import com.elrinex.myview.BasePager;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 有些界面在Scrollview 的基础上 此时不能用handleScroll 方法 通过回调方法传入当前的viewpager
 * 
 * 然后在listview 在拖动的scroll 的时候再进行设置 这样就比较灵活
 */
public class ListFragment extends BasePager implements Handler.Callback {

	/**
	 * Created in initView with this class as callback, so results from the loader threads are
	 * applied to views only inside handleMessage.
	 */
	private Handler mHandler;
	private MyListView listview;
	PilistAdapter2 pa;
	private TextView tv_message;
	private LayoutInflater mInflater;
	private View BottomView = null;
	private String serviceStr = "0";
	/**
	 * The list the adapter shows. getData fills it in place, message 2 replaces it with PinewList,
	 * and message 4 appends to it.
	 */
	private ArrayList<ProtalListItem> PiList = new ArrayList<ProtalListItem>();
	/**
	 * Built fresh by each refresh off the main thread and only swapped into PiList by message 2.
	 */
	private ArrayList<ProtalListItem> PinewList = new ArrayList<ProtalListItem>();
	private TextView tv_footertip;
	private View footerPro;
	/**
	 * Set while the first-page load runs, so initView does not start a second one.
	 */
	private boolean isRun = false;
	private MainActivity2 mainActivity2;
	/**
	 * Handed to the adapter; the value "5" also drops the school parameter from the request URL.
	 */
	private String flag;
	private String portalid;
	private ViewPager mPager;
	private LinearLayout mLayout;

	protected ListFragment(MainActivity2 context, String id, String flag) {
		super(context);
		this.flag = flag;
		this.portalid = id;
		this.mainActivity2 = context;
	}

	/**
	 * Gives the list the enclosing pager and layout; the shorter constructor leaves both null, and
	 * they are passed on as null.
	 */
	protected ListFragment(MainActivity2 context, String id, String flag,ViewPager mPager,LinearLayout mLayout) {
		super(context);
		this.flag = flag;
		this.portalid = id;
		this.mainActivity2 = context;
		this.mPager=mPager;
		this.mLayout=mLayout;
	}


	@Override
	public View initView() {
		mInflater=LayoutInflater.from(mainActivity2);
		View view = mInflater.inflate(R.layout.list_fragment,
				null);
		tv_message=(TextView)view.findViewById(R.id.frag_list_message);
		listview=(MyListView)view.findViewById(R.id.frgelist);
		listview.setLayoutAndViewPager(mPager,mLayout);
		mHandler=new Handler(this);
		// Fetches only when nothing is loaded and no load is running, so building the view again
		// does not refetch.
		if ((PiList == null || PiList.size() == 0) && !isRun) {
			getData();
		}
		listview.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The refresh stores a new cursor from its own last item once it succeeds.
				Utils.removeString(context, "lastid"+portalid);// 下拉刷新的时候也清掉
				getnewData();
				// Restores the footer that a failed load-more may have hidden.
				BottomView.setVisibility(View.VISIBLE);
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");

			}
		});
		// The footer is inflated once and reused; removing it before adding keeps it from being
		// attached twice.
		if (BottomView == null) {
			BottomView = mInflater.inflate(R.layout.footer, null);
			footerPro = BottomView.findViewById(R.id.fooder_progressBar);
			BottomView.findViewById(R.id.tv_visible).setVisibility(View.INVISIBLE);
			tv_footertip = (TextView) BottomView
					.findViewById(R.id.footer_tipsTextView);
		}
		listview.removeFooterView(BottomView);
		listview.addFooterView(BottomView);
		BottomView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				footerPro.setVisibility(View.VISIBLE);
				tv_footertip.setText("加载中..");
				getMoreData();// 点击加载更多内容
			}
		});
		return view;
	}

	@Override
	public void initData() {

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 0:// 获取第一页数据后
				// The adapter wraps PiList itself, so later appends show after
				// notifyDataSetChanged.
				pa = new PilistAdapter2(PiList, context,flag);
				listview.setAdapter(pa);
				pa.notifyDataSetChanged();
				tv_message.setVisibility(View.GONE);
				break;
			case 1:// 如果没返回数据
				listview.onRefreshComplete();// 下拉刷新完毕
				tv_message.setText("暂无数据,点此重试");
				// Tapping the message retries getData; a later message 0 hides it.
				tv_message.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tv_message.setText("加载中...");
						getData();
					}
				});
				break;
			case 2:// 顶部刷新成功
				// PiList now refers to the refreshed list, and a new adapter wraps it so that
				// message 4 appends to what is displayed.
				PiList = PinewList;
				pa = new PilistAdapter2(PiList, context,flag);
				listview.setAdapter(pa);
				listview.setSelection(0);
				pa.notifyDataSetChanged();
				listview.onRefreshComplete();// 下拉刷新完毕
				break;
			case 3:
				listview.onRefreshComplete();// 下拉刷新完毕
				break;
			case 4:// 加载更多的一页在msg.obj, 在这里接到显示的列表后面
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
				// Relies on pa created by message 0 or 2, so a page must already be shown.
				PiList.addAll((ArrayList<ProtalListItem>) msg.obj);
				pa.notifyDataSetChanged();
				break;
		}
		return true;
	}
	private void getnewData() {
		new Thread() {
			@Override
			public void run() {
				// An empty string, unlike null, makes getListUrl send an empty last value and
				// ignore the saved cursor, so the request starts from the first page.
				String url = getListUrl("");
				 JSONObject jb = Utils.getJson(url);
				System.out.println("jb == new  " + jb);
				 try {
				 PinewList = new ArrayList<ProtalListItem>();

				 // A null response or any status other than "1" sends message 1.
				 if (jb != null && jb.getString("status").equals("1")) {
				 JSONArray ja = jb.getJSONArray("list");
				 for (int i = 0; i < ja.length(); i++) {
				 JSONObject j = ja.getJSONObject(i);
				 ProtalListItem pi = new ProtalListItem();
				 pi.setId(j.getString("id"));
				 // getInt and getString throw JSONException for missing or non-numeric fields,
				 // which leads to the catch.
				 pi.setConunt(j.getInt("count"));
				 JSONArray jaa = j.getJSONArray("portal");
				 for (int k = 0; k < jaa.length(); k++) {
				 JSONObject jo = jaa.getJSONObject(k);
				 Portal p = new Portal();
				 p.setTitile(jo.getString("title"));
				 p.setSubtitle(jo.getString("subtitle"));
				 p.setPic(jo.getString("pic"));
				 p.setCid(jo.getString("cid"));
				 p.setTime(jo.getString("time"));
				 p.setView(jo.getString("view"));
				 pi.getPlist().add(p);
				 }
				 PinewList.add(pi);
				 }
				 // The saved last id is the id of the final item, and the next getMoreData request
				 // continues after it. An empty list saves none.
				 if (!PinewList.isEmpty()) {
				 Utils.saveString(context, "lastid"+portalid,
				 PinewList.get(PinewList.size() - 1).getId());
				 }
				 mHandler.sendEmptyMessage(2);
				 } else {
				 mHandler.sendEmptyMessage(1);
				 }
				 } catch (JSONException e) {
				 e.printStackTrace();
				 mHandler.sendEmptyMessage(1);
				 }
			}
		}.start();
	}
	/**
	 * 加载更多时的方法
	 */
	private void getMoreData() {
		new Thread() {
			@Override
			public void run() {
				// Null makes getListUrl read the saved cursor; for portal "7" with saved id "120",
				// the URL carries "&last=120".
				String url = getListUrl(null);
				JSONObject jb = Utils.getJson(url);
				try {
					if (jb != null && jb.getString("status").equals("1")) {
						// 这一页先放进自己的列表, 由消息4在主线程接到PiList后面
						ArrayList<ProtalListItem> more = new ArrayList<ProtalListItem>();
						JSONArray ja = jb.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = ja.getJSONObject(i);
							ProtalListItem pi = new ProtalListItem();
							pi.setId(j.getString("id"));
							pi.setConunt(j.getInt("count"));
							JSONArray jaa = j.getJSONArray("portal");
							for (int k = 0; k < jaa.length(); k++) {
								JSONObject jo = jaa.getJSONObject(k);
								Portal p = new Portal();
								p.setTitile(jo.getString("title"));
								p.setSubtitle(jo.getString("subtitle"));
								p.setPic(jo.getString("pic"));
								p.setCid(jo.getString("cid"));
								p.setTime(jo.getString("time"));
								p.setView(jo.getString("view"));
								pi.getPlist().add(p);
							}
							more.add(pi);
						}
						// An empty page leaves the cursor unchanged, so the next tap repeats the
						// same request.
						if (!more.isEmpty()) {
							Utils.saveString(context, "lastid"+portalid,
									more.get(more.size() - 1).getId());
						}
						// The page travels as the message object, so PiList changes only on the
						// main thread.
						mHandler.obtainMessage(4, more).sendToTarget();
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Posted to the handler so the footer is hidden and the toast shown on the
					// main thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							BottomView.setVisibility(View.GONE);
							Toast.makeText(context, "没有数据了", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 初次加载 initView的时候调用
	 */
	private void getData() {
		// Set before the thread starts, so an immediate second initView check already sees a load
		// in progress.
		isRun = true;
		new Thread() {
			@Override
			public void run() {
				String url = getListUrl("");
				JSONObject jb =  Utils.getJson(url);
				try {
					if (jb != null && jb.getString("status").equals("1")) {// 如果没有数据走error
						// Cleared in place because it is the same list object the adapter may
						// already wrap.
						PiList.clear();
						JSONArray ja = jb.getJSONArray("list");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j = ja.getJSONObject(i);
							ProtalListItem pi = new ProtalListItem();
							pi.setId(j.getString("id"));
							pi.setConunt(j.getInt("count"));
							JSONArray jaa = j.getJSONArray("portal");
							for (int k = 0; k < jaa.length(); k++) {
								JSONObject jo = jaa.getJSONObject(k);
								Portal p = new Portal();
								p.setTitile(jo.getString("title"));
								p.setSubtitle(jo.getString("subtitle"));
								p.setPic(jo.getString("pic"));
								p.setCid(jo.getString("cid"));
								p.setTime(jo.getString("time"));
								p.setView(jo.getString("view"));
								pi.getPlist().add(p);
							}
							PiList.add(pi);
						}
						if (!PiList.isEmpty()) {
							Utils.saveString(context, "lastid"+portalid,
									PiList.get(PiList.size() - 1).getId());
						}
						isRun = false;
						mHandler.sendEmptyMessage(0);
					} else {
						isRun = false;
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isRun = false;
					mHandler.sendEmptyMessage(1);
				}
				// Resets the flag once more after every branch, including those that already reset
				// it.
				isRun = false;

			}
		}.start();
	}


	private String getListUrl(String lastid) {
		// Takes characters 8 to 23 of the UUID, sixteen in all; a UUID shorter than 24 characters
		// throws StringIndexOutOfBoundsException.
		String device = Utils.getUUID(context).substring(8, 24);
		String url = Utils.getString(context, "baseurl", "")
				+ "portallist.php";
		url += "?device=" + device;
		// The school parameter is added unless flag is exactly "5"; a null flag still gets it.
		if (flag == null || !flag.equals("5")) {
			url += "&school=" + Const.APP;
		}
		url += "&portal=" + portalid;
		if (lastid == null) {
			url += "&last=" + Utils.getString(context, "lastid"+portalid, "");// 加载更多时从sp中取上次的id
		} else {
			url += "&last=" + lastid;
		}
		// Page size is fixed at ten items per request.
		url += "&size=" + "10";
		url += "&user=" + Utils.getString(context, "userid", "");
		url += "&token=" + Utils.getString(context, "token", "");
		// The signature is characters 8 to 23 of an MD5 over a fixed prefix followed by the same
		// device value sent above.
		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);
		return url;
	}

}
