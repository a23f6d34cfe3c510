/*
 * Lists groups with avatar and name, and lets the user join a group whose member flag is "0" by
 * tapping its join control. The tap shows the progress dialog, then a background thread builds a
 * signed GET URL to mgroupuser.php and fetches it as JSON through Utils.getJson. Results are
 * posted through a Handler created in the constructor, so the dialog, toast and list updates run
 * on the thread that built the adapter. On status "1" the item's member flag becomes "1" and the
 * list is refreshed.
 */
package com.elrinex.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.Qunlistitem;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.myview.CircularImage;
import com.elrinex.util.Const;
import com.elrinex.util.MD5Calculator;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public class QunMsglistAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Qunlistitem> ml;
	private LayoutInflater mInflater;
	private ViewHolder viewHolder = null;
	/**
	 * Supplied by the caller and shown for every join request. It is dismissed in each of the
	 * three outcomes: success, another status, or an exception.
	 */
	private ProgressDialog dia;
	Handler mHandler;

	class ViewHolder {
		CircularImage iv;
		TextView tv_name, tv_cont, tv_time;
	}

	public QunMsglistAdapter(Context con, ArrayList<Qunlistitem> mll,
			ProgressDialog dia) {
		mContext = con;
		ml = mll;
		this.dia = dia;
		mInflater = LayoutInflater.from(mContext);
		mHandler = new Handler();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.qunmsglistitem, parent,
					false);
			viewHolder.iv = (CircularImage) convertView
					.findViewById(R.id.iv_head);
			viewHolder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tv_cont = (TextView) convertView.findViewById(R.id.tv_tx);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The content text is always emptied, so a recycled row never keeps text from an earlier
		// item.
		viewHolder.tv_cont.setText("");
		viewHolder.tv_name.setText(ml.get(position).getName());
		// An empty pic string shows the built-in yonghu drawable; getPic must not return null
		// here.
		if (ml.get(position).getPic().equals("")) {
			viewHolder.iv.setImageResource(R.drawable.yonghu);
		} else {
			ImageLoader.getInstances().displayImage(ml.get(position).getPic(),
					viewHolder.iv);
		}
		// Only member "0" shows the join control; any other value, including the "1" set after a
		// join, hides it.
		if (ml.get(position).getMember().equals("0")) {
			viewHolder.tv_time.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tv_time.setVisibility(View.GONE);
		}
		// join the group
		viewHolder.tv_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dia.show();
				new Thread() {
					public void run() {
						// The device value is the 16 characters of the UUID starting at index 8.
						String device = Utils.getUUID(mContext).substring(8, 8 + 16);
						String url = Utils.getString(mContext,
								"baseurl", "")
								+ "mgroupuser.php";
						url += "?device=" + device;
						url += "&school=" + Const.schoolid;
						url += "&act=" + "add";
						url += "&gid=" + ml.get(position).getId();
						url += "&ulist=" + Utils.getString(mContext,"userid", "");
						url += "&user=" + Utils.getString(mContext,"userid", "");
						url += "&token=" + Utils.getString(mContext,"token", "");
						// The signature is the MD5 of the fixed prefix joined with the device
						// value, cut to the same 16-character window at offset 8.
						String sign = MD5Calculator.calculateMD5("YOUR_SIGN_SALT"
								+ device);
						sign = sign.substring(8, 8 + 16);
						url += "&sign=" + sign;
						// Any failure while reading the result, including a null json or a missing
						// status key, lands in the catch and shows the same failure toast as a
						// non-"1" status.
						JSONObject json = Utils.getJson(url);
						try {
							if (json.getString("status").equals("1")) {
								mHandler.post(new Runnable() {
									public void run() {
										viewHolder.tv_time
												.setVisibility(View.GONE);
										// Setting member to "1" before notifyDataSetChanged makes
										// the rebind hide this group's join control through the
										// member check in getView.
										ml.get(position).setMember("1");
										dia.dismiss();
										notifyDataSetChanged();
										Toast.makeText(mContext, "加入成功",
												Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								mHandler.post(new Runnable() {
									public void run() {
										dia.dismiss();
										Toast.makeText(mContext, "加入失败",
												Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (Exception e) {
							mHandler.post(new Runnable() {
								public void run() {
									dia.dismiss();
									Toast.makeText(mContext, "加入失败",
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}.start();
			}
		});
		return convertView;
	}

}
