/*
 * Shows a paged list of schools matching four search criteria that arrive joined by '#' in one
 * intent extra. onCreate splits them into mSearchData, binds the adapter to zsFirstPagerBeans and
 * loads the first page. Pull-to-refresh and the error text reload that page, and the footer asks
 * for the next one. getData2 fetches and parses on a worker thread and passes each page to
 * mHandler, the only place the shown list changes. Paging uses the last row's id, kept in
 * preferences under "zhaoshenglastid#".
 */
package com.elrinex.school;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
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

/*
 * 搜索招生数据列表
 */

public class SearchResultActivity extends Activity {
	private View BottomView = null;
	/**
	 * Hidden after a first-page success; after any failure it shows the retry text and acts as the
	 * retry button.
	 */
	private TextView tv_message;

	private MyListView listview;
	
	private ImageButton mBackIB;		// 返回按钮
	private TextView tv_footertip;
	private View footerPro;
	ZhaoShengListAdapter adapter;
	
	private LayoutInflater mInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		
		// After the split the parts are keyword, province, type and level; a part equal to the
		// text "null" is left out of the request, so "math#null#2#null" sends only keyword and
		// type.
		String tempstr = getIntent().getStringExtra("shuzu_params");
		mSearchData = tempstr.split("#");
		System.out.println("tempstr =="+tempstr);
		tv_message = (TextView)findViewById(R.id.search_result_list_message);
		listview = (MyListView) findViewById(R.id.search_result_list);
		
