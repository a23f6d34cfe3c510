/*
 * Shows each bean's HTML body in its own WebView row. The list is given once to the constructor
 * and can't be replaced later, and a null list shows no rows.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.king.school.R;
import com.elrinex.bean.SchoolFirstPagerBean;

import java.util.List;

/**
 * 
 * 类描述：学校第二个listviewadpater
 * 
 * <p>
 * 类名称：SchoolDetailInfoTwoAdapter
 */
public class SchoolDetailInfoTwoAdapter extends BaseAdapter {
    private List<SchoolFirstPagerBean>  firstPagerBean2;
    private Context context;

    public SchoolDetailInfoTwoAdapter(Context context,List<SchoolFirstPagerBean> firstPagerBean2) {
        this.context = context;
        this.firstPagerBean2=firstPagerBean2;
    }

    public int getCount() {
        // A null list gives zero rows, so getView is never reached with it.
        return firstPagerBean2 == null ? 0 : firstPagerBean2.size();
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
        ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.school_detail_pagertwo_adapter, null);
            mHolder.mWebView = (WebView) convertView.findViewById(R.id.school_pagertwo_myweb);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // The HTML is reloaded on every bind because a recycled WebView would otherwise still show
        // the previous row's page.
        mHolder.mWebView.loadDataWithBaseURL(null, firstPagerBean2.get(position).body,
                "text/html", "UTF-8", null);
        return convertView;
    }

    class ViewHolder {
        WebView mWebView;
    }

}
