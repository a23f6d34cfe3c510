/*
 * Shows a list of schools that is fetched as JSON and paged ten at a time, with pull-to-refresh
 * and a "load more" footer. When the "id" argument is "首页", getNewCareData loads the
 * recommendation list. Otherwise getData loads from the "url" argument, and getData2 loads with
 * search filters once it has been called. Each loader runs a worker thread that builds the URL,
 * fetches and parses the page, and posts a message code with the parsed beans. handleMessage then
 * changes the shared list and the footer on the main thread. Paging works through a cursor: the id
 * of the last item fetched is saved with Utils.saveString, and the URL builders read it back for
 * the next page.
 */
package com.elrinex.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.adapter.ZhaoShengListAdapter;
import com.elrinex.bean.ZSFirstPagerBean;
import com.elrinex.comui.MyListView;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSListFragment extends Fragment implements Handler.Callback {
	
	/**
	 * Rebuilt in handleMessage cases 0, 110 and 112, and only notified in the others. The list
	 * view gets an adapter only when one of those cases sets it.
	 */
	ZhaoShengListAdapter adapter;
	private MyListView listview;
	private Handler mHandler;
	private String portalid;
	/** The inflated view. The worker threads save through its context, as they may end after the fragment is detached. */
	private View v;
	private String index;
	private TextView tv_message ;
	private LayoutInflater mInflater;
	private View footerPro;
	/**
	 * Inflated only once and kept across re-created views, along with footerPro and tv_footertip,
	 * which are found inside it.
	 */
	private View BottomView = null;
	private TextView tv_footertip;
	private String url="";
	/**
	 * Read by the adapter and changed on the main thread only, in handleMessage, with the page a
	 * worker thread sends in msg.obj. A refresh clears it and a "more" request appends to it.
	 */
	private ArrayList<ZSFirstPagerBean> zsFirstPagerBeans=new ArrayList<ZSFirstPagerBean>();
	/**
	 * Null until getData2 is first called. After that, refresh and "load more" use the search
	 * filters instead of url.
	 */
	private String[] mSearchData=null;
	
	static ZSListFragment newInstance(int num) {
		ZSListFragment f = new ZSListFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("num", num);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Created on the thread that runs onCreateView, the main thread, so handleMessage runs
		// there even though the messages come from worker threads.
		mHandler = new Handler(this);
		Bundle mBundle = getArguments();
		portalid = mBundle.getString("id");
		index = mBundle.getString("index");
		url = mBundle.getString("url");
		Log.d("zkzk", "creatview"+portalid);
		// The cached view is reused. If it is still attached to an old parent, that parent is
		// emptied first, because a view can have only one parent. The cast throws if that parent
		// is not a FrameLayout.
		if (v!=null) {
			if (v.getParent()!=null) {
				((FrameLayout)v.getParent()).removeAllViews();
			} 
			
		}
		if (v==null) {
			v = inflater.inflate(R.layout.zslist_fragment, null);
		}
		tv_message = (TextView) v.findViewById(R.id.zsfrag_list_message);
		listview = (MyListView) v.findViewById(R.id.zsfrgelist);
		adapter = new ZhaoShengListAdapter(getActivity(),zsFirstPagerBeans);
		if (portalid.equals("首页")) {
			// Refresh reloads the first page with flag 0 and shows the footer again, since code
			// 222 may have hidden it.
			listview.setonRefreshListener(new MyListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					Utils.removeString(getActivity(), "tuijian_school_id");
					getNewCareData(0);
					BottomView.setVisibility(View.VISIBLE);
					footerPro.setVisibility(View.GONE);
					tv_footertip.setText("点击加载更多");
				}
			});
	
			mInflater = LayoutInflater.from(getActivity());
			if (BottomView == null) {
				BottomView = mInflater.inflate(R.layout.footer, null);
				footerPro = BottomView.findViewById(R.id.fooder_progressBar);
				tv_footertip = (TextView) BottomView.findViewById(R.id.footer_tipsTextView);
			}
			// Removing the footer before adding it keeps it from being added twice when the cached
			// view is returned again.
			listview.removeFooterView(BottomView); 
			listview.addFooterView(BottomView);
			
			
			BottomView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getNewCareData(1);
					footerPro.setVisibility(View.VISIBLE);
					tv_footertip.setText("加载中..");
				}
			});
			getNewCareData(0);
		}else {
			getData(0, url);
		}
		
		// Any index other than "1" installs this refresh listener and footer click.
		// setOnClickListener replaces an earlier listener, so for "首页" the footer then loads
		// through getData or getData2 instead of getNewCareData.
		if (!index.equals("1")) {
			listview.setonRefreshListener(new MyListView.OnRefreshListener() {
				
				@Override
				public void onRefresh() {
					Bundle mBundle = getArguments();
					portalid = mBundle.getString("id");
					Utils.removeString(getActivity(), "last"+portalid);
					if (mSearchData==null) {
						getData(0,url);
					}else {
						getData2(mSearchData, 0);
					}
					
					BottomView.setVisibility(View.VISIBLE);
					footerPro.setVisibility(View.GONE);
					tv_footertip.setText("点击加载更多");
				}
			});
			mInflater = LayoutInflater.from(getActivity());
			if (BottomView == null) {
				BottomView = mInflater.inflate(R.layout.footer, null);
				footerPro = BottomView.findViewById(R.id.fooder_progressBar);
				tv_footertip = (TextView) BottomView.findViewById(R.id.footer_tipsTextView);
			}
			listview.removeFooterView(BottomView); 
			listview.addFooterView(BottomView);
			BottomView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					footerPro.setVisibility(View.VISIBLE);
					tv_footertip.setText("加载中..");
					if (mSearchData==null) {
						getData(1,url);
					} else {
						getData2(mSearchData, 1);
					}
					
				}
			});
		}
		return v;
	}
	
	/**
	 * The device value is characters 8 to 23 of the UUID, and the sign is characters 8 to 23 of
	 * the MD5 of "zhaoshengapp" plus the device value. Both substrings throw if the source string
	 * is shorter than 24 characters. Flag 0 sends an empty last, and any other flag sends the
	 * saved tuijian_school_id.
	 */
	private String getListUrl(int flag) {
		String device = Utils.getUUID(getActivity()).substring(8, 24);//设备ID
		String url = Utils.getString(getActivity(),"baseurl", "") + "recommendschoollist.php";
		url += "?device=" + device;//设备ID
		url += "&school=" + Const.schoolid;//机构ID(校园屋id)
		url += "&last=" + (flag == 0 ? "" : Utils.getString(getActivity(), "tuijian_school_id", ""));
		url += "&size=" + "10";
		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);//校验码
		return url;
	}
	
	/**
	 * flag 0 clears the list before adding; flag 1 appends. Code 111 reports a failure, 112 an
	 * empty first page and 110 success. Code 222 hides the footer, also when "more" finds nothing.
	 */
	private void getNewCareData(final int flag){
		new Thread(){
			public void run() {
				// handleMessage ignores code 4.
				mHandler.sendEmptyMessage(4);
				String url = getListUrl(flag);
				JSONObject jb = Utils.getJson(url);
				if(jb == null){
					mHandler.sendEmptyMessage(111);
					
				}else {
					try {
						if(jb.getString("status").equals("1")){
							String list = jb.getString("list");
							// The "null" check catches a JSON null. An empty array "[]" passes
							// this check and gives an empty batch, which sends 222 and then 110
							// with no items.
							if (list==null ||list.length()==0 || list.equals("null")) {
								mHandler.sendEmptyMessage(flag == 0 ? 112 : 222);
								return;
							}
							ArrayList<ZSFirstPagerBean> arrayList=new ArrayList<ZSFirstPagerBean>();
							JSONArray jsonArray=new JSONArray(list);
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jbtemp=(JSONObject) jsonArray.get(i);
								ZSFirstPagerBean fpb=new ZSFirstPagerBean();
								fpb.icon=jbtemp.getString("logo");
								fpb.name=jbtemp.getString("name");
								fpb.id=jbtemp.getString("id");
								arrayList.add(fpb);
							}	
							// A batch of fewer than 10 items (the page size) hides the "load more" footer.
							if (arrayList.size()<10) {
								mHandler.sendEmptyMessage(222);
							}
							if (!arrayList.isEmpty()) {
								// The last id becomes the cursor for the next "more" request made
								// through getListUrl(1).
								Utils.saveString(v.getContext(),"tuijian_school_id",arrayList.get(arrayList.size()-1).id);
							}
							// arg1 carries the flag, so case 110 knows whether to replace the list
							// or append to it.
							mHandler.obtainMessage(110, flag, 0, arrayList).sendToTarget();
						}else{
							mHandler.sendEmptyMessage(111);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(111);
					}
				}
			};
		}.start();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// 0 and 110 rebuild the adapter. 3 and 222 only notify it. 1 and 10 show "no more data". 4
		// and unknown codes are ignored. 0, 3 and 110 first put the page from msg.obj in the list.
		switch (msg.what) {
		case 0:
			zsFirstPagerBeans.clear();
			zsFirstPagerBeans.addAll((ArrayList<ZSFirstPagerBean>) msg.obj);
			adapter = new ZhaoShengListAdapter(getActivity(), zsFirstPagerBeans);
			listview.setAdapter(adapter);
			tv_message.setVisibility(View.GONE);
			listview.onRefreshComplete();
			break;
		case 1:
			listview.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("没有更多数据了");
			adapter.notifyDataSetChanged();
			break;
		case 3:
			zsFirstPagerBeans.addAll((ArrayList<ZSFirstPagerBean>) msg.obj);
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("点击加载更多");
			adapter.notifyDataSetChanged();
			break;
		case 10:
			listview.onRefreshComplete();
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("没有更多数据了");
			adapter.notifyDataSetChanged();
			break;
		case 110:
			// A first page (arg1 0) replaces the list, a "more" page (arg1 1) is appended.
			if (msg.arg1 == 0) {
				zsFirstPagerBeans.clear();
			}
			zsFirstPagerBeans.addAll((ArrayList<ZSFirstPagerBean>) msg.obj);
			footerPro.setVisibility(View.GONE);
			tv_footertip.setText("点击加载更多");
			tv_message.setVisibility(View.GONE);
			// Removes any fetched copy of this app's own school, so the pinned entry added below
			// appears only once and in first place. Breaking right after the remove ends the loop
			// before the iterator can notice that the list has changed.
			for (ZSFirstPagerBean firstPagerBean:zsFirstPagerBeans) {
				if (firstPagerBean.id.equals(Const.school_id)) {
					zsFirstPagerBeans.remove(firstPagerBean);
					break;
				}
			}
			ZSFirstPagerBean fpb=new ZSFirstPagerBean();
			fpb.icon=Const.schoolIcon;
			fpb.name=Const.schoolName;
			fpb.id= Const.school_id;
			// flag -1 and the school field are set only on this pinned entry, not on the fetched
			// beans.
			fpb.flag=-1;
			fpb.school =Const.schoolid;
			tv_message.setVisibility(View.GONE);
			zsFirstPagerBeans.add(0, fpb);
			adapter = new ZhaoShengListAdapter(getActivity(), zsFirstPagerBeans);
			listview.setAdapter(adapter);
			listview.onRefreshComplete();
			break;
		case 111:
			listview.onRefreshComplete();
			tv_message.setVisibility(View.VISIBLE);
			tv_message.setText("网络异常,点此重试");
			// Only getNewCareData sends code 111, so the retry click reloads the first page
			// through it.
			tv_message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tv_message.setText("加载中...");
					getNewCareData(0);
				}
			});
			break;
		// An empty first page still shows the pinned school entry on its own. Here its school
		// field is "2" rather than Const.schoolid.
		case 112:
			zsFirstPagerBeans.clear();
			ZSFirstPagerBean fpb2=new ZSFirstPagerBean();
			fpb2.icon=Const.schoolIcon;
			fpb2.name=Const.schoolName;
			fpb2.id= Const.school_id;
			fpb2.flag=-1;
			fpb2.school ="2";
			tv_message.setVisibility(View.GONE);
			zsFirstPagerBeans.add(0, fpb2);
			adapter = new ZhaoShengListAdapter(getActivity(), zsFirstPagerBeans);
			listview.setAdapter(adapter);
			break;
		case 222:
			// Stays hidden until a refresh makes the footer visible again.
			BottomView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * refreshFlag 0 asks for the first page with an empty cursor. Any other value continues from
	 * the cursor saved under "zhaoshenglastid" plus portalid.
	 */
	private void getData(final int refreshFlag,final String url) {
		new Thread(){
			public void run() {
				String pageUrl;
				if (refreshFlag==0) {
					pageUrl = getListUrl("",url);
				}else {
					pageUrl=getListUrl(null, url);
				}
				
				JSONObject jb = Utils.getJson(pageUrl);
				try {
					// A null response or a status other than "1" sends code 1, which shows
					// "没有更多数据了".
					if (jb!=null && jb.getString("status").equals("1")) {
						
						// getJSONArray throws a JSONException if "list" is missing or is not an
						// array. The catch below turns that into code 1.
						JSONArray ja=jb.getJSONArray("list");
						
						// The empty check comes before the clear (case 0), so a refresh that
						// returns nothing keeps the items already shown.
						if (ja==null || ja.length()==0) {
							mHandler.sendEmptyMessage(10);
							return;
						}
						
						ArrayList<ZSFirstPagerBean> page=new ArrayList<ZSFirstPagerBean>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j=ja.getJSONObject(i);
							ZSFirstPagerBean bean=new ZSFirstPagerBean();
							bean.id=j.getString("id");
							bean.name=j.getString("name");
							bean.icon=j.getString("logo");
							page.add(bean);
						}
						Bundle mBundle = getArguments();
						portalid = mBundle.getString("id");
						// page is never empty here because of the length check above, so reading
						// its last element is safe.
						Utils.saveString(v.getContext(), "zhaoshenglastid"+portalid,page.get(page.size()-1).id );
						if (refreshFlag == 0) {
							mHandler.obtainMessage(0, page).sendToTarget();
						}else {
							mHandler.obtainMessage(3, page).sendToTarget();
						}
						
					}else {
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}
			};
		}.start();
		
	}
	
	/**
	 * Remembers the filters in the field so that later refreshes and "more" clicks reuse them.
	 * Unlike getData, it has no empty check: an empty first page still reaches case 0 and clears
	 * the list, and the saved cursor stays as it was.
	 */
	public void getData2(final String[] mSearchData,final int moreFlag) {
		this.mSearchData=mSearchData;
		new Thread(){
			public void run() {
				String url;
				if (moreFlag==0) {
					url = getListUrlAdapter("",mSearchData);
				}else {
					url=getListUrlAdapter(null,mSearchData);
				}
				
				JSONObject jb = Utils.getJson(url);
				try {
					if (jb!=null && jb.getString("status").equals("1")) {
						JSONArray ja=jb.getJSONArray("list");
						// A first page (moreFlag 0) replaces the list in case 0, on the main thread.
						ArrayList<ZSFirstPagerBean> page=new ArrayList<ZSFirstPagerBean>();
						for (int i = 0; i < ja.length(); i++) {
							JSONObject j=ja.getJSONObject(i);
							ZSFirstPagerBean bean=new ZSFirstPagerBean();
							bean.id=j.getString("id");
							bean.name=j.getString("name");
							bean.icon=j.getString("logo");
							page.add(bean);
						}
						Bundle mBundle = getArguments();
						portalid = mBundle.getString("id");
						if (!page.isEmpty()) {
							Utils.saveString(v.getContext(), "zhaoshenglastid"+portalid,page.get(page.size()-1).id );
						}
						if (moreFlag == 0) {
							mHandler.obtainMessage(0, page).sendToTarget();
						}else {
							mHandler.obtainMessage(3, page).sendToTarget();
						}
					}else {
						mHandler.sendEmptyMessage(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(1);
				}
			};
		}.start();
	}
	
	/**
	 * mSearchData needs at least three entries: [0] is sent as province, [1] as type and [2] as
	 * level. With lastid null, the cursor saved under "zhaoshenglastid" plus the current portalid
	 * is sent.
	 */
	private String getListUrlAdapter(String lastid,String[] mSearchData) {
		String device = Utils.getUUID(getActivity()).substring(8, 24);//设备ID
		String url = Utils.getString(getActivity(),"baseurl", "") + "zhaosheng_schoollist.php";
		url += "?device=" + device;//设备ID
		url += "&act="+"sel";
		url += "&school=" + Const.schoolid;//机构ID(校园屋id)
		url += "&user="+Utils.getString(getActivity(),"userid", "");
		url += "&token="+Utils.getString(getActivity(), "token", "");
		url += "&sign=" + MD5Calculator.calculateMD5("zhaoshengapp" + device).substring(8, 24);//校验码
		Bundle mBundle = getArguments();
		portalid = mBundle.getString("id");
		if (lastid==null) {
			url += "&last=" + Utils.getString(getActivity(), "zhaoshenglastid"+portalid, "");
		}else {
			url += "&last=" + lastid;
		}
		url += "&size=" + "10";
		
		url+="&level="+mSearchData[2];
		url+="&type="+mSearchData[1];
		url+="&province="+mSearchData[0];
		
		return url;
	}
	
	/**
	 * lastid null reads the saved cursor, and any other lastid is used as it stands. For example,
	 * url "…?a=1" with lastid "" gives "…?a=1&last=". url must already hold a query string, since
	 * only "&last=" is appended.
	 */
	private String getListUrl(String lastid,String url) {
		String pageUrl;
		if (lastid==null) {
			pageUrl = url+"&last=" + Utils.getString(getActivity(), "zhaoshenglastid"+portalid, "");
		} else {
			pageUrl=url+"&last=" + lastid;
		}
		Log.d("youde", "url -- "+pageUrl);
		return pageUrl;
	}
}
