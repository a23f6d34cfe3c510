/*
 * Fills protj_item2 rows with per-record teacher, user and dialogue counts, plus one special row
 * for all users. Each row has two tap targets. The front layout opens StuListActivity,
 * TeachListActivity or CityTJActivity2, and the send control opens PCSendMSGActivity. The choice
 * of list and the sotype value depend on the static MyFragment2.flag, which is read when the tap
 * happens, not when the row is bound. getView stores the row position in the front layout's tag so
 * the click handler can find the record again.
 */
package com.elrinex.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.ProvTJ;
import com.elrinex.fragment.MyFragment2;
import com.elrinex.school.CityTJActivity2;
import com.elrinex.school.MainActivity2;
import com.elrinex.school.PCSendMSGActivity;
import com.elrinex.school.StuListActivity;
import com.elrinex.school.TeachListActivity;

import java.util.ArrayList;

public class ProvTJAdapter2 extends BaseAdapter {
	private ArrayList<ProvTJ> ptlist;
	/**
	 * Typed as MainActivity2 and used both as the inflater context and to start every activity
	 * from the rows.
	 */
	private MainActivity2 mContext;
	private ViewHolder viewHolder = null;
	private int flag;

	public ProvTJAdapter2(ArrayList<ProvTJ> ptlist, MainActivity2 c, int flag) {
		this.ptlist = ptlist;
		mContext = c;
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
			// A new row gets a holder with all eleven child views looked up once; recycled rows
			// take the holder back from their tag.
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
			viewHolder.linearLayout = (LinearLayout) view
					.findViewById(R.id.pritj_item_linearlayout);
			viewHolder.mAllTv = (TextView) view
					.findViewById(R.id.pritj_item_textView1);
			viewHolder.button_send = (TextView) view
					.findViewById(R.id.pritj_item_action_4);
			viewHolder.biaosh1 = (TextView) view
					.findViewById(R.id.pritj_biaoshi_tv1);
			viewHolder.biaosh2 = (TextView) view
					.findViewById(R.id.pritj_biaoshi_tv2);
			viewHolder.biaosh3 = (TextView) view
					.findViewById(R.id.pritj_biaoshi_tv3);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		final ProvTJ p = ptlist.get(position);
		// an entry without name and id stands for "all users"
		if (ptlist.get(position).getName() == null
				&& ptlist.get(position).getId() == null) {
			// Both branches set the visibility, texts and listeners of every field they use, so a
			// recycled row that showed the other kind of record is fully overwritten.
			viewHolder.linearLayout.setVisibility(View.VISIBLE);
			viewHolder.mAllTv.setVisibility(View.GONE);
			viewHolder.pro_tv_name.setText("全部用户");
			viewHolder.teach_tv_tnum.setText("点击查看所有用户");
			viewHolder.stud_tv_snum.setText("左滑发送全部通知");
			viewHolder.cons_tv_talknum.setText("针对全局管理使用");
			// The three label fields get spaces instead of being hidden, so they keep their place
			// in the row while showing no label.
			viewHolder.biaosh1.setText("        ");
			viewHolder.biaosh2.setText("        ");
			viewHolder.biaosh3.setText("        ");
			viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent;
					// With flag 0 StuListActivity opens, with any other value TeachListActivity;
					// both get an empty cid and keyword.
					if (MyFragment2.flag == 0) {
						intent = new Intent(mContext, StuListActivity.class);
					} else {
						intent = new Intent(mContext, TeachListActivity.class);
					}
					intent.putExtra("cid", "");
					intent.putExtra("keyword", "");
					mContext.startActivity(intent);
				}
			});
			viewHolder.button_send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(mContext, PCSendMSGActivity.class);
					// The all-users row sends isuser "4" and a fixed yourid of "1", whereas
					// ordinary rows send "2" and the record id.
					i.putExtra("isuser", "4");
					i.putExtra("yourid", "1");
					mContext.startActivity(i);
				}
			});
		} else {
			viewHolder.linearLayout.setVisibility(View.VISIBLE);
			viewHolder.mAllTv.setVisibility(View.GONE);
			viewHolder.pro_tv_name.setText(p.getName());
			viewHolder.teach_tv_tnum.setText(p.getAdmin() + "人");
			viewHolder.stud_tv_snum.setText(p.getUser() + "人");
			viewHolder.cons_tv_talknum.setText(p.getTalk() + "次");
			viewHolder.biaosh1.setText("老师");
			viewHolder.biaosh2.setText("用户");
			viewHolder.biaosh3.setText("对话");

			viewHolder.mLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The index comes from the tag set on mLayout at the end of getView, so it is
					// the position this row was last bound to.
					int index = (Integer) arg0.getTag();
					Intent i = new Intent(mContext, CityTJActivity2.class);
					i.putExtra("pid", ptlist.get(index).getId());
					// sotype is the current MyFragment2.flag as a string, for example 0 becomes
					// "0".
					i.putExtra("sotype", MyFragment2.flag + "");
					mContext.startActivity(i);
				}
			});

			viewHolder.button_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(mContext, PCSendMSGActivity.class);
					i.putExtra("isuser", "2");
					i.putExtra("yourid", p.getId());
					mContext.startActivity(i);
				}
			});
		}

		// Runs for both branches after the listeners are set; the ordinary row's click handler
		// casts this tag back to an Integer.
		viewHolder.mLayout.setTag(position);
		return view;
	}

	class ViewHolder {
		TextView pro_tv_name;
		TextView teach_tv_tnum;
		TextView stud_tv_snum;
		TextView cons_tv_talknum;
		RelativeLayout mLayout;
		LinearLayout linearLayout;
		TextView mAllTv;
		TextView button_send;
		TextView biaosh1;
		TextView biaosh2;
		TextView biaosh3;
	}

}
