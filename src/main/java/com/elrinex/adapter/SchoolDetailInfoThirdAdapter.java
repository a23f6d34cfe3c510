/*
 * Shows a list of named rows, each with a logo and an HTML body in a WebView that opens or closes
 * when its header is tapped. The ListView stays empty until initList supplies the beans. initList
 * also fills the parallel string list that holds each row's open or closed state. The click
 * listener changes that state and refreshes the list. getView then reads the state and sets the
 * WebView's visibility.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.SchoolFirstPagerBean;
import com.elrinex.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 类描述：学校专业adpater
 * <p>
 * 类名称：SchoolDetailInfoThirdAdapter
 */
public class SchoolDetailInfoThirdAdapter extends BaseAdapter {
    private Context context;
    private List<SchoolFirstPagerBean> firstPagerBean;
    /**
     * Rebuilt by initList, so every row starts closed after new data arrives. Its size must match
     * firstPagerBean, or list.get in getView and onClick would throw.
     */
    private List<String> list;
    /**
     * Fallback image, shown when a row's own logo is null or empty.
     */
    private String logoIcon;
    public SchoolDetailInfoThirdAdapter(Context context,String logoIcon) {
        this.context = context;
        list=new ArrayList<String>();
        this.logoIcon=logoIcon;
    }

    @Override
    public int getCount() {
        // Stays zero until initList runs, so getView is never called while firstPagerBean is still
        // null.
        return firstPagerBean == null ? 0 : firstPagerBean.size();
    }

    /**
     * The argument must be non-null because size() is called on it. For three beans, list becomes
     * "0", "1", "2", meaning all rows are closed.
     */
    public void initList(List<SchoolFirstPagerBean> firstPagerBean) {
        list.clear();
        for (int i = 0; i < firstPagerBean.size(); i++) {
            list.add(i + "");
        }
        // The beans are stored after the state list is rebuilt, and then notifyDataSetChanged
        // makes the ListView query getCount and getView again.
        this.firstPagerBean=firstPagerBean;
        notifyDataSetChanged();
        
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.school_info_third_listadapter, null);
            mHolder.mSchoolName = (TextView) convertView.findViewById(R.id.school_infomajor_name);
            mHolder.mSchImg = (ImageView) convertView.findViewById(R.id.school_infomajor_tag_img);
            mHolder.mSchWeb = (WebView) convertView.findViewById(R.id.school_infomajor_myweb);
            mHolder.mRl = (RelativeLayout) convertView.findViewById(R.id.school_infomajor_rl);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.mSchWeb.getSettings().setJavaScriptEnabled(true);

        // The tag is rewritten on every bind, so a recycled header always carries the position of
        // the row it currently shows.
        mHolder.mRl.setTag(position);
        mHolder.mRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // "-1" marks an expanded row, the index string a collapsed one
                int index = (Integer) v.getTag();
                // Tapping row 2 while list[2] is "2" sets it to "-1", and tapping again sets it
                // back to "2".
                if (list.get(index).equals(index + "")) {
                    list.set(index, "-1");
                    System.out.println("index ==" + index + "   list ==" + list.get(index) + "  111");
                } else {
                    list.set(index, index + "");
                }

                // Rebinding the visible rows is what actually shows or hides the WebView.
                notifyDataSetChanged();

            }
        });

        mHolder.mSchoolName.setText(firstPagerBean.get(position).name);
        if((firstPagerBean.get(position).logo!=null && firstPagerBean.get(position).logo.length()!=0)){
            ImageLoader.getInstances().displayImage(firstPagerBean.get(position).logo, mHolder.mSchImg);
        }else{
            ImageLoader.getInstances().displayImage(logoIcon, mHolder.mSchImg);
        }
        // Both states are set explicitly because a recycled WebView keeps the visibility of the
        // row it showed before.
        if (list.get(position).equals(position + "")) {
            mHolder.mSchWeb.setVisibility(View.GONE);
        }

        if (list.get(position).equals("-1")) {
            mHolder.mSchWeb.setVisibility(View.VISIBLE);
        }
        // The body is loaded on every bind, even when hidden, so a row opens with content already
        // in place.
        mHolder.mSchWeb.loadDataWithBaseURL(null, firstPagerBean.get(position).body, "text/html", "UTF-8",
                null);
        return convertView;
    }

    class ViewHolder {
        WebView mSchWeb;
        RelativeLayout mRl;
        TextView mSchoolName;
        ImageView mSchImg;
    }

}
