/*
 * Lists schools from a list of ZSFirstPagerBean, showing each one's name and icon. Tapping a row
 * opens SchoolDetailInfoActivity with that school's id, name and logo. The constructor also fills
 * three fixed string lists of 34, 13 and 6 entries, in the order written.
 */
package com.elrinex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.ZSFirstPagerBean;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.school.SchoolDetailInfoActivity;

import java.util.ArrayList;

public class ZhaoShengListAdapter extends BaseAdapter{
	private String[] mSearchData = new String[4];
	private Activity mContext;
	private ArrayList<String> mProvinces = new ArrayList<String>();
	private ArrayList<String> mTypes = new ArrayList<String>();
	private ArrayList<String> mClassTypes = new ArrayList<String>();
	/**
	 * This is the caller's list, kept without copying. A null list shows as empty in getCount, but
	 * getItem and getView index it directly.
	 */
	private ArrayList<ZSFirstPagerBean> zsFirstPagerBeans;
	
	public ZhaoShengListAdapter( Activity mContext,ArrayList<ZSFirstPagerBean> zsFirstPagerBeans){
		this.mContext=mContext;
		this.zsFirstPagerBeans = zsFirstPagerBeans;
		// Each init method appends to a list created with the field, so calling one a second time
		// would duplicate its entries.
		initProvince();
		initType();
		initClassTypes();
	}
	
	private void initClassTypes() {
		mClassTypes.add("985");
		mClassTypes.add("211");
		mClassTypes.add("普通");
		mClassTypes.add("高职");
		mClassTypes.add("独立学院");
		mClassTypes.add("其他");
	}

	private void initType() {
		mTypes.add("综合类");
		mTypes.add("理工类");
		mTypes.add("语言类");
		mTypes.add("艺术类");
		mTypes.add("农林类");
		mTypes.add("名族类");
		mTypes.add("医药类");
		mTypes.add("师范类");
		mTypes.add("财经类");
		mTypes.add("体育类");
		mTypes.add("政法类");
		mTypes.add("军事类");
		mTypes.add("其他");
		
	}

	private void initProvince() {
		mProvinces.add("北京"); 
		mProvinces.add("上海"); 
		mProvinces.add("天津"); 
		mProvinces.add("重庆"); 
		mProvinces.add("河北"); 
		mProvinces.add("河南"); 
		mProvinces.add("湖北"); 
		mProvinces.add("湖南"); 
		mProvinces.add("山东"); 
		mProvinces.add("山西"); 
		mProvinces.add("广东"); 
		mProvinces.add("广西"); 
		mProvinces.add("江苏"); 
		mProvinces.add("江西"); 
		mProvinces.add("青海"); 
		mProvinces.add("西藏");
		mProvinces.add("新疆"); 
		mProvinces.add("内蒙古"); 
		mProvinces.add("宁夏"); 
		mProvinces.add("辽宁"); 
		mProvinces.add("吉林"); 
		mProvinces.add("黑龙江"); 
		mProvinces.add("甘肃");
		mProvinces.add("贵州"); 
		mProvinces.add("四川"); 
		mProvinces.add("陕西"); 
		mProvinces.add("浙江"); 
		mProvinces.add("福建");
		mProvinces.add("安徽");
		mProvinces.add("台湾"); 
		mProvinces.add("海南"); 
		mProvinces.add("云南");
		mProvinces.add("澳门");
		mProvinces.add("香港");
	}
	
	@Override
	public int getCount() {
		return zsFirstPagerBeans==null?0:zsFirstPagerBeans.size();
	}
	@Override
	public Object getItem(int arg0) {
		// Returns the bean itself, while getItemId returns 0 for every row.
		return zsFirstPagerBeans.get(arg0);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder=null;
		// Only three views are looked up and cached in the holder; they are re-bound on every call
		// so a recycled row shows its new school.
		if(convertView==null){
			convertView=View.inflate(mContext, R.layout.zs_list_adapter, null);
			mHolder=new ViewHolder();
			mHolder.mSchoolName=(TextView) convertView.findViewById(R.id.school_name);
			mHolder.mSchoolIcon=(ImageView) convertView.findViewById(R.id.school_tag_img);
			mHolder.mRl = (RelativeLayout) convertView.findViewById(R.id.school_rlrl);
			
			convertView.setTag(mHolder);
		}else{
			mHolder=(ViewHolder) convertView.getTag();
		}
		
		mHolder.mSchoolName.setText(zsFirstPagerBeans.get(position).name);
		// A flag of -1 shows the bundled icon drawable; any other value loads the icon URL through
		// the shared ImageLoader. Both branches replace whatever image a recycled row still held.
		if(zsFirstPagerBeans.get(position).flag == -1){
			mHolder.mSchoolIcon.setImageResource(R.drawable.icon);
		}else{
			ImageLoader.getInstances().displayImage(zsFirstPagerBeans.get(position).icon,mHolder.mSchoolIcon);
		}
		// The position tag is rewritten on each bind and read back on click, so a recycled row
		// opens the school it currently shows.
		mHolder.mRl.setTag(position);
		mHolder.mRl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int j = (Integer) v.getTag();
				// The bean's id, name and icon go out as the "id", "name" and "logo" extras, read
				// from the list at click time.
				String id = zsFirstPagerBeans.get(j).id;
				String name = zsFirstPagerBeans.get(j).name;
				String logo = zsFirstPagerBeans.get(j).icon;
				Intent i = new Intent(mContext,SchoolDetailInfoActivity.class);
				i.putExtra("id", id);
				i.putExtra("name", name);
				i.putExtra("logo", logo);
				mContext.startActivity(i);
			}
		});
		
		return convertView;
	}
	class ViewHolder{
		TextView mProvice;
		TextView mType;
		TextView mClassType;
		TextView mSearchBtn;
		ImageView mSchoolIcon;
		TextView mSchoolName;
		RelativeLayout mRl;
		EditText mNameSch;
		RelativeLayout mSouSuoRl;
		
	}
}
