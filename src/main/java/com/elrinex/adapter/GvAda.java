/*
 * Fills a grid with group members, each cell showing a nickname label and, when the picture URL is
 * not empty, an avatar loaded through the ImageLoader singleton. Cells reuse their child views
 * through a ViewHolder kept in the view tag.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.GroupUser;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.myview.CircularImage;

import java.util.ArrayList;

public class GvAda extends BaseAdapter {

	private Handler mHandler;
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<GroupUser> ag;
	private ViewHolder viewHolder =null;
	
	public GvAda(ArrayList<GroupUser> ag,Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		this.ag = ag;
	}
	@Override
	public int getCount() {
		// Expects a non-null list; getItem and getItemId return the member and its position.
		return ag.size();
	}
	@Override
	public Object getItem(int position) {
		return ag.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		if(view == null){
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.grid_item, null);
			viewHolder.tv = (TextView)view.findViewById(R.id.item_textView);
			viewHolder.head = (CircularImage)view.findViewById(R.id.item_imageView);
			view.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) view.getTag();
		}
		GroupUser g = ag.get(position);
		viewHolder.tv.setText("昵称："+ag.get(position).getLogin());
		// getPic must not return null, since equals is called on it; an empty string skips the
		// image load.
		if(!g.getPic().equals("")){
			ImageLoader.getInstances().displayImage(g.getPic(), viewHolder.head);
		}
		return view;
	}
	 class ViewHolder {  
	        TextView tv;  
	        CircularImage head;  
	    }  
}
