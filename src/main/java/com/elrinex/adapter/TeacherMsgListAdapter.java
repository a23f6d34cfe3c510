/*
 * Fills a list with eleven fixed rows, each inflated from the student message-row layout and given
 * one of two fixed content texts; no data source is read.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.king.school.R;

public class TeacherMsgListAdapter extends BaseAdapter {
	private Context mContext;
	public TeacherMsgListAdapter(Context mContext){
		this.mContext=mContext;
		System.out.println("kkkkkk");
		
	}

	@Override
	public int getCount() {
		// The count is a constant, so getView is asked for positions 0 through 10.
		return 11;
	}

	@Override
	public Object getItem(int arg0) {
		return null;

	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder=null;
		// A new row is inflated and its text views are cached in a ViewHolder tag; a recycled row
		// reuses that tag instead of calling findViewById again.
		if(convertView==null){
			convertView=View.inflate(mContext, R.layout.adapter_student_msglist, null);
			mHolder=new ViewHolder();
			mHolder.mTimeTV=(TextView) convertView.findViewById(R.id.msglist_time);
			mHolder.mContentTV=(TextView) convertView.findViewById(R.id.msglist_content);
			convertView.setTag(mHolder);
		}else{
			mHolder=(ViewHolder) convertView.getTag();
		}
		System.out.println("kkkkkk");
		if(position==2){
			mHolder.mContentTV.setText("00000000099999999999999");
		}else{
			mHolder.mContentTV.setText("的合开始发货疯狂的伤口缝合开始发货疯狂的事福克开始发缝合开始发货疯狂的事福克的伤口开始发货疯的伤口开始发货疯狂的事福克的伤口缝合开始发货疯狂的事福克斯");
		}
		return convertView;
	}
	class ViewHolder{
		TextView mTimeTV;
		TextView mContentTV;
	}

}
