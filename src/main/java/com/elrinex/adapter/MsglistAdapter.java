/*
 * Fills a conversation list: each row shows a message body, or a fixed label when the type is "0"
 * or "1", together with the sender name, the time, an avatar and an unread marker. The avatar is
 * loaded through the ImageLoader singleton, with yonghu as the fallback when there is no pic. Rows
 * reuse their views through a ViewHolder kept as the view's tag.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.myview.CircularImage;

import java.util.ArrayList;

public class MsglistAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<MsgListItem> ml;
	/**
	 * Reassigned on every getView call; it carries only the current row's holder through that
	 * call.
	 */
	private ViewHolder viewHolder = null;

	public MsglistAdapter(Context con, ArrayList<MsgListItem> mll) {
		this.mContext = con;
		ml = mll;
		// 会话列表要显示的是两个人的信息，还有和谁的
		// 某个人的头像和姓名
		if (this.mContext != null) {
			mInflater = LayoutInflater.from(mContext);
		}
	}

	@Override
	public int getCount() {
		return ml.size();
	}

	@Override
	public Object getItem(int position) {
		return ml.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder(); // 减少了findViewById的次数,优化listView的加载

			convertView = mInflater.inflate(R.layout.msglistitem, parent, false);
			viewHolder.iv = (CircularImage) convertView.findViewById(R.id.iv_head);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_cont = (TextView) convertView.findViewById(R.id.tv_tx);
			viewHolder.tv_read = (TextView) convertView.findViewById(R.id.iv_read);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(viewHolder); // 这句话不要忘记

		} else {
			viewHolder = (ViewHolder) convertView.getTag(); // 优化listView的加载
		}
		// 给ViewHolder内各个组件设置数据
		viewHolder.tv_cont.setText(ml.get(position).getMbody());
		
		// The label overrides the body set just above: type "0" shows 图片, type "1" shows 语音, and
		// any other type keeps the body text.
		if(ml.get(position).getType().equals("0")){
			viewHolder.tv_cont.setText("图片");
		}
		if(ml.get(position).getType().equals("1")){
			viewHolder.tv_cont.setText("语音");
		}
		
		viewHolder.tv_name.setText(ml.get(position).getLogin());
		viewHolder.tv_time.setText(ml.get(position).getTime());
		
		
		// Null and empty pic both fall to the default avatar; the else branch also clears any
		// avatar a recycled row was showing.
		if(ml.get(position).getPic()!=null&& !ml.get(position).getPic().equals("")){
			ImageLoader.getInstances().displayImage(ml.get(position).getPic(), viewHolder.iv);
		}
		else{
			viewHolder.iv.setImageResource(R.drawable.yonghu);
		}
		
		Log.d("msgada", "aa"+ml.get(position).getIsread()+"");
		
		
		
		
		// The unread marker shows only when isread is set and is not "1"; a null value counts as
		// read.
		if(ml.get(position).getIsread()==null|| ml.get(position).getIsread().equals("1"))
		{
			viewHolder.tv_read.setVisibility(View.GONE);
		}
		else{
			viewHolder.tv_read.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		CircularImage iv;
		TextView tv_name;
		TextView tv_cont;
		TextView tv_read;
		TextView tv_time;
		
	}

}
