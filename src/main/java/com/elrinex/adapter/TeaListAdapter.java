/*
 * Binds a list of TeaListItem records to rows showing a head image, name, login name and three
 * further text fields. The head image falls back to a bundled drawable when the picture URL is
 * empty and otherwise loads through the shared ImageLoader instance. Views are cached in a
 * ViewHolder kept as the row's tag.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.TeaListItem;
import com.elrinex.imageloader.ImageLoader;

import java.util.ArrayList;

public class TeaListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<TeaListItem> tl;
	private Context mContext;
    /**
     * Reassigned on every getView call, so it only refers to the row currently being bound.
     */
    private ViewHolder viewHolder=null;

	public TeaListAdapter(ArrayList<TeaListItem> tl,Context c) {
		this.tl=tl;
		mContext=c;
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		// The list must be non-null, since size is called without a check.
		return tl.size();
	}

	public Object getItem(int position) {
		// Returns the position itself rather than the TeaListItem, so callers get an Integer.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		
      if (view == null) {
			viewHolder = new ViewHolder();
			view=LayoutInflater.from(mContext).inflate(R.layout.tealist_item,null);
			
			viewHolder.tv_name = (TextView) view
					.findViewById(R.id.name);
			viewHolder.tv_login = (TextView) view
					.findViewById(R.id.login);
			viewHolder.tv_fans = (TextView) view
					.findViewById(R.id.fans);
			viewHolder.tv_talk = (TextView) view
					.findViewById(R.id.talk);
			viewHolder.tv_qtalk = (TextView) view
					.findViewById(R.id.utalk);
			viewHolder.head = (ImageView)view
					.findViewById(R.id.iv_head);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
      
		// getPic must not return null, since equals is called on it; an empty string selects the
		// default drawable.
		if(tl.get(position).getPic().equals(""))
		{
			viewHolder.head.setImageResource(R.drawable.yonghu);
		}
		else
		{
			ImageLoader.getInstances().displayImage(tl.get(position).getPic(), viewHolder.head);
			
		}
		TeaListItem p=tl.get(position);
		viewHolder.tv_name.setText(p.getName());
		viewHolder.tv_login.setText(p.getLogin());
		viewHolder.tv_fans.setText(p.getFans());
		viewHolder.tv_talk.setText(p.getTalk());
		// The fifth field is filled from getGtail.
		viewHolder.tv_qtalk.setText(p.getGtail());
		
		return view;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_login;
		TextView tv_fans;
		TextView tv_talk;
		TextView tv_qtalk;
		ImageView head;
	}
}
