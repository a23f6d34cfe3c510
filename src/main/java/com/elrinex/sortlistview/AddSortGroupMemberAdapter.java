/*
 * Uses the parent's grouped contact rows with a row layout that adds a checkbox. Each getView
 * binds that checkbox to the LXR check flag of the contact in that row.
 */
package com.elrinex.sortlistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.king.school.R;
import com.elrinex.bean.LXR;

import java.util.List;

/**
 * 添加群成员时的联系人列表: 和通讯录一样按首字母分组, 每行有一个勾选框,
 * 点整行(或勾选框)切换该联系人 LXR 的 ischeck。
 */
public class AddSortGroupMemberAdapter extends SortGroupMemberAdapter {

	public AddSortGroupMemberAdapter(Context mContext, List<GroupMemberBean> list) {
		super(mContext, list, R.layout.activity_add_member_item);
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		// The parent inflates or reuses the row and fills the header letter, name and picture.
		// Only the checkbox wiring is added here.
		view = super.getView(position, view, arg2);
		final LXR lxr = ((GroupMemberBean) getItem(position)).getLxr();
		final CheckBox cbCheck = (CheckBox) view.findViewById(R.id.check);

		// 先去掉监听再设置状态, 复用的行不会改到上一个联系人
		cbCheck.setOnCheckedChangeListener(null);
		cbCheck.setChecked(lxr.isIscheck());
		cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				lxr.setIscheck(isChecked);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle fires the listener set above, so a tap anywhere on the row updates the
				// LXR the same way a tap on the box does.
				cbCheck.toggle();
			}
		});

		return view;
	}
}
