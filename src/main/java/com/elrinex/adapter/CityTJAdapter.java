/*
 * Binds per-region statistics from ProvTJ items into rows: a name, user and admin counts with the
 * "人" suffix, and a talk count with "次". Each row's send button opens ConversationActivity with
 * isuser "3" and the row's id and name. The pic extra is an empty string.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.ProvTJ;
import com.elrinex.school.ConversationActivity;

import java.util.ArrayList;

public class CityTJAdapter extends BaseAdapter {
	private ArrayList<ProvTJ> ptlist;
	private Context mContext;
	/**
	 * A single field reused by every getView call; it only ever holds the holder of the row
	 * currently being bound.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater mInflater;  
	public CityTJAdapter(ArrayList<ProvTJ> ptlist,Context c)
	{
		this.ptlist=ptlist;
		this.mContext=c;
		mInflater = LayoutInflater.from(mContext);  
	}
	@Override
	public int getCount() {
		return ptlist.size();
	}

	@Override
	public Object getItem(int position) {
		return ptlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// holder stored in their tag.
		if(view == null){
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.protj_item, null);
			viewHolder.tv_name = (TextView) view.findViewById(R.id.name);
			viewHolder.tv_snum = (TextView)view.findViewById(R.id.snum);
			viewHolder.tv_tnum = (TextView)view.findViewById(R.id.tnum);
			viewHolder.tv_talknum = (TextView)view.findViewById(R.id.talknum);
			viewHolder.btn_send =(ImageView)view.findViewById(R.id.btn_send);
			view.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}		
		// The listener captures the item itself rather than the index, so a click always opens the
		// row that was bound.
		final ProvTJ p = ptlist.get(position);
		viewHolder.tv_name.setText(p.getName());
		viewHolder.tv_snum.setText(p.getUser()+"人");
		viewHolder.tv_tnum.setText(p.getAdmin()+"人");
		viewHolder.tv_talknum.setText(p.getTalk()+"次");
		viewHolder.btn_send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(mContext,ConversationActivity.class);
                i.putExtra("isuser", "3");
                i.putExtra("yourid", p.getId());
                i.putExtra("name",p.getName());
				i.putExtra("pic","");
				mContext.startActivity(i);
			}});
		return view;		
	}

	class ViewHolder{
		TextView tv_name;
		TextView  tv_snum,tv_tnum,tv_talknum;
		ImageView btn_send;		
	}
}
