/*
 * Binds GroupMemberBean items to rows with a name and a head picture. A letter header shows above
 * the first row of each letter group. The list must already be sorted so that members sharing a
 * letter sit together, because a row shows the header only when its position equals the first
 * position found for its letter. Subclasses pass their own row layout, which must still hold
 * title, catalog and iv_head.
 */
package com.elrinex.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.imageloader.ImageLoader;

import java.util.List;

/**
 * 通讯录列表: 按首字母分组, 每组第一行上面显示字母。
 */
public class SortGroupMemberAdapter extends BaseAdapter {

	private List<GroupMemberBean> list = null;
	private Context mContext;
	private final int itemLayout;

	public SortGroupMemberAdapter(Context mContext, List<GroupMemberBean> list) {
		this(mContext, list, R.layout.activity_group_member_item);
	}

	/** itemLayout: a row with catalog, title and iv_head, as activity_group_member_item. */
	SortGroupMemberAdapter(Context mContext, List<GroupMemberBean> list, int itemLayout) {
		this.mContext = mContext;
		this.list = list;
		this.itemLayout = itemLayout;
	}

	/**
	 * 当ListView数据发生变化时, 调用此方法来更新ListView
	 */
	public void updateListView(List<GroupMemberBean> list) {
		this.list = list;
		// The given list replaces the old one by reference, and notifyDataSetChanged makes the
		// ListView bind its rows again.
		notifyDataSetChanged();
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
		ViewHolder viewHolder;
		final GroupMemberBean mContent = list.get(position);
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(itemLayout, null);
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.ivHead = (ImageView) view.findViewById(R.id.iv_head);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);

		// 如果当前位置等于该分类首字母的Char的位置, 则认为是第一次出现
		if (position == getPositionForSection(section)) {
			// Reached only for the first row of a letter. For example in [A, A, B], position 2 has
			// section 'B', whose first position is 2, so it shows the header. Position 1 maps to 0
			// and hides it.
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			viewHolder.tvLetter.setText(mContent.getSortLetters());
		} else {
			// GONE rather than INVISIBLE, so a reused row without a header takes no header space.
			viewHolder.tvLetter.setVisibility(View.GONE);
		}

		viewHolder.tvTitle.setText(mContent.getName());

		// A reused row starts from the default picture before displayImage is asked for this
		// contact's pic, so it does not keep the last contact's image.
		viewHolder.ivHead.setImageResource(R.drawable.yonghu);
		ImageLoader.getInstances().displayImage(mContent.getLxr().getPic(), viewHolder.ivHead);

		return view;
	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		ImageView ivHead;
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
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).getSortLetters();
			// Only the stored letter is upper-cased, so a lowercase sort letter still matches an
			// uppercase section. Each call scans from the top, and getView makes one call per row.
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}
}
