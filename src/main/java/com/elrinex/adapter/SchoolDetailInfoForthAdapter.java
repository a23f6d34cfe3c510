/*
 * Binds SchoolFirstPagerBean items to rows showing a name band, a small logo and a large
 * background picture, each loaded through the shared ImageLoader. A null list gives zero rows.
 * getView reuses recycled rows through the holder kept in their tag.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.SchoolFirstPagerBean;
import com.elrinex.imageloader.ImageLoader;

import java.util.List;

/**
 * 简单的列表适配器
 */
public class SchoolDetailInfoForthAdapter extends BaseAdapter{

	private Context context;
	private List<SchoolFirstPagerBean> firstPagerBean;
	/**
	 * Default logo shown when an item's own logo is null or empty.
	 */
	private String logoIcon;
	
	
	public SchoolDetailInfoForthAdapter(Context context,
			List<SchoolFirstPagerBean> firstPagerBean, String logoIcon) {
		super();
		this.context = context;
		this.firstPagerBean = firstPagerBean;
		this.logoIcon = logoIcon;
	}

	@Override
	public int getCount() {
		return firstPagerBean == null ? 0 : firstPagerBean.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		
			if (convertView == null) {
				 mHolder = new ViewHolder();
				
				convertView = View.inflate(context, R.layout.school_info_forth_listadapter, null);
				mHolder.mSchoolName = (TextView) convertView.findViewById(R.id.school_infopic_name);
				mHolder.mSchImgSm = (ImageView) convertView.findViewById(R.id.school_infopic_tag_img);
				mHolder.mSchImgBg = (ImageView) convertView.findViewById(R.id.school_infopic_bag_img);
				mHolder.mRL = (RelativeLayout) convertView.findViewById(R.id.school_infopic_rl);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			// setMinimumHeight takes pixels, so the background picture is at least 200 pixels high
			// on every bind.
			mHolder.mSchImgBg.setMinimumHeight(200);
			String nameStr = firstPagerBean.get(position).name;
			// A null or empty name hides the whole mRL band. Otherwise the band is made visible
			// again, which restores recycled rows that were hidden.
			if (nameStr == null || nameStr.length() == 0) {
				mHolder.mRL.setVisibility(View.GONE);
			}else {
				mHolder.mRL.setVisibility(View.VISIBLE);
				mHolder.mSchoolName.setText(firstPagerBean.get(position).name);
			}

			// fall back to the default logo when the item has none
			String logoIMG = firstPagerBean.get(position).logo;
			if( logoIMG!=null && !logoIMG.equals("") ) {
				ImageLoader.getInstances().displayImage(logoIMG, mHolder.mSchImgSm);
			}else {
				ImageLoader.getInstances().displayImage(logoIcon, mHolder.mSchImgSm);
			}
			// The background picture comes from the item's url field with no fallback.
			ImageLoader.getInstances().displayImage(firstPagerBean.get(position).url, mHolder.mSchImgBg);
			
		return convertView;
	}

	class ViewHolder{
		TextView mSchoolName;
		RelativeLayout mRL;
		ImageView mSchImgSm;
		ImageView mSchImgBg;
	}
}
