/*
 * Shows a list of Prov items as rows of one text view each, showing the item's name, and reuses
 * recycled row views when they are given.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.Prov;

import java.util.ArrayList;

public class ProAdapter extends BaseAdapter {
	private ArrayList<Prov> pl;
	private Context mContext;
	private LayoutInflater mInflater;
	public ProAdapter(ArrayList<Prov> p,Context c) {
		this.pl=p;
		this.mContext=c;
		// The inflater is created right away, so this adapter needs a non-null context.
		this.mInflater=LayoutInflater.from(mContext);
	}
	@Override
	public int getCount() {
		return pl.size();
	}

	@Override
	public Object getItem(int position) {
		return pl.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row only when none is recycled.
		if (convertView==null) convertView=mInflater.inflate(R.layout.textview, parent, false);
		// No holder is kept, so the text view is looked up again on every call.
		TextView tv=(TextView)convertView.findViewById(R.id.tv_tx);
		tv.setText(pl.get(position).getName());
		return convertView;
	}

}
