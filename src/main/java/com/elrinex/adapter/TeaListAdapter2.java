/*
 * Binds TeaListItem records to rows with a circular head image, a role label and three labelled
 * text lines. The role label comes from fixed role codes, and the head image falls back to a
 * bundled drawable for an empty URL. The name line combines the name with the uid.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.TeaListItem;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.myview.CircularImage;

import java.util.ArrayList;

public class TeaListAdapter2 extends BaseAdapter {
	private ArrayList<TeaListItem> tl;
	private Context mContext;
    private ViewHolder viewHolder=null;

	public TeaListAdapter2(ArrayList<TeaListItem> tl,Context c) {
		this.tl=tl;
		mContext=c;
	}

	public int getCount() {
		return tl.size();
	}

	public Object getItem(int position) {
		// Unlike TeaListAdapter, returns the TeaListItem itself.
		return tl.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		
      if (view == null) {
			viewHolder = new ViewHolder();
			view=LayoutInflater.from(mContext).inflate(R.layout.tealist_item2,null);
			
			viewHolder.tv_name = (TextView) view
					.findViewById(R.id.teacher_number_tv1);
			viewHolder.tv_login = (TextView) view
					.findViewById(R.id.teacher_nick_tv1);
			viewHolder.tv_sign = (TextView) view
					.findViewById(R.id.teacher_sign_tv1);
			viewHolder.head = (CircularImage)view
					.findViewById(R.id.teacher_iv_head);
			viewHolder.BSTV = (TextView)view
					.findViewById(R.id.teacher_biaoshi_tv1);
			view.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder) view.getTag();
		}
      
      // Role codes map to labels: "110" teacher, "120" group leader, "130" manager. Any other
      // value, null included, leaves BSTV unchanged, so a recycled row keeps the label of the row
      // it last showed.
      String roleString = tl.get(position).getRole();
      
      if(roleString!=null&&roleString.equals("110")) 
      {
    	  viewHolder.BSTV.setText("老师"); 
    	
      }
      else if(roleString!=null&&roleString.equals("120"))
      {
    	  
    	  viewHolder.BSTV.setText("组长"); 
   
      }
      else if(roleString!=null&&roleString.equals("130"))
      {
    	  
    	  viewHolder.BSTV.setText("管理"); 
    	 
      }
		// An empty picture URL uses the default drawable; getPic must not return null, since
		// equals is called on it.
		if(tl.get(position).getPic().equals(""))
		{
			viewHolder.head.setImageResource(R.drawable.yonghu);
		}
		else
		{
			ImageLoader.getInstances().displayImage(tl.get(position).getPic(), viewHolder.head);
			
		}
		TeaListItem p=tl.get(position);
		// For name "A" and uid "9" the line reads 姓名：A  (9), with two spaces before the bracket.
		viewHolder.tv_name.setText("姓名："+p.getName()+"  ("+p.getUid()+")");
		viewHolder.tv_login.setText("昵称："+p.getLogin());
		// The signature line is filled from getFans.
		viewHolder.tv_sign.setText("签名："+p.getFans());
		
		return view;
	}

	class ViewHolder {
		TextView tv_name;
		TextView tv_login;
		TextView tv_sign;
		CircularImage head;
		TextView BSTV;
	}
}
