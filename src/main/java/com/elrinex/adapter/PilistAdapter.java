/*
 * Fills a list view with rows of ProtalListItem data. Each row comes from one layout that holds
 * three blocks: a titled two-line entry, a one-line entry, and a strip of up to four tiles.
 * getView shows only the block that fits the row's data. Child views are cached in a ViewHolder
 * kept as the row's tag, so each call first makes every block visible and then hides the ones the
 * row does not use. Tapping an entry shows a toast with its cid and starts InfoActivity with the
 * entry's cid, picture URL and title, plus the constructor's flag as "service".
 */
package com.elrinex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.Portal;
import com.elrinex.bean.ProtalListItem;
import com.elrinex.imageloader.ImageLoader;
import com.elrinex.school.InfoActivity;

import java.util.ArrayList;

public class PilistAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The constructor stores the caller's list reference, not a copy, so getCount and getView read
	 * whatever that list holds when they are called.
	 */
	private ArrayList<ProtalListItem> Pilist;
	/**
	 * Kept as a field but reassigned at the start of every getView call, so it only describes the
	 * row being bound in that call.
	 */
	private ViewHolder viewHolder = null;
	private Context mContext;
	/**
	 * Not used for layout; it is passed unchanged into every InfoActivity launch under the key
	 * "service".
	 */
	private String flag;
	
	/**
	 * The inflater is created only when a context is given. getView needs it whenever it is not
	 * handed a recycled view to reuse.
	 */
	public PilistAdapter(ArrayList<ProtalListItem> Pilsit,Context con,String flag) {
		this.Pilist=Pilsit;
		this.mContext=con;
		this.flag=flag;
		if (mContext!=null) {
			this.mInflater=LayoutInflater.from(mContext);
		}
	}
	public int getCount() {
		// Counts rows, not entries: one row can carry one to four Portal entries.
		return Pilist.size();
	}

	
	public Object getItem(int position) {
		return Pilist.get(position);
	}

	public long getItemId(int position) {
		// Uses the position itself as the id, so ids are stable only while the list order stays
		// the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated, and all of its child views are looked up once. A recycled
		// view brings its holder back through the tag instead.
		if (convertView==null) {
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.piitem, parent, false);
			//显示两行
			viewHolder.line1=convertView.findViewById(R.id.line1);
			viewHolder.line1_tv_title=(TextView)convertView.findViewById(R.id.rl1_tv_title);
			viewHolder.line1_tv_sub=(TextView)convertView.findViewById(R.id.rl1_tv_subtitle);
			viewHolder.line1_tv_time=(TextView)convertView.findViewById(R.id.line1_tv_time);
			viewHolder.line1_tv_view=(TextView)convertView.findViewById(R.id.line1_tv_view);
			viewHolder.lin1_pic=(ImageView)convertView.findViewById(R.id.rl1_pic);
			//显示1行
			viewHolder.line11=convertView.findViewById(R.id.line11);
			viewHolder.line11_tv_time=(TextView)convertView.findViewById(R.id.line11_tv_time);
			viewHolder.line11_tv_view=(TextView)convertView.findViewById(R.id.line11_tv_view);
			viewHolder.lin11_pic=(ImageView)convertView.findViewById(R.id.rl11_pic);
			//显示一行4个
			viewHolder.line2=convertView.findViewById(R.id.line2);
			viewHolder.line2_1=convertView.findViewById(R.id.rl2_1);
			viewHolder.line2_1_tv=(TextView)convertView.findViewById(R.id.rl2_1_tv);
			viewHolder.line2_1_pic=(ImageView)convertView.findViewById(R.id.rl2_1_pic);
			viewHolder.line2_2=convertView.findViewById(R.id.rl2_2);
			viewHolder.line2_2_tv=(TextView)convertView.findViewById(R.id.rl2_2_tv);
			viewHolder.line2_2_pic=(ImageView)convertView.findViewById(R.id.rl2_2_pic);
			viewHolder.line2_3=convertView.findViewById(R.id.rl2_3);
			viewHolder.line2_3_tv=(TextView)convertView.findViewById(R.id.rl2_3_tv);
			viewHolder.line2_3_pic=(ImageView)convertView.findViewById(R.id.rl2_3_pic);
			viewHolder.line2_4=convertView.findViewById(R.id.rl2_4);
			viewHolder.line2_4_tv=(TextView)convertView.findViewById(R.id.rl2_4_tv);
			viewHolder.line2_4_pic=(ImageView)convertView.findViewById(R.id.rl2_4_pic);
			// Storing the holder on the view lets later reuses of this view skip the findViewById
			// lookups.
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder)convertView.getTag();
		}
		//两行
		viewHolder.line1.setVisibility(View.VISIBLE);
		// A recycled view may still hold GONE states from the row it showed before. Everything is
		// made visible again here, and the branches below hide what this row does not need.
		// Removing this reset would leave blocks missing on reused rows.
		viewHolder.line1_tv_title.setVisibility(View.VISIBLE);
		viewHolder.line1_tv_sub.setVisibility(View.VISIBLE);
		viewHolder.line1_tv_time.setVisibility(View.VISIBLE);
		viewHolder.line1_tv_view.setVisibility(View.VISIBLE);
		viewHolder.lin1_pic.setVisibility(View.VISIBLE);
		//4个
		viewHolder.line2.setVisibility(View.VISIBLE);
		viewHolder.line2_1.setVisibility(View.VISIBLE);
		viewHolder.line2_1_tv.setVisibility(View.VISIBLE);
		viewHolder.line2_1_pic.setVisibility(View.VISIBLE);
		viewHolder.line2_2.setVisibility(View.VISIBLE);
		viewHolder.line2_2_tv.setVisibility(View.VISIBLE);
		viewHolder.line2_2_pic.setVisibility(View.VISIBLE);
		viewHolder.line2_3.setVisibility(View.VISIBLE);
		viewHolder.line2_3_tv.setVisibility(View.VISIBLE);
		viewHolder.line2_3_pic.setVisibility(View.VISIBLE);
		viewHolder.line2_4.setVisibility(View.VISIBLE);
		viewHolder.line2_4_tv.setVisibility(View.VISIBLE);
		viewHolder.line2_4_pic.setVisibility(View.VISIBLE);
		//显示一行
		viewHolder.line11.setVisibility(View.VISIBLE);
		viewHolder.line11_tv_time.setVisibility(View.VISIBLE);
		viewHolder.line11_tv_view.setVisibility(View.VISIBLE);
		viewHolder.lin11_pic.setVisibility(View.VISIBLE);
		
		//设置显示内容
		ProtalListItem pi=Pilist.get(position);
		// A count of 1 selects a single-entry block; any other count selects the tile strip.
		// Example: count 1 with an empty title gives the one-line block, while count 2 with a
		// three-entry list gives three tiles, because the tile branch goes by list size, not by
		// the count.
		if (pi.getConunt()==1) {
			//显示一行或两行
			viewHolder.line2.setVisibility(View.GONE);
			// Only the first entry is used in the single-entry case, even if the list holds more.
			final Portal p=pi.getPlist().get(0);
			// A non-empty title selects the two-line block with title, subtitle, time, views and
			// picture. An empty title selects the one-line block, which has no title or subtitle
			// views.
			if (!p.getTitile().equals("")) {
				//显示两行
				viewHolder.line11.setVisibility(View.GONE);
				viewHolder.line1_tv_title.setText(p.getTitile());
				viewHolder.line1_tv_sub.setText(p.getSubtitle());
				viewHolder.line1_tv_time.setText(p.getTime());
				// The view count arrives as a string and is parsed only to check its sign.
				// Integer.valueOf throws NumberFormatException if the string is not a whole
				// number. Example: "-1" hides the count, and "12" shows as "12次浏览".
				int views=Integer.valueOf(p.getView());
				if (views<0) {
					viewHolder.line1_tv_view.setVisibility(View.GONE);
				}else {
					// The label is built from the original string, not the parsed number.
					viewHolder.line1_tv_view.setText(p.getView()+"次浏览");
				}
				// An empty picture URL hides the image. Otherwise ImageLoader loads the URL into
				// this ImageView.
				if (p.getPic().equals("")) {
					viewHolder.lin1_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(p.getPic(), viewHolder.lin1_pic);
				}
				// The listener is replaced on every bind, so a recycled block never keeps the
				// click target of the row it showed before. It captures the final p for this
				// position.
				viewHolder.line1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The toast shows the cid before the activity is started.
						Toast.makeText(mContext, "cid="+p.getCid(), Toast.LENGTH_SHORT).show();
						// Intent extras carry the entry's cid, picture URL and title, plus the
						// adapter's flag under "service".
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", p.getCid());
						i.putExtra("imgUrl", p.getPic());
						i.putExtra("title", p.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
			}else {
				//显示一行
				
				viewHolder.line1.setVisibility(View.GONE);
				// The one-line block shows only time, view count and picture. The click extras
				// still include the title, which is empty on this path.
				viewHolder.line11_tv_time.setText(p.getTime());
				int views=Integer.valueOf(p.getView());
				if (views<0) {
					viewHolder.line11_tv_view.setVisibility(View.GONE);
				}else {
					viewHolder.line11_tv_view.setText(p.getView()+"次浏览");
				}
				if (p.getPic().equals("")) {
					viewHolder.lin11_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(p.getPic(), viewHolder.lin11_pic);
				}
				viewHolder.line11.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+p.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", p.getCid());
						i.putExtra("imgUrl", p.getPic());
						i.putExtra("title", p.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
			}
		}else {
			//显示4行中间会有3中可能
			viewHolder.line1.setVisibility(View.GONE);
			// Both single-entry blocks are hidden, so only the tile strip shows for this row.
			viewHolder.line11.setVisibility(View.GONE);
			ArrayList<Portal> Plist=pi.getPlist();
			// The number of tiles follows the list size: 2 hides tiles 3 and 4, 3 hides tile 4,
			// and 4 shows all four. Any other size hides no tiles and sets no text, images or
			// listeners. All four tiles then stay visible with whatever a recycled view held from
			// before.
			if (Plist.size()==2) {
				//显示2行
				viewHolder.line2_3.setVisibility(View.GONE);
				viewHolder.line2_4.setVisibility(View.GONE);
				
				final Portal portal0=Plist.get(0);
				viewHolder.line2_1_tv.setText(portal0.getTitile());
				if (portal0.getPic().equals("")) {
					viewHolder.line2_1_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal0.getPic(), viewHolder.line2_1_pic);
				}
				//设置点击事件
				viewHolder.line2_1_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal0.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal0.getCid());
						i.putExtra("imgUrl", portal0.getPic());
						i.putExtra("title", portal0.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				// Each tile's title and picture open the same entry, so every tile gets two
				// listeners with the same extras.
				viewHolder.line2_1_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal0.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						// Extras are put in a different order than in the title listener, but they
						// use the same keys, and the order of extras does not matter.
						i.putExtra("imgUrl", portal0.getPic());
						i.putExtra("title", portal0.getTitile());
						i.putExtra("service", flag);
						i.putExtra("cid", portal0.getCid());
						mContext.startActivity(i);
					}
				});
				//设置第二个
				final Portal portal1=Plist.get(1);
				viewHolder.line2_2_tv.setText(portal1.getTitile());
				if (portal1.getPic().equals("")) {
					viewHolder.line2_2_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal1.getPic(), viewHolder.line2_2_pic);
				}
				//设置点击事件
				viewHolder.line2_2_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal1.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal1.getCid());
						i.putExtra("imgUrl", portal1.getPic());
						i.putExtra("title", portal1.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				viewHolder.line2_2_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal1.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("imgUrl", portal1.getPic());
						i.putExtra("title", portal1.getTitile());
						i.putExtra("service", flag);
						i.putExtra("cid", portal1.getCid());
						mContext.startActivity(i);
					}
				});
			}else if (Plist.size()==3) {
				//显示3个
				viewHolder.line2_4.setVisibility(View.GONE);
				
				// The three-tile case binds tiles 1 to 3 with the same steps as the two-tile case,
				// plus a third tile.
				final Portal portal0=Plist.get(0);
				viewHolder.line2_1_tv.setText(portal0.getTitile());
				if (portal0.getPic().equals("")) {
					viewHolder.line2_1_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal0.getPic(), viewHolder.line2_1_pic);
				}
				//设置点击事件
				viewHolder.line2_1_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal0.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal0.getCid());
						i.putExtra("imgUrl", portal0.getPic());
						i.putExtra("title", portal0.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				viewHolder.line2_1_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal0.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal0.getCid());
						i.putExtra("imgUrl", portal0.getPic());
						i.putExtra("title", portal0.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				//设置第二个
				final Portal portal1=Plist.get(1);
				viewHolder.line2_2_tv.setText(portal1.getTitile());
				if (portal1.getPic().equals("")) {
					viewHolder.line2_2_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal1.getPic(), viewHolder.line2_2_pic);
				}
				//设置点击事件
				viewHolder.line2_2_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal1.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal1.getCid());
						i.putExtra("imgUrl", portal1.getPic());
						i.putExtra("title", portal1.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				viewHolder.line2_2_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Unlike the other listeners, this picture listener for the second tile
						// starts InfoActivity without showing the cid toast first.
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal1.getCid());
						i.putExtra("imgUrl", portal1.getPic());
						i.putExtra("title", portal1.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				//设置第三个
				final Portal portal2=Plist.get(2);
				viewHolder.line2_3_tv.setText(portal2.getTitile());
				if (portal2.getPic().equals("")) {
					viewHolder.line2_3_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal2.getPic(), viewHolder.line2_3_pic);
				}
				//设置点击事件
				viewHolder.line2_3_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal2.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal2.getCid());
						i.putExtra("imgUrl", portal2.getPic());
						i.putExtra("title", portal2.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				viewHolder.line2_3_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal2.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal2.getCid());
						i.putExtra("imgUrl", portal2.getPic());
						i.putExtra("title", portal2.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
			}else if (Plist.size()==4) {
				//显示4个
				final Portal portal0=Plist.get(0);
				viewHolder.line2_1_tv.setText(portal0.getTitile());
				if (portal0.getPic().equals("")) {
					viewHolder.line2_1_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal0.getPic(), viewHolder.line2_1_pic);
				}
				//设置点击事件
				viewHolder.line2_1_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal0.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal0.getCid());
						i.putExtra("imgUrl", portal0.getPic());
						i.putExtra("title", portal0.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				viewHolder.line2_1_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal0.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal0.getCid());
						i.putExtra("imgUrl", portal0.getPic());
						i.putExtra("title", portal0.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				//设置第二个
				final Portal portal1=Plist.get(1);
				viewHolder.line2_2_tv.setText(portal1.getTitile());
				if (portal1.getPic().equals("")) {
					viewHolder.line2_2_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal1.getPic(), viewHolder.line2_2_pic);
				}
				//设置点击事件
				viewHolder.line2_2_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal1.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal1.getCid());
						i.putExtra("imgUrl", portal1.getPic());
						i.putExtra("title", portal1.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				viewHolder.line2_2_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal1.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("imgUrl", portal1.getPic());
						i.putExtra("title", portal1.getTitile());
						i.putExtra("service", flag);
						i.putExtra("cid", portal1.getCid());
						mContext.startActivity(i);
					}
				});
				//设置第三个
				final Portal portal2=Plist.get(2);
				viewHolder.line2_3_tv.setText(portal2.getTitile());
				if (portal2.getPic().equals("")) {
					viewHolder.line2_3_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal2.getPic(), viewHolder.line2_3_pic);
				}
				//设置点击事件
				viewHolder.line2_3_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal2.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal2.getCid());
						i.putExtra("imgUrl", portal2.getPic());
						i.putExtra("title", portal2.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				viewHolder.line2_3_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal2.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal2.getCid());
						i.putExtra("imgUrl", portal2.getPic());
						i.putExtra("title", portal2.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				//设置第四个
				final Portal portal3=Plist.get(3);
				// The fourth tile is only reached when the list has exactly four entries.
				viewHolder.line2_4_tv.setText(portal3.getTitile());
				if (portal3.getPic().equals("")) {
					viewHolder.line2_4_pic.setVisibility(View.GONE);
				}else {
					ImageLoader.getInstances().displayImage(portal3.getPic(), viewHolder.line2_4_pic);
				}
				//设置点击事件
				viewHolder.line2_4_tv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal3.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal3.getCid());
						i.putExtra("imgUrl", portal3.getPic());
						i.putExtra("title", portal3.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
				viewHolder.line2_4_pic.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						Toast.makeText(mContext, "cid="+portal3.getCid(), Toast.LENGTH_SHORT).show();
						Intent i=new Intent(mContext,InfoActivity.class);
						i.putExtra("cid", portal3.getCid());
						i.putExtra("imgUrl", portal3.getPic());
						i.putExtra("title", portal3.getTitile());
						i.putExtra("service", flag);
						mContext.startActivity(i);
					}
				});
			}
		}
		// Returns the inflated or recycled view so the list can reuse it for later positions.
		return convertView;
	}
	
	
	/**
	 * Holds cached child references for one row view. line1 is the two-line block, line11 the
	 * one-line block, and line2 the tile strip.
	 */
	class ViewHolder{
		View line1;
		TextView line1_tv_title;
		TextView line1_tv_sub;
		TextView line1_tv_time;
		TextView line1_tv_view;
		ImageView lin1_pic;
		
		View line11;
		TextView line11_tv_time;
		TextView line11_tv_view;
		ImageView lin11_pic;
		
		/**
		 * Container for the whole strip. line2_1 to line2_4 are the per-tile containers hidden
		 * when a tile is unused, while each line2_N_pic is hidden only when its URL is empty.
		 */
		View line2;
		
		View line2_1;
		TextView line2_1_tv;
		ImageView line2_1_pic;
		
		View line2_2;
		TextView line2_2_tv;
		ImageView line2_2_pic;
		
		View line2_3;
		TextView line2_3_tv;
		ImageView line2_3_pic;
		
		View line2_4;
		TextView line2_4_tv;
		ImageView line2_4_pic;
	}
}
