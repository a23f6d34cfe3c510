/*
 * Renders each TaeaTJmsg statistics record as a single text line in a list. The line concatenates
 * the name with labelled user, follower and message counts.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.TaeaTJmsg;

import java.util.ArrayList;

public class TeaTJAda extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<TaeaTJmsg> ptlist;
	private Context mContext;
    private ViewHolder viewHolder=null;

	public TeaTJAda(ArrayList<TaeaTJmsg> ptlist,Context c) {
		this.ptlist=ptlist;
		mContext=c;
		mInflater = LayoutInflater.from(c);
	}

	public int getCount() {
		// The list must be non-null, since size is called without a check.
		return ptlist.size();
	}

	public Object getItem(int position) {
		return ptlist.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		
      if (view == null) {
			viewHolder = new ViewHolder();
			view=LayoutInflater.from(mContext).inflate(R.layout.teatj_item,null);
			viewHolder.tv= (TextView) view
					.findViewById(R.id.title);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		TaeaTJmsg p=ptlist.get(position);
		// Every part ends with two spaces, so name "A" with counts 3, 5 and 8 gives "A  用户数:3
		// 被关注数:5  发言数:8  ", trailing spaces included.
		String ss=p.getName()+"  ";
		
		ss+="用户数:"+p.getUser()+"  ";
		
		ss+="被关注数:"+p.getFans()+"  ";
		ss+="发言数:"+p.getUtalk()+"  ";
		viewHolder.tv.setText(ss);
		return view;
	}

	class ViewHolder {
		TextView tv;
	}
}