		mBackIB = (ImageButton) findViewById(R.id.search_result_school_back);		//返回按钮
		mBackIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchResultActivity.super.onBackPressed();
			}
		});
		
		//设置滚动加载
		adapter = new ZhaoShengListAdapter(SearchResultActivity.this, zsFirstPagerBeans);
		listview.setAdapter(adapter);
		listview.setonRefreshListener(new MyListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Dropping the saved id means that a footer load after a refresh that failed or
				// came back empty sends an empty last, not a position in the older list.
				Utils.removeString(SearchResultActivity.this, "zhaoshenglastid#");				
				getData2(mSearchData,0);
			}
		});
		
		
		mInflater = LayoutInflater.from(this);
		if(BottomView==null){
		BottomView=mInflater.inflate(R.layout.footer, null);
		footerPro=BottomView.findViewById(R.id.fooder_progressBar);
		tv_footertip=(TextView)BottomView.findViewById(R.id.footer_tipsTextView);
		}
		listview.removeFooterView(BottomView);
		listview.addFooterView(BottomView);
		BottomView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				footerPro.setVisibility(View.VISIBLE);
				tv_footertip.setText("加载中..");
				getData2(mSearchData,1);				
			}
		});
		getData2(mSearchData,0);
	}
	
	
	
	/**
	 * 请求列表数据url地址
	 * @param start_id 为null时使用保存的最后一条id
	 * @param mSearchData 存放所有的招生查询数据
	 * @return 请求地址
	 */
	private String getListUrlAdapter(String start_id,String mSearchData[]) {
		// Both device and sign keep characters 8 to 23, so the UUID text must be at least 24
		// characters long.
		String device = Utils.getUUID(SearchResultActivity.this).substring(8, 24);
		String url = Utils.getString(SearchResultActivity.this, "baseurl", "")+"zhaosheng_schoollist.php";
		url += "?device=" + device;
		url +="&act=sel";		
		url += "&school=" + Const.schoolid;
		url += "&user=" + Utils.getString(SearchResultActivity.this, "userid", "");
		url += "&token=" + Utils.getString(SearchResultActivity.this, "token", "");
		url += "&sign=" + (MD5Calculator.calculateMD5("zhaoshengapp"+ device)).substring(8, 24);
		

		 // An empty start_id (first page) sends last with no value; null (next page) sends the id
		 // saved after the previous page.
		 if(start_id==null){
		 url+="&last="+Utils.getString(SearchResultActivity.this,
		 	    "zhaoshenglastid#", "");	   	 
		 }else{
			 url+="&last="+start_id;
		 }
		int pageSize = 10;
		url+="&size="+pageSize;
		/**级别号*/
		if (mSearchData[3]!=null&&!(mSearchData[3].equals("null"))) {
			url+="&level="+mSearchData[3];
		}
		/**类型号*/
		if (mSearchData[2]!=null&&!mSearchData[2].equals("null")) {
			url+="&type="+mSearchData[2];
		}
		/**省份*/
		if (mSearchData[1]!= null&&!mSearchData[1].equals("null")) {
			url+="&province="+mSearchData[1];
		}
		/**关键字*/
		if (mSearchData[0]!=null&&!mSearchData[0].equals("null")) {
			url+="&keyword="+Utils.encodeParam(mSearchData[0]);
		}
		// 日志中不输出token
		Log.d("searchresult", "url -- " + url.replaceAll("token=[^&]*", "token=***"));
		return url;
	}
	private String[] mSearchData = null;

	/**
	 * moreFlag 0 asks for the first page and ends in message 0, which replaces the list; any other
	 * value asks for the page after the saved id and ends in message 3, which appends.
	 */
	public void getData2(final String[] mSearchData,final int moreFlag){
		
		new Thread(){
			public void run() {
					JSONObject jb;
					JSONArray ja;
					String url = "";
					if(moreFlag == 0){
						url = getListUrlAdapter("", mSearchData);
					}else{
						url = getListUrlAdapter(null, mSearchData);
					}
					// A null reply, a status other than "1" or a missing key all end as message 1.
					jb = Utils.getJson(url);
					Log.d("searchresult", "jb --- " + jb);
					try {
						if(jb!=null&&jb.getString("status").equals("1"))
						{
							ja = jb.getJSONArray("list");
							// parsed into a list of its own; the shown list changes in the handler (0, 3)
							ArrayList<ZSFirstPagerBean> got = new ArrayList<ZSFirstPagerBean>();
							for(int i=0;i<ja.length();i++)
							{
								JSONObject j = ja.getJSONObject(i);
								ZSFirstPagerBean bean = new ZSFirstPagerBean();
								bean.id = j.getString("id");
								bean.name = j.getString("name");
								bean.icon = j.getString("logo");
								got.add(bean);
							}
							// The last row's id is the cursor for the next footer load: a page
							// ending in id "57" makes the next request carry last=57, while an
							// empty page leaves the saved id unchanged.
							if (!got.isEmpty()) {
								Utils.saveString(SearchResultActivity.this, "zhaoshenglastid#", got.get(got.size()-1).id);
							}
							if (moreFlag == 0) {
								mHandler.obtainMessage(0, got).sendToTarget();
							}else{
								mHandler.obtainMessage(3, got).sendToTarget();
							}
						}else{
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
	 * 0加载成功;1网络异常;3加载更多数据完毕
	 */
	private ArrayList<ZSFirstPagerBean> zsFirstPagerBeans= new ArrayList<ZSFirstPagerBean>();
	/**
	 * Built on the main thread along with the activity, so its messages run there and may touch
	 * views and zsFirstPagerBeans.
	 */
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				zsFirstPagerBeans.clear();
				zsFirstPagerBeans.addAll((ArrayList<ZSFirstPagerBean>) msg.obj);
				adapter = new ZhaoShengListAdapter(SearchResultActivity.this, zsFirstPagerBeans);
				listview.setAdapter(adapter);
				tv_message.setVisibility(View.GONE);
				listview.onRefreshComplete();
				break;
			case 1:
				// Case 1 serves failures of both load kinds; the retry it installs always reloads
				// the first page.
				listview.onRefreshComplete();
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
				tv_message.setVisibility(View.VISIBLE);
				tv_message.setText("网络异常,点此重试");
				tv_message.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tv_message.setText("加载中...");
						getData2(mSearchData,0);
					}
				});
								
				break;
			case 3:						
				// The adapter already holds this list, so notifying it is enough to show the
				// appended rows.
				zsFirstPagerBeans.addAll((ArrayList<ZSFirstPagerBean>) msg.obj);
				footerPro.setVisibility(View.GONE);
				tv_footertip.setText("点击加载更多");
								
				adapter.notifyDataSetChanged();    //刷新数据
				
				break;
			}
		}
	};
}
