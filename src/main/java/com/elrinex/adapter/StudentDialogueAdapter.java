/*
 * Binds conversation list rows from a list of MsgListItem. Each row shows the contact's avatar,
 * name, last message and time, plus a red prompt dot when that conversation has unseen messages.
 * Unseen state is judged by comparing the item's newnum with a value stored under a key built from
 * the signed-in user id and the contact id. Tapping a row opens ConversationActivity for that
 * contact, then copies the stored value into the item so the dot goes away.
 */
package com.elrinex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.school.R;
import com.elrinex.myview.CircularImage;
import com.elrinex.school.ConversationActivity;
import com.elrinex.util.Utils;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 会话列表适配器
 */

public class StudentDialogueAdapter extends BaseAdapter{

	private List<MsgListItem> msgListItems;
	
	private Activity mContext;
	private FinalBitmap fb;
	/**
	 * Id of the signed-in user, read once at construction with an empty default; it prefixes every
	 * unread-state key, so a later change of user is not seen by this adapter instance.
	 */
	private String userid;
	
	
	class ViewHolder{
		CircularImage mHeaderIcon;		//头像
		TextView mName,mChatContent,mTime;
		ImageView ivPrompt;
	}

	public StudentDialogueAdapter(List<MsgListItem> msgListItems, Activity mContext) {
		super();
		this.msgListItems = msgListItems;
		this.mContext = mContext;
		fb = FinalBitmap.create(mContext);
		userid=Utils.getString(mContext, "userid", "");
	}


	@Override
	public int getCount() {
		// A null list counts as empty, but getItem and getView index the list directly and are
		// only reached when it is non-null.
		return msgListItems == null ? 0 : msgListItems.size();
	}


	@Override
	public Object getItem(int position) {
		return msgListItems.get(position);
	}


	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView( int position,View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		
		if (convertView==null){
			mHolder=new ViewHolder();
			
			convertView = View.inflate(mContext, R.layout.adapter_student_consultation2, null);
			mHolder.mHeaderIcon = (CircularImage) convertView.findViewById(R.id.consultation_header_icon);
			mHolder.mName = (TextView) convertView.findViewById(R.id.consutation_name);
			mHolder.mChatContent = (TextView) convertView.findViewById(R.id.consutation_chat);
			mHolder.mTime = (TextView) convertView.findViewById(R.id.consutation_time);
			mHolder.ivPrompt= (ImageView) convertView.findViewById(R.id.show_red_prompt);
			
			convertView.setTag(mHolder);
		}else{
			mHolder=(ViewHolder) convertView.getTag();
		}
		
		
		MsgListItem msgListItem=msgListItems.get(position);
		// The key is built left to right as strings, so the trailing 1 is appended as text rather
		// than added: userid "7" and id "42" give the key "7+421". A missing key yields the empty
		// string.
		String msgNativeLastID=Utils.getString(mContext,userid+"+"+msgListItem.getId()+1, "");
		// The dot shows when the stored value differs from newnum, except for id "0", which never
		// shows it; stored "5" with newnum "6" shows it, equal values hide it.
		if (!msgNativeLastID.equals(msgListItem.getNewnum())&&!msgListItem.getId().equals("0")) {
			
			// Both branches set visibility because a recycled row would otherwise keep the dot
			// state of the row it last showed.
			mHolder.ivPrompt.setVisibility(View.VISIBLE);

		}else {
			mHolder.ivPrompt.setVisibility(View.GONE);
		}
		System.out.println("msgListItem.getId() == "+msgListItem.getId());
		System.out.println("msgListItem == "+msgNativeLastID+"   chatBeans.get(j).getNewnum() == "+msgListItems.get(position).getNewnum());
		
		fb.display(mHolder.mHeaderIcon, msgListItem.getPic());
		mHolder.mName.setText(msgListItem.getLogin());
		mHolder.mChatContent.setText(msgListItem.getMbody());
		mHolder.mTime.setText(msgListItem.getTime());
		
		// The position rides on the prompt view's tag so the click handler can find its row; the
		// listener and tag are reset on every bind, so they always match the row this view
		// currently shows.
		mHolder.ivPrompt.setTag(position);
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ImageView iv = (ImageView) v.findViewById(R.id.show_red_prompt);
				// Reads the position back from the tapped row's tag, which tracks the latest bind
				// of this reused view.
				int j=(int) iv.getTag();
				
				Intent i=new Intent(mContext,ConversationActivity.class);
				i.putExtra("isuser", "1");
				i.putExtra("yourid", msgListItems.get(j).getId());
				i.putExtra("name", msgListItems.get(j).getLogin());
				i.putExtra("pic", msgListItems.get(j).getPic());
				i.putExtra("group_number", "");
				mContext.startActivity(i);
				
				// Copies the stored value into newnum so the next bind finds them equal and keeps
				// the dot hidden; the key is built exactly as in getView, and the value is read as
				// stored at this moment, right after startActivity.
				msgListItems.get(j).setNewnum(Utils.getString(mContext,userid+"+"+msgListItems.get(j).getId()+1, ""));
				// Hides the dot at once without waiting for the list to rebind.
				iv.setVisibility(View.GONE);
			}
		});
		
		return convertView;
	}
	
	
	
}
