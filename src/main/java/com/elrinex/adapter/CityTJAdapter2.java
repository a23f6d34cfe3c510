/*
 * Shows the same per-region ProvTJ statistics as a second row layout, with two click targets per
 * row. The "send" text opens PCSendMSGActivity with isuser "3" and the row's id. The row's front
 * layout opens TeachListActivity when flag is 1, and StuListActivity otherwise. Both pass the row
 * id as cid and empty keyword, flag and gid extras. The front layout keeps the row index in its
 * tag, so the listener reads the index of the row it is bound to when the click happens.
 */
package com.elrinex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.ProvTJ;
import com.elrinex.school.PCSendMSGActivity;
import com.elrinex.school.StuListActivity;
import com.elrinex.school.TeachListActivity;

import java.util.ArrayList;

public class CityTJAdapter2 extends BaseAdapter {
	private ArrayList<ProvTJ> ptlist;
	private Activity mContext;
	private ViewHolder viewHolder = null;
	/**
	 * Fixed at construction: 1 routes row clicks to the teacher list, and any other value to the
	 * student list.
	 */
	private int flag;

	public CityTJAdapter2(ArrayList<ProvTJ> ptlist, Activity c, int flag) {
		this.ptlist = ptlist;
		this.mContext = c;
		this.flag = flag;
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

		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.protj_item2,
					null);
			viewHolder.pro_tv_name = (TextView) view
					.findViewById(R.id.pritj_item_name_textView1);
			viewHolder.teach_tv_tnum = (TextView) view
					.findViewById(R.id.pritj_number_tv1);
			viewHolder.stud_tv_snum = (TextView) view
					.findViewById(R.id.pritj_number_tv2);
			viewHolder.cons_tv_talknum = (TextView) view
					.findViewById(R.id.pritj_number_tv3);
			viewHolder.mLayout = (RelativeLayout) view
					.findViewById(R.id.my_address_item_front);
			viewHolder.button_send = (TextView) view
					.findViewById(R.id.pritj_item_action_4);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		final ProvTJ p = ptlist.get(position);
		viewHolder.pro_tv_name.setText(p.getName());
		// The admin count goes into the first number field and the user count into the second,
		// which is the reverse of the order the other stats adapter uses.
		viewHolder.teach_tv_tnum.setText(p.getAdmin() + "人");
		viewHolder.stud_tv_snum.setText(p.getUser() + "人");
		viewHolder.cons_tv_talknum.setText(p.getTalk() + "次");
		viewHolder.button_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(mContext, PCSendMSGActivity.class);
				i.putExtra("isuser", "3");
				i.putExtra("yourid", p.getId());
				mContext.startActivity(i);
			}
		});
		// Views are recycled, so the tag is reset on every bind; otherwise a reused row would open
		// the entry it first showed.
		viewHolder.mLayout.setTag(position);
		viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// This local shadows the method parameter and takes the index from the tag at
				// click time.
				int position = (Integer) v.getTag();
				if (flag == 1) {
					Intent i = new Intent(mContext, TeachListActivity.class);
					i.putExtra("cid", ptlist.get(position).getId());
					i.putExtra("keyword", "");
					i.putExtra("flag", "");
					i.putExtra("gid", "");
					mContext.startActivity(i);
				} else {
					Intent i = new Intent(mContext, StuListActivity.class);
					i.putExtra("cid", ptlist.get(position).getId());
					i.putExtra("keyword", "");
					i.putExtra("flag", "");
					i.putExtra("gid", "");
					mContext.startActivity(i);
				}
			}
		});
		return view;
	}

	class ViewHolder {
		TextView pro_tv_name;
		TextView stud_tv_snum, teach_tv_tnum, cons_tv_talknum;
		TextView button_send;
		RelativeLayout mLayout;
	}
}
