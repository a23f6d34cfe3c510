/*
 * Shows authentication codes with their usage count, expiry and the role they authenticate, one
 * row per RenZhengBean. Each code sits in an EditText that cannot be typed into; tapping it copies
 * its text to the clipboard and shows a toast. getCount treats a null list as empty.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.RenZhengBean;
import com.elrinex.school.RenZhengListActivity;

import java.util.List;

public class RenZhengListAdapter extends BaseAdapter {

	private RenZhengListActivity context;
	private List<RenZhengBean> renZhengBeans;
	
	public RenZhengListAdapter(RenZhengListActivity context, List<RenZhengBean> renZhengBeans) {
		super();
		this.context = context;
		this.renZhengBeans = renZhengBeans;
	}

	@Override
	public int getCount() {
		return renZhengBeans == null ? 0 : renZhengBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder mViewHolder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.adapter_renzheng_list, null);
		
			mViewHolder = new ViewHolder();
		
			mViewHolder.mEtCode = (EditText) convertView.findViewById(R.id.renzheng_code);
			mViewHolder.mCount = (TextView)convertView.findViewById(R.id.RZCount);
			mViewHolder.mTime = (TextView)convertView.findViewById(R.id.RZTime);
			mViewHolder.mToWho = (TextView)convertView.findViewById(R.id.RZtowho);
			
			convertView.setTag(mViewHolder);
			
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		RenZhengBean bean = renZhengBeans.get(position);
		mViewHolder.mEtCode.setText(bean.content);
		// TYPE_NULL stops the soft keyboard from editing the code, while the field still receives
		// the clicks used for copying.
		mViewHolder.mEtCode.setInputType(InputType.TYPE_NULL);
		
		mViewHolder.mEtCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText et = (EditText) v;
				
				String content = et.getText().toString();
				// An empty field copies nothing and shows no toast.
				if (content != null && content.length() > 0) {
					//复制到剪切板
					ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
					clip.setText(content);
					
					Toast.makeText(context, "已经将内容复制到剪切板上了", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Shows the used count against the allowed total, for example totalcount 3 and allowcoubt
		// 10 give 已使用3/总次数10.
		mViewHolder.mCount.setText("已使用"+bean.totalcount+"/"+"总次数"+bean.allowcoubt);
		
		// Only the part before the first space is shown. The print below reads strs[1], so endtime
		// must contain a space.
		String[] strs = bean.endtime.split(" ");
		System.out.println("str[0] = "+strs[0]+"  strs[1] = "+strs[1]);
		mViewHolder.mTime.setText("到期时间："+strs[0]);
		
		String level = bean.validatelevel;
			// Levels "1", "2" and "3" each pick a label; any other value sets no text on mToWho.
			if (level.equals("1")) {
				//用户
				mViewHolder.mToWho.setText("用于认证：普通用户");
			}else if (level.equals("2")) {
				//中学教师
				mViewHolder.mToWho.setText("用于认证：中学教师");
			}else if (level.equals("3")) {
				//中学管理员
				mViewHolder.mToWho.setText("用于认证：中学管理员");
			}
		return convertView;
	}

	class ViewHolder{
		
		EditText mEtCode;//认证码
		TextView mCount;//次数
		TextView mTime;//到期时间
		TextView mToWho;//用于认证
		
	}
}
