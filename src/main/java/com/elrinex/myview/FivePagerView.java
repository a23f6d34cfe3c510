/*
 * Builds the school contact page. initView inflates the layout, fills in name, phone, email and
 * address from the bean after stripping "&nbsp" markers, then loads the logo. The bean and the
 * fallback logo come from the three-argument constructor, which has to be used before initView
 * runs.
 */
package com.elrinex.myview;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.SchoolFirstPagerBean;
import com.elrinex.imageloader.ImageLoader;

public class FivePagerView extends BasePager  {
	private Context context;
	private View view = null;
	private TextView mSchName,mPhone,mEmail,mAddress;
	private ImageView mLogo;
	private SchoolFirstPagerBean firstPagerBean;
	private String logoIcon;
	public FivePagerView(Context context) {
		super(context);
		this.context = context;
	}

	public FivePagerView(Context context,SchoolFirstPagerBean firstPagerBean, String logoIcon) {
		this(context);
		this.firstPagerBean = firstPagerBean;
		this.logoIcon = logoIcon;
	}

	@Override
	protected View initView() {
		view = View.inflate(context, R.layout.school_detail_pagerview_five, null);
		
		mSchName = (TextView) view.findViewById(R.id.school_pagerfive_name);
		mSchName.setText(deleteNBSP(firstPagerBean.name));
		
		mPhone = (TextView) view.findViewById(R.id.school_pagerfive_phone);
		mPhone.setText(deleteNBSP(firstPagerBean.phone));
		
		mEmail = (TextView) view.findViewById(R.id.school_pagerfive_email);
		mEmail.setText(deleteNBSP(firstPagerBean.email));
		
		mAddress = (TextView) view.findViewById(R.id.school_pagerfive_address);
		mAddress.setText(deleteNBSP(firstPagerBean.address));
		
		mLogo = (ImageView) view.findViewById(R.id.school_pagerfive_tag_img);
		
		// A non-empty bean logo is shown. Otherwise the logoIcon given to the constructor is
		// loaded.
		if(firstPagerBean.logo!=null&&firstPagerBean.logo.length()!=0){
			ImageLoader.getInstances().displayImage(firstPagerBean.logo, mLogo);
		}else{
			ImageLoader.getInstances().displayImage(logoIcon, mLogo);
		}
		return view;
	}

	

	@Override
	public void initData() {

	}
	/**
	 * Removes each "&nbsp" marker by splitting on it and joining the pieces, so "A&nbspB" gives
	 * "AB". A string without the marker is returned as is. A null string throws.
	 */
	public String deleteNBSP(String str){
		StringBuffer sb=new StringBuffer();
		if(str.contains("&nbsp")){
			// split takes a regex, but this marker has no special characters, so it matches
			// literally. Only those five characters are removed, so "A&nbsp;B" becomes "A;B".
			String[] strs = str.split("&nbsp");
			for (String st : strs) {
				sb.append(st);
			}
			
			// split drops trailing empty pieces, which does not change the joined result.
			return sb.toString();
		}else{
			return str;
		}
	}
}
