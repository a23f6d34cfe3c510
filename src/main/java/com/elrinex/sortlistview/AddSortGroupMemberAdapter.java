package com.elrinex.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.bean.LXR;
import com.elrinex.imageloader.ImageLoader;

import java.util.List;

/**
 * 添加群成员时的联系人列表: 和通讯录一样按首字母分组, 每行有一个勾选框,
 * 点整行(或勾选框)切换该联系人 LXR 的 ischeck。
 */
public class AddSortGroupMemberAdapter extends BaseAdapter {

	private List<GroupMemberBean> list = null;
	private Context mContext;

	public AddSortGroupMemberAdapter(Context mContext, List<GroupMemberBean> list) {
		this.mContext = mContext;
		this.list = list;
	}

	public int getCount() {
		return this.list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup arg2) {
		final ViewHolder viewHolder;
		final GroupMemberBean mContent = list.get(position);
		final LXR lxr = mContent.getLxr();
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.activity_add_member_item, null);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.ivHead = (ImageView) view.findViewById(R.id.iv_head);
			viewHolder.cbCheck = (CheckBox) view.findViewById(R.id.check);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 每组的第一行显示首字母
		int section = getSectionForPosition(position);
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		viewHolder.tvTitle.setText(mContent.getName());

		viewHolder.ivHead.setImageResource(R.drawable.yonghu);
		ImageLoader.getInstances().displayImage(lxr.getPic(), viewHolder.ivHead);

		// 先去掉监听再设置状态, 复用的行不会改到上一个联系人
		viewHolder.cbCheck.setOnCheckedChangeListener(null);
		viewHolder.cbCheck.setChecked(lxr.isIscheck());
		viewHolder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				lxr.setIscheck(isChecked);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewHolder.cbCheck.toggle();
			}
		});

		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		ImageView ivHead;
		CheckBox cbCheck;
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char ascii值
	 */
	private int getSectionForPosition(int position) {
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置, 没有则返回-1
	 */
	private int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
}
