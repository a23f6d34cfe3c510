/*
 * Lists contacts that can be added, each row showing a login name and an avatar loaded through
 * ImageLoader. Tapping a row's add button starts a background thread that sends an "add" request
 * to friend.php and waits for the JSON reply. Dialog and toast updates, the local database insert
 * and the list change are all posted through the shared Handler so they run on its thread. The
 * progress dialog is the static one held by AddFriendActivity, so that activity must have created
 * it before any button is pressed.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.LXR;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.school.AddFriendActivity;
import com.elrinex.sqlite.DBManage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFAdapter extends BaseAdapter {
	/**
	 * Shared with the caller; successful adds remove entries from this list in place.
	 */
	private ArrayList<LXR> al;
	private Context mContext;
	private Handler mHandler;
	private DBManage db;
	public AddFAdapter(ArrayList<LXR> al,Context con,Handler h,DBManage db) {
		this.al=al;
		this.mContext=con;
		this.mHandler=h;
		this.db=db;
	}

	@Override
	public int getCount() {
		return al.size();
	}

	@Override
	public Object getItem(int index) {
		return al.get(index);

	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View vg, ViewGroup parent) {
		// Rows are recycled, so the holder caches the child views and avoids a findViewById on
		// every bind.
		ViewHolder holder = null;
		if (vg == null) {
			holder = new ViewHolder();
			vg =LayoutInflater.from(mContext).inflate(R.layout.addfrends_item, null);
			holder.tvTitle = (TextView) vg.findViewById(R.id.title);
			holder.head = (ImageView) vg.findViewById(R.id.iv_head);
			holder.btn_add = (ImageView) vg.findViewById(R.id.btn_add);
			vg.setTag(holder);
		} else {
			holder = (ViewHolder) vg.getTag();
		}
		holder.tvTitle.setText(al.get(position).getLogin());
		ImageLoader.getInstances().displayImage(al.get(position).getPic(), holder.head);
		// The listener captures the position at bind time; notifyDataSetChanged rebinds visible
		// rows, so they pick up the shifted indices after a removal.
		holder.btn_add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				new Thread(){
					public void run() {
						mHandler.post(new Runnable(){			
							@Override
							public void run() {
								AddFriendActivity.Loaddialog.show();
							}});
						// Keeps characters 8 to 23 of the UUID, a 16-character device id that is
						// reused for the sign below.
						String Device = Utils.getUUID(mContext).substring(8, 24);
						String url = Utils.getString(mContext,"baseurl","")+"friend.php";
						url += "?device=" + Device;
						url +="&act=add";
					    url += "&flist=" + al.get(position).getUid();
						url += "&school=" + Const.schoolid;
				        url += "&user=" + Utils.getString(mContext,"userid","");
				        url += "&token=" + Utils.getString(mContext,"token","");
				        // The sign is characters 8 to 23 of the MD5 of a fixed prefix plus the
				        // same device id.
				        url +="&sign="+MD5Calculator.calculateMD5("zhaoshengapp"+Device).substring(8, 24);
				        JSONObject json = Utils.getJson(url);
				        try {
							// A null reply, which getJson can return, falls into the failure
							// branch, the same as any status other than "1".
							if(json != null && json.getString("status").equals("1"))
							{
								mHandler.post(new Runnable(){			
									@Override
									public void run() {
										Toast.makeText(mContext, "添加成功",Toast.LENGTH_SHORT).show();
									    // The contact is stored before it is removed, because
									    // removal shifts every later index and position would then
									    // point at the next entry.
									    db.insertLxrItem(al.get(position));
										al.remove(position);
									    notifyDataSetChanged();
										AddFriendActivity.Loaddialog.dismiss();
									}});
							} else {
								mHandler.post(new Runnable(){			
									@Override
									public void run() {
										Toast.makeText(mContext, "添加失败",Toast.LENGTH_SHORT).show();
										AddFriendActivity.Loaddialog.dismiss();
									}});
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.post(new Runnable(){			
								@Override
								public void run() {
									Toast.makeText(mContext, "添加失败",Toast.LENGTH_SHORT).show();
									AddFriendActivity.Loaddialog.dismiss();
								}});
						}
					}
				}.start();
			}});
		return vg;
	}
	static final class ViewHolder {
		TextView tvTitle;
		ImageView  head;
		ImageView btn_add;
	}
	
}
