/*
 * Turns a list of ProtalListItem rows into list rows, where each row holds one to four Portal
 * entries and the row's count picks which of several style containers in the piitem2 layout
 * becomes visible. getView recycles rows through a ViewHolder that initView fills once per
 * inflated row, hides every style container with resetInitView, and then fills one container. A
 * single entry goes through setDataInView, which asks isStyle which of five picture, title, time
 * and view-count combinations applies; rows of two, three or four entries fill grid cells one by
 * one. The viewHolder field is shared state: getView sets it before setDataInView writes through
 * it, so setDataInView must only run from inside getView. Every filled cell gets a click listener
 * that calls jumpNextPager, which opens InfoActivity with the entry's cid, picture, title and the
 * adapter's flag.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.Portal;
import com.elrinex.bean.ProtalListItem;
import com.elrinex.myview.CircularImage;
import com.elrinex.school.InfoActivity;
import com.elrinex.util.Const;
import com.elrinex.util.Utils;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

/**
 * The row list is kept by reference, not copied, so changes the caller makes to it show up once
 * the list view is told the data set changed.
 */
public class PilistAdapter2 extends BaseAdapter {
	private ArrayList<ProtalListItem> Pilist;//存储的数据列表
	private Context mContext;
	/**
	 * Never read by the adapter itself; it is passed unchanged to InfoActivity as the "service"
	 * extra on every click.
	 */
	private String flag;
	private LayoutInflater mInflater;
	/**
	 * Holder of the row being bound right now; getView overwrites it on each call and
	 * setDataInView writes through it, so it has meaning only during a getView call.
	 */
	private ViewHolder viewHolder=null;
	/**
	 * Loads each portal's picture URL into its ImageView through display(view, url), so getView
	 * never blocks on image loading.
	 */
	private FinalBitmap mFinalBitmap;
	public PilistAdapter2(ArrayList<ProtalListItem> Pilsit,Context con,String flag) {
		this.Pilist=Pilsit;
		this.mContext=con;
		this.flag = flag;
		// With a null context the inflater and the bitmap loader stay null, so getView would fail
		// on its first call; callers must pass a live context.
		if (mContext!=null) {
			mInflater=LayoutInflater.from(mContext);
			//FinalBitmap初始化
			mFinalBitmap = FinalBitmap.create(mContext);
		}
	}
	
	@Override
	public int getCount() {
		// The list must be non-null; each element is one row, however many portals that element
		// holds.
		return Pilist.size();
	}

	@Override
	public Object getItem(int position) {
		return Pilist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a slot in the list rather than a particular
		// row's data.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// Inflating with the parent but attachToRoot false gives the row the parent's layout
			// params without adding it; the list view adds the row itself.
			convertView = mInflater.inflate(R.layout.piitem2, parent, false);
			initView(viewHolder,convertView);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// Every bind restores the divider's 5dp side margins, because the big-picture case in
		// setDataInView sets them to 0 and this row view may be recycled for another position.
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);  
		ll.leftMargin = Utils.dip2px(mContext, 5f);
		ll.rightMargin = Utils.dip2px(mContext, 5f);
		viewHolder.mLine.setLayoutParams(ll);
		final ProtalListItem protalListItem=Pilist.get(position);
		// The row's declared count, not the size of getPlist, picks the layout; getPlist must hold
		// at least that many entries or get(i) throws IndexOutOfBoundsException.
		int mItemNum=protalListItem.getConunt();
		// The divider shows only for a non-empty row when Const.DRIVER_LINE is set. A count of 0
		// always lands in the else branch, so it renders as an empty row with every style
		// container hidden and no divider.
		if(mItemNum!=0&&Const.DRIVER_LINE)
		{
			viewHolder.mLine.setVisibility(View.VISIBLE);
		}else {
			viewHolder.resetInitView();
			viewHolder.mLine.setVisibility(View.GONE);
		}
		// Each count branch calls resetInitView again before turning on its own container, so
		// whatever the previous occupant of a recycled row showed is cleared first.
		if (mItemNum==1) {
			final Portal portal=protalListItem.getPlist().get(0);
			viewHolder.resetInitView();
			setDataInView(portal,position);
		}else if (mItemNum==2) {
			viewHolder.resetInitView();
			viewHolder.mFirstLayout4.setVisibility(View.VISIBLE);
			ArrayList<Portal> portals=protalListItem.getPlist();
			final Portal p0=portals.get(0);
			boolean flagBool=isShowText(p0);
			// Listeners are replaced on every bind so that a recycled cell opens the portal it
			// shows now, not the one from its earlier position; the final locals are what the
			// anonymous class captures.
			viewHolder.mSecondLL1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(p0);
				}
			});
			if (flagBool) {
				viewHolder.mForthRl1.setVisibility(View.GONE);
				viewHolder.mForthTv11.setVisibility(View.VISIBLE);
				viewHolder.mForthTv11.setText(p0.getTitile());
				
			}else {
				viewHolder.mForthRl1.setVisibility(View.VISIBLE);
				viewHolder.mForthTv11.setVisibility(View.GONE);
				viewHolder.mForthTv1.setVisibility(View.GONE);
				// Reached only when the title is empty, so the picture is the cell's whole
				// content.
				mFinalBitmap.display(viewHolder.mForthImg1, p0.getPic());
				if (p0.getTitile().equals("")) {
					viewHolder.mForthTv1.setVisibility(View.GONE);
				}else {
					viewHolder.mForthTv1.setVisibility(View.VISIBLE);
					viewHolder.mForthTv1.setText(p0.getTitile());
				}
			}
			// The second cell repeats the first cell's rule with its own views.
			final Portal p1=portals.get(1);
			boolean flagBool1=isShowText(p1);
			viewHolder.mSecondLL2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(p1);
				}
			});
			if (flagBool1) {
				viewHolder.mForthRl2.setVisibility(View.GONE);
				viewHolder.mForthTv22.setVisibility(View.VISIBLE);
				viewHolder.mForthTv22.setText(p1.getTitile());
			}else {
				viewHolder.mForthRl2.setVisibility(View.VISIBLE);
				viewHolder.mForthTv22.setVisibility(View.GONE);
				viewHolder.mForthTv2.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mForthImg2, p1.getPic());
				if (p1.getTitile().equals("")) {
					viewHolder.mForthTv2.setVisibility(View.GONE);
				}else {
					viewHolder.mForthTv2.setVisibility(View.VISIBLE);
					viewHolder.mForthTv2.setText(p1.getTitile());
				}
			}
			
		}else if (mItemNum==3) {
			viewHolder.resetInitView();
			viewHolder.mFirstLayout6.setVisibility(View.VISIBLE);
			ArrayList<Portal> portals=protalListItem.getPlist();
			final Portal p0=portals.get(0);
			boolean flagBool=isShowText(p0);
			viewHolder.mSixthLL1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(p0);
				}
			});
			if (flagBool) {
				viewHolder.mSixThRl1.setVisibility(View.GONE);
				viewHolder.mSixthTv11.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv11.setText(p0.getTitile());
			}else {
				viewHolder.mSixThRl1.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv11.setVisibility(View.GONE);
				viewHolder.mSixthTv1.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mSixthImg1, p0.getPic());
				if (p0.getTitile().equals("")) {
					viewHolder.mSixthTv1.setVisibility(View.GONE);
				}else {
					viewHolder.mSixthTv1.setVisibility(View.VISIBLE);
					viewHolder.mSixthTv1.setText(p0.getTitile());
				}
			}
			final Portal p1=portals.get(1);
			boolean flagBool1=isShowText(p1);
			viewHolder.mSixthLL2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(p1);
				}
			});
			if (flagBool1) {
				viewHolder.mSixThRl2.setVisibility(View.GONE);
				viewHolder.mSixthTv22.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv22.setText(p1.getTitile());
			}else {
				viewHolder.mSixThRl2.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv22.setVisibility(View.GONE);
				viewHolder.mSixthTv2.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mSixthImg2, p1.getPic());
				if (p1.getTitile().equals("")) {
					viewHolder.mSixthTv2.setVisibility(View.GONE);
				}else {
					viewHolder.mSixthTv2.setVisibility(View.VISIBLE);
					viewHolder.mSixthTv2.setText(p1.getTitile());
				}
			}
			
			// The third cell uses the same rule with the third set of sixth-style views.
			final Portal p2=portals.get(2);
			boolean flagBool2=isShowText(p2);
			viewHolder.mSixthLL3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(p2);
				}
			});
			if (flagBool2) {
				viewHolder.mSixThRl3.setVisibility(View.GONE);
				viewHolder.mSixthTv33.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv33.setText(p2.getTitile());
			}else {
				viewHolder.mSixThRl3.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv33.setVisibility(View.GONE);
				viewHolder.mSixthTv3.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mSixthImg3, p2.getPic());
				if (p2.getTitile().equals("")) {
					viewHolder.mSixthTv3.setVisibility(View.GONE);
				}else {
					viewHolder.mSixthTv3.setVisibility(View.VISIBLE);
					viewHolder.mSixthTv3.setText(p2.getTitile());
				}
			}
		}else if(mItemNum==4){
			viewHolder.resetInitView();
			ArrayList<Portal> portals=protalListItem.getPlist();
			// The round-picture grid is used only when Const.HOME_STYLE_FLAG is 3 and every portal
			// in the list has a non-empty picture. Example: flag 3 with one blank picture among
			// four falls back to the fifth style.
			if (Const.HOME_STYLE_FLAG == 3 && isFourImg(portals)) {//第七种样式
				viewHolder.mFirstLayout7.setVisibility(View.VISIBLE);
				final Portal p0=portals.get(0);
				viewHolder.mSevenLL1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(p0);
					}
				});
				// In the round-picture grid the picture is loaded for every cell. A non-empty
				// title goes to mSevenTv1 when Const.HOME_STYLE_FORTH_FLAG is set and to
				// msevenTv11 when it is not; an empty title hides both views.
				if (Const.HOME_STYLE_FORTH_FLAG && !p0.getTitile().equals("")) {
					viewHolder.mSevenTv1.setVisibility(View.VISIBLE);
					viewHolder.msevenTv11.setVisibility(View.GONE);
					viewHolder.mSevenTv1.setText(p0.getTitile());
				}else if (!p0.getTitile().equals("")) {
					viewHolder.mSevenTv1.setVisibility(View.GONE);
					viewHolder.msevenTv11.setVisibility(View.VISIBLE);
					viewHolder.msevenTv11.setText(p0.getTitile());
				}else {
					viewHolder.mSevenTv1.setVisibility(View.GONE);
					viewHolder.msevenTv11.setVisibility(View.GONE);
				}
				// The picture loads after the title choice and does not depend on it, unlike the
				// text-or-picture grids.
				mFinalBitmap.display(viewHolder.mSevenImg1, p0.getPic());
				final Portal p1=portals.get(1);
				viewHolder.mSevenLL2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(p1);
					}
				});
				if (Const.HOME_STYLE_FORTH_FLAG && !p1.getTitile().equals("")) {
					viewHolder.mSevenTv2.setVisibility(View.VISIBLE);
					viewHolder.msevenTv22.setVisibility(View.GONE);
					viewHolder.mSevenTv2.setText(p1.getTitile());
				}else if (!p1.getTitile().equals("")) {
					viewHolder.mSevenTv2.setVisibility(View.GONE);
					viewHolder.msevenTv22.setVisibility(View.VISIBLE);
					viewHolder.msevenTv22.setText(p1.getTitile());
				}else {
					viewHolder.mSevenTv2.setVisibility(View.GONE);
					viewHolder.msevenTv22.setVisibility(View.GONE);
				}
				mFinalBitmap.display(viewHolder.mSevenImg2, p1.getPic());
				final Portal p2=portals.get(2);
				viewHolder.mSevenLL3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(p2);
					}
				});
				if (Const.HOME_STYLE_FORTH_FLAG && !p2.getTitile().equals("")) {
					viewHolder.mSevenTv3.setVisibility(View.VISIBLE);
					viewHolder.msevenTv33.setVisibility(View.GONE);
					viewHolder.mSevenTv3.setText(p2.getTitile());
				}else if (!p2.getTitile().equals("")) {
					viewHolder.mSevenTv3.setVisibility(View.GONE);
					viewHolder.msevenTv33.setVisibility(View.VISIBLE);
					viewHolder.msevenTv33.setText(p2.getTitile());
				}else {
					viewHolder.mSevenTv3.setVisibility(View.GONE);
					viewHolder.msevenTv33.setVisibility(View.GONE);
				}
				mFinalBitmap.display(viewHolder.mSevenImg3, p2.getPic());
				final Portal p3=portals.get(3);
				viewHolder.mSevenLL4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(p3);
					}
				});
				if (Const.HOME_STYLE_FORTH_FLAG && !p3.getTitile().equals("")) {
					viewHolder.mSevenTv4.setVisibility(View.VISIBLE);
					viewHolder.msevenTv44.setVisibility(View.GONE);
					viewHolder.mSevenTv4.setText(p3.getTitile());
				}else if (!p3.getTitile().equals("")) {
					viewHolder.mSevenTv4.setVisibility(View.GONE);
					viewHolder.msevenTv44.setVisibility(View.VISIBLE);
					viewHolder.msevenTv44.setText(p3.getTitile());
				}else {
					viewHolder.mSevenTv4.setVisibility(View.GONE);
					viewHolder.msevenTv44.setVisibility(View.GONE);
				}
				mFinalBitmap.display(viewHolder.mSevenImg4, p3.getPic());
			}else {
				// Square four-cell grid. Each cell shows its title text alone when the title is
				// non-empty and its picture alone otherwise, as in the two-cell grid.
				viewHolder.mFirstLayout5.setVisibility(View.VISIBLE);
				final Portal p0=portals.get(0);
				boolean flagBool=isShowText(p0);
				viewHolder.mFifthLL1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(p0);
					}
				});
				if (flagBool) {
					viewHolder.mFifthRl1.setVisibility(View.GONE);
					viewHolder.mFifthTv11.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv11.setText(p0.getTitile());
				}else {
					viewHolder.mFifthRl1.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv11.setVisibility(View.GONE);
					viewHolder.mFifthTv1.setVisibility(View.GONE);
					mFinalBitmap.display(viewHolder.mFifthImg1, p0.getPic());
					if (p0.getTitile().equals("")) {
						viewHolder.mFifthTv1.setVisibility(View.GONE);
					}else {
						viewHolder.mFifthTv1.setVisibility(View.VISIBLE);
						viewHolder.mFifthTv1.setText(p0.getTitile());
					}
				}
				final Portal p1=portals.get(1);
				boolean flagBool1=isShowText(p1);
				viewHolder.mFifthLL2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(p1);
					}
				});
				if (flagBool1) {
					viewHolder.mFifthRl2.setVisibility(View.GONE);
					viewHolder.mFifthTv22.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv22.setText(p1.getTitile());
				}else {
					viewHolder.mFifthRl2.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv22.setVisibility(View.GONE);
					viewHolder.mFifthTv2.setVisibility(View.GONE);
					mFinalBitmap.display(viewHolder.mFifthImg2, p1.getPic());
					if (p1.getTitile().equals("")) {
						viewHolder.mFifthTv2.setVisibility(View.GONE);
					}else {
						viewHolder.mFifthTv2.setVisibility(View.VISIBLE);
						viewHolder.mFifthTv2.setText(p1.getTitile());
					}
				}
				
				// The third and fourth cells repeat the rule with their own fifth-style views.
				final Portal p2=portals.get(2);
				boolean flagBool2=isShowText(p2);
				viewHolder.mFifthLL3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(p2);
					}
				});
				if (flagBool2) {
					viewHolder.mFifthRl3.setVisibility(View.GONE);
					viewHolder.mFifthTv33.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv33.setText(p2.getTitile());
				}else {
					viewHolder.mFifthRl3.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv33.setVisibility(View.GONE);
					viewHolder.mFifthTv3.setVisibility(View.GONE);
					mFinalBitmap.display(viewHolder.mFifthImg3, p2.getPic());
					if (p2.getTitile().equals("")) {
						viewHolder.mFifthTv3.setVisibility(View.GONE);
					}else {
						viewHolder.mFifthTv3.setVisibility(View.VISIBLE);
						viewHolder.mFifthTv3.setText(p2.getTitile());
					}
				}
				
				final Portal p3=portals.get(3);
				boolean flagBool3=isShowText(p3);
				viewHolder.mFifthLL4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(p3);
					}
				});
				if (flagBool3) {
					viewHolder.mFifthRl4.setVisibility(View.GONE);
					viewHolder.mFifthTv44.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv44.setText(p3.getTitile());
				}else {
					viewHolder.mFifthRl4.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv44.setVisibility(View.GONE);
					viewHolder.mFifthTv4.setVisibility(View.GONE);
					mFinalBitmap.display(viewHolder.mFifthImg4, p3.getPic());
					if (p3.getTitile().equals("")) {
						viewHolder.mFifthTv4.setVisibility(View.GONE);
					}else {
						viewHolder.mFifthTv4.setVisibility(View.VISIBLE);
						viewHolder.mFifthTv4.setText(p3.getTitile());
					}
				}
			}
		}
		return convertView;
	}
	
	private boolean isFourImg(ArrayList<Portal> portals) {
		// Checks every entry in the list, not just the first four, and an empty list yields true.
		// Pictures must be non-null, since equals is called on each one.
		for (int i = 0; i < portals.size(); i++) {
			if(portals.get(i).getPic().equals(""))return false;
		}
		return true;
	}

	/**
	 * 判断是否显示图片或文字
	 */
	private boolean isShowText(Portal portal) {
		// True exactly when the title is non-empty. The grids use it to choose a text cell over a
		// picture cell, so an entry that has both a title and a picture shows only its title in
		// the two-cell, three-cell and square four-cell grids.
		boolean flagBool=false;
		if (!portal.getTitile().equals("")) {
			flagBool=true;
		}else {
			flagBool=false;
		}
		return flagBool;
	}
	
	/**
	 * 设置视图数据
	 * @param portal
	 * @param position
	 */
	private void setDataInView(final Portal portal,int position) {
		
		// getView has already hidden every container, so each case only turns on what it uses.
		// Style 0, an entry with neither picture nor title, hits default and leaves the row blank
		// apart from the divider.
		switch (isStyle(portal)) {
		case 1:
			
			// Only the first row shows the full-width picture, and only when Const.SHOW_BIGIMG is
			// set; its divider margins drop to 0. Any other picture-only row uses the eighth style
			// instead.
			if (position==0&&Const.SHOW_BIGIMG) {
				viewHolder.mFirstLayout1.setVisibility(View.VISIBLE);

				mFinalBitmap.display(viewHolder.mFirstImg, portal.getPic());
				viewHolder.mFirstTv.setVisibility(View.GONE);
				
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);  
				ll.leftMargin = Utils.dip2px(mContext, 0f);
				ll.rightMargin = Utils.dip2px(mContext, 0f);
				viewHolder.mLine.setLayoutParams(ll);
				
				viewHolder.mFirstLayout1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(portal);
						
					}
				});
			}else {
				// The eighth-style container is the same view as mFirstLayout8, so the
				// resetInitView call in getView has already hidden it before this turns it on.
				viewHolder.mEightRl.setVisibility(View.VISIBLE);
				mFinalBitmap.display(viewHolder.mEightImg, portal.getPic());
				viewHolder.mEightTv.setVisibility(View.GONE);
				viewHolder.mEightRl.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						jumpNextPager(portal);
					}
				});
			}
			break;
		/*
		 * 图》》文
		 */
		case 2:
			// The time and view-count labels are cleared because a recycled row may still hold the
			// text of an earlier style 3 or 5 entry.
			viewHolder.mFirstLayout2.setVisibility(View.VISIBLE);
			viewHolder.mSecondTvTitle.setText(portal.getTitile());
			viewHolder.mSecondSubTitle.setText(portal.getSubtitle());
			viewHolder.mSecondTime.setText("");
			viewHolder.mSecondNum.setText("");
			mFinalBitmap.display(viewHolder.mSecondImg, portal.getPic());
			viewHolder.mSecondLL3.setVisibility(View.VISIBLE);
			viewHolder.mFirstLayout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(portal);
				}
			});
			break;
		/*
		 * 图文带数据
		 */
		case 3:
			viewHolder.mFirstLayout2.setVisibility(View.VISIBLE);
			viewHolder.mSecondTvTitle.setText(portal.getTitile());
			viewHolder.mSecondSubTitle.setText(portal.getSubtitle());
			// isStyle returns 3 only when the time is non-empty and the view count is a
			// non-negative whole number, so both labels have real values here.
			viewHolder.mSecondTime.setText("发表时间:"+portal.getTime());
			viewHolder.mSecondNum.setText("浏览次数"+portal.getView());
			mFinalBitmap.display(viewHolder.mSecondImg, portal.getPic());
			viewHolder.mSecondLL3.setVisibility(View.VISIBLE);
			viewHolder.mFirstLayout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(portal);
				}
			});
			break;
		/*
		 * 文》》文
		 */
		case 4:
			// Same container as styles 2 and 3, but the mSecondLL3 block is hidden and no picture
			// is loaded, which leaves only the title and subtitle.
			viewHolder.mFirstLayout2.setVisibility(View.VISIBLE);
			viewHolder.mSecondTvTitle.setText(portal.getTitile());
			viewHolder.mSecondSubTitle.setText(portal.getSubtitle());
			viewHolder.mSecondTime.setText("");
			viewHolder.mSecondNum.setText("");
			viewHolder.mSecondLL3.setVisibility(View.GONE);
			viewHolder.mFirstLayout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(portal);
				}
			});
			break;
			
		// Text-only row that keeps the time and view-count labels, the text-only counterpart of
		// style 3.
		case 5:
			viewHolder.mFirstLayout2.setVisibility(View.VISIBLE);
			viewHolder.mSecondTvTitle.setText(portal.getTitile());
			viewHolder.mSecondSubTitle.setText(portal.getSubtitle());
			viewHolder.mSecondTime.setText("发表时间:"+portal.getTime());
			viewHolder.mSecondNum.setText("浏览次数"+portal.getView());
			viewHolder.mSecondLL3.setVisibility(View.GONE);
			viewHolder.mFirstLayout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpNextPager(portal);
				}
			});
			break;

		default:
			break;
		}
	}
	
	/**
	 * 跳转到下一个界面
	 */
	private void jumpNextPager(Portal p) {
		// Shows the cid in a short toast, then starts InfoActivity. The extras travel under the
		// plain string keys cid, imgUrl, title and service, so anything that reads them must use
		// these exact spellings.
		Toast.makeText(mContext, "cid="+p.getCid(), Toast.LENGTH_SHORT).show();
		Intent i = new Intent(mContext,InfoActivity.class);
		i.putExtra("cid", p.getCid());
		i.putExtra("imgUrl", p.getPic());
		i.putExtra("title", p.getTitile());
		// flag is the same for every row this adapter builds.
		i.putExtra("service", flag);
		// Starting an activity from a Context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK, which this Intent does not set, so the adapter expects an
		// Activity context.
		mContext.startActivity(i);
	}
	
	//判断类型
	private int isStyle(Portal portal) {
		// Returns 0 when both picture and title are empty, and 1 for a picture with no title,
		// whatever the time and view count hold. Example: picture "a.png", title "Notice", time
		// "t" and view "15" give views 15 and style 3; the same entry with view "" gives views -1
		// and style 2.
		int style = 0;
		/*
		 * 1、只有图片
		 * 2、图片，标题
		 * 3、图片，标题，时间，浏览
		 * 4、只有标题
		 * 5、标题，时间，浏览
		 */
		if (!portal.getPic().equals("") && portal.getTitile().equals("")) {
			style = 1;
		}else if(!portal.getPic().equals("") && !portal.getTitile().equals("")){
			// A view count that is empty, not a number or negative drops the time line and view
			// count.
			int views = portal.getView().matches("\\d+") ? Integer.parseInt(portal.getView()) : -1;
			if (!portal.getTime().equals("") && views >= 0) {
				style = 3;
			}else {
				style = 2;
			}
		}else if (!portal.getTitile().equals("") && portal.getPic().equals("")) {	
			// The same time and view-count test as in the picture branch decides between 5 and 4.
			// Example: no picture, title "Notice", time "" gives style 4 whatever the view count
			// is.
			int views = portal.getView().matches("\\d+") ? Integer.parseInt(portal.getView()) : -1;
			if (!portal.getTime().equals("") && views >= 0) {
				style = 5;
			}else {
				style = 4;
			}
		}
		return style;
	}


	/**
	 * Runs once per inflated row and stores every lookup in the holder, so later binds skip
	 * findViewById. mFirstLayout8 and mEightRl are both looked up by R.id.eight_style and
	 * therefore refer to the same view.
	 */
	private void initView(ViewHolder viewHolder,View convertView) {
		//分割线
		viewHolder.mLine=convertView.findViewById(R.id.devider_line);
		
		
		//第一种样式
		viewHolder.mFirstLayout1=(RelativeLayout) convertView.findViewById(R.id.first_style);
		//第二种样式
		viewHolder.mFirstLayout2=(LinearLayout) convertView.findViewById(R.id.second_style);
		//第四种样式
		viewHolder.mFirstLayout4=(LinearLayout) convertView.findViewById(R.id.forth_style);
		//第五种样式
		viewHolder.mFirstLayout5=(LinearLayout) convertView.findViewById(R.id.fifth_style);
		//第六中样式
		viewHolder.mFirstLayout6=(LinearLayout) convertView.findViewById(R.id.sixth_style);
		//第七中样式
		viewHolder.mFirstLayout7=(LinearLayout) convertView.findViewById(R.id.seventh_style);
		//第八种样式
		viewHolder.mFirstLayout8=(RelativeLayout) convertView.findViewById(R.id.eight_style);
		//大图片样式
		viewHolder.mFirstImg=(ImageView) convertView.findViewById(R.id.first_style_img);
		viewHolder.mFirstTv=(TextView) convertView.findViewById(R.id.first_style_title);
		viewHolder.mSecondTvTitle=(TextView) convertView.findViewById(R.id.second_style_title);
		viewHolder.mSecondRl=(RelativeLayout) convertView.findViewById(R.id.second_rl);
		viewHolder.mSecondTime=(TextView) convertView.findViewById(R.id.second_time);
		viewHolder.mSecondNum=(TextView) convertView.findViewById(R.id.second_num);
		viewHolder.mSecondImg=(ImageView) convertView.findViewById(R.id.second_style_img);
		viewHolder.mSecondSubTitle=(TextView) convertView.findViewById(R.id.second_style_subtitle);
		// The two-cell grid's clickable cells are stored as mSecondLL1 and mSecondLL2 although
		// they come from forth_style ids. mSecondLL3 is shown for picture styles 2 and 3 and
		// hidden for text-only styles 4 and 5.
		viewHolder.mSecondLL1=(LinearLayout) convertView.findViewById(R.id.forth_style_ll_1);
		viewHolder.mSecondLL2=(LinearLayout) convertView.findViewById(R.id.forth_style_ll_2);
		viewHolder.mSecondLL3=(LinearLayout) convertView.findViewById(R.id.second_style_llll);
		viewHolder.mForthRl1=(RelativeLayout) convertView.findViewById(R.id.forth_style_1);
		viewHolder.mForthRl2=(RelativeLayout) convertView.findViewById(R.id.forth_style_2);
		viewHolder.mForthImg1=(ImageView) convertView.findViewById(R.id.forth_style_img_1);
		viewHolder.mForthImg2=(ImageView) convertView.findViewById(R.id.forth_style_img_2);
		viewHolder.mForthTv1=(TextView) convertView.findViewById(R.id.forth_style_title_1);
		viewHolder.mForthTv2=(TextView) convertView.findViewById(R.id.forth_style_title_2);
		
		viewHolder.mForthTv11=(TextView) convertView.findViewById(R.id.forth_style_title_11);
		viewHolder.mForthTv22=(TextView) convertView.findViewById(R.id.forth_style_title_22);
		
		viewHolder.mFifthRl1=(RelativeLayout) convertView.findViewById(R.id.fifth_style_1);
		viewHolder.mFifthRl2=(RelativeLayout) convertView.findViewById(R.id.fifth_style_2);
		viewHolder.mFifthRl3=(RelativeLayout) convertView.findViewById(R.id.fifth_style_3);
		viewHolder.mFifthRl4=(RelativeLayout) convertView.findViewById(R.id.fifth_style_4);
		
		viewHolder.mFifthImg1=(ImageView) convertView.findViewById(R.id.fifth_style_img_1);
		viewHolder.mFifthImg2=(ImageView) convertView.findViewById(R.id.fifth_style_img_2);
		viewHolder.mFifthImg3=(ImageView) convertView.findViewById(R.id.fifth_style_img_3);
		viewHolder.mFifthImg4=(ImageView) convertView.findViewById(R.id.fifth_style_img_4);
		viewHolder.mFifthTv1=(TextView) convertView.findViewById(R.id.fifth_style_title_1);
		viewHolder.mFifthTv2=(TextView) convertView.findViewById(R.id.fifth_style_title_2);
		viewHolder.mFifthTv3=(TextView) convertView.findViewById(R.id.fifth_style_title_3);
		viewHolder.mFifthTv4=(TextView) convertView.findViewById(R.id.fifth_style_title_4);
		
		viewHolder.mFifthTv11=(TextView) convertView.findViewById(R.id.fifth_style_title_11);
		viewHolder.mFifthTv22=(TextView) convertView.findViewById(R.id.fifth_style_title_22);
		viewHolder.mFifthTv33=(TextView) convertView.findViewById(R.id.fifth_style_title_33);
		viewHolder.mFifthTv44=(TextView) convertView.findViewById(R.id.fifth_style_title_44);
		
		viewHolder.mFifthLL1=(LinearLayout) convertView.findViewById(R.id.fifth_style_ll_1);
		viewHolder.mFifthLL2=(LinearLayout) convertView.findViewById(R.id.fifth_style_ll_2);
		viewHolder.mFifthLL3=(LinearLayout) convertView.findViewById(R.id.fifth_style_ll_3);
		viewHolder.mFifthLL4=(LinearLayout) convertView.findViewById(R.id.fifth_style_ll_4);
		
		viewHolder.mSixThRl1=(RelativeLayout) convertView.findViewById(R.id.sixth_style_1);
		viewHolder.mSixThRl2=(RelativeLayout) convertView.findViewById(R.id.sixth_style_2);
		viewHolder.mSixThRl3=(RelativeLayout) convertView.findViewById(R.id.sixth_style_3);
		viewHolder.mSixthImg1=(ImageView) convertView.findViewById(R.id.sixth_style_img_1);
		viewHolder.mSixthImg2=(ImageView) convertView.findViewById(R.id.sixth_style_img_2);
		viewHolder.mSixthImg3=(ImageView) convertView.findViewById(R.id.sixth_style_img_3);
		viewHolder.mSixthTv1=(TextView) convertView.findViewById(R.id.sixth_style_title_1);
		viewHolder.mSixthTv2=(TextView) convertView.findViewById(R.id.sixth_style_title_2);
		viewHolder.mSixthTv3=(TextView) convertView.findViewById(R.id.sixth_style_title_3);
		
		viewHolder.mSixthTv11=(TextView) convertView.findViewById(R.id.sixth_style_title_11);
		viewHolder.mSixthTv22=(TextView) convertView.findViewById(R.id.sixth_style_title_22);
		viewHolder.mSixthTv33=(TextView) convertView.findViewById(R.id.sixth_style_title_33);
		
		viewHolder.mSixthLL1=(LinearLayout) convertView.findViewById(R.id.sixth_style_ll_1);
		viewHolder.mSixthLL2=(LinearLayout) convertView.findViewById(R.id.sixth_style_ll_2);
		viewHolder.mSixthLL3=(LinearLayout) convertView.findViewById(R.id.sixth_style_ll_3);
		
		viewHolder.mSevenRl1=(RelativeLayout) convertView.findViewById(R.id.seventh_style_1);
		viewHolder.mSevenRl2=(RelativeLayout) convertView.findViewById(R.id.seventh_style_2);
		viewHolder.mSevenRl3=(RelativeLayout) convertView.findViewById(R.id.seventh_style_3);
		viewHolder.mSevenRl4=(RelativeLayout) convertView.findViewById(R.id.seventh_style_4);
		// These are cast to CircularImage, so the layout must declare that type at these ids or
		// binding throws ClassCastException.
		viewHolder.mSevenImg1=(CircularImage) convertView.findViewById(R.id.seventh_style_img_1);
		viewHolder.mSevenImg2=(CircularImage) convertView.findViewById(R.id.seventh_style_img_2);
		viewHolder.mSevenImg3=(CircularImage) convertView.findViewById(R.id.seventh_style_img_3);
		viewHolder.mSevenImg4=(CircularImage) convertView.findViewById(R.id.seventh_style_img_4);
		viewHolder.mSevenTv1=(TextView) convertView.findViewById(R.id.seventh_style_title_1);
		
		viewHolder.mSevenTv2=(TextView) convertView.findViewById(R.id.seventh_style_title_2);
		viewHolder.mSevenTv3=(TextView) convertView.findViewById(R.id.seventh_style_title_3);
		viewHolder.mSevenTv4=(TextView) convertView.findViewById(R.id.seventh_style_title_4);
		viewHolder.msevenTv11=(TextView) convertView.findViewById(R.id.seventh_style_title_11);
		viewHolder.msevenTv22=(TextView) convertView.findViewById(R.id.seventh_style_title_22);
		viewHolder.msevenTv33=(TextView) convertView.findViewById(R.id.seventh_style_title_33);
		viewHolder.msevenTv44=(TextView) convertView.findViewById(R.id.seventh_style_title_44);
		viewHolder.mSevenLL1=(LinearLayout) convertView.findViewById(R.id.seventh_style_ll1);
		viewHolder.mSevenLL2=(LinearLayout) convertView.findViewById(R.id.seventh_style_ll2);
		viewHolder.mSevenLL3=(LinearLayout) convertView.findViewById(R.id.seventh_style_ll3);
		viewHolder.mSevenLL4=(LinearLayout) convertView.findViewById(R.id.seventh_style_ll4);
		//第八中样式
		viewHolder.mEightRl=(RelativeLayout) convertView.findViewById(R.id.eight_style);
		viewHolder.mEightImg=(ImageView) convertView.findViewById(R.id.eight_style_img);
		viewHolder.mEightTv=(TextView) convertView.findViewById(R.id.eight_style_title);
	}
	/**
	 * Stored as the row view's tag. It keeps the widgets of every style, so a recycled row can
	 * switch to a different style on rebind without being inflated again.
	 */
	class ViewHolder{
		public View mLine;
		//各风格样式
			//图片视图
		public RelativeLayout mFirstLayout1;
			//图文视图
		public LinearLayout mFirstLayout2;
			//两个图片视图
		public LinearLayout mFirstLayout4;
			//四个图片视图
		public LinearLayout mFirstLayout5;
			//三个图片视图
		public LinearLayout mFirstLayout6;
		//四个图片视图 (圆角图片)
		public LinearLayout mFirstLayout7;
		//单个图片视图
		public RelativeLayout mFirstLayout8;
			//图文：大图片
		public ImageView mFirstImg;
			//图文：标题
		public TextView mFirstTv;
		public TextView mSecondTvTitle;
		public RelativeLayout mSecondRl;
		public TextView mSecondNum; 
			public TextView mSecondTime;
		public ImageView mSecondImg;
			//副标题
		public TextView mSecondSubTitle;
		public LinearLayout mSecondLL1;
		public LinearLayout mSecondLL2;
		public LinearLayout mSecondLL3;
		//第四种样式
		public RelativeLayout mForthRl1;
		public RelativeLayout mForthRl2;
		
		public ImageView mForthImg1;
		public ImageView mForthImg2;
		
		public TextView mForthTv1;
		public TextView mForthTv2;
		
		
		public TextView mForthTv11;
		public TextView mForthTv22;
		
		public RelativeLayout mFifthRl1;
		public RelativeLayout mFifthRl2;
		public RelativeLayout mFifthRl3;
		public RelativeLayout mFifthRl4;
		
		public ImageView mFifthImg1;
		public ImageView mFifthImg2;
		public ImageView mFifthImg3;
		public ImageView mFifthImg4;
		
		public TextView mFifthTv1;
		public TextView mFifthTv2;
		public TextView mFifthTv3;
		public TextView mFifthTv4;
		
		public TextView mFifthTv11;
		public TextView mFifthTv22;
		public TextView mFifthTv33;
		public TextView mFifthTv44;
		
		public LinearLayout mFifthLL1;
		public LinearLayout mFifthLL2;
		public LinearLayout mFifthLL3;
		public LinearLayout mFifthLL4;
		
		public RelativeLayout mSixThRl1;
		public RelativeLayout mSixThRl2;
		public RelativeLayout mSixThRl3;
		public ImageView mSixthImg1;
		public ImageView mSixthImg2;
		public ImageView mSixthImg3;
		public TextView mSixthTv1;
		public TextView mSixthTv2;
		public TextView mSixthTv3;
		
		public TextView mSixthTv11;
		public TextView mSixthTv22;
		public TextView mSixthTv33;
		
		public LinearLayout mSixthLL1;
		public LinearLayout mSixthLL2;
		public LinearLayout mSixthLL3;
		
		RelativeLayout mSevenRl1;
		RelativeLayout mSevenRl2;
		RelativeLayout mSevenRl3;
		RelativeLayout mSevenRl4;
		
		CircularImage mSevenImg1;
		CircularImage mSevenImg2;
		CircularImage mSevenImg3;
		CircularImage mSevenImg4;
		
		TextView mSevenTv1;
		TextView mSevenTv2;
		TextView mSevenTv3;
		TextView mSevenTv4;
		
		TextView msevenTv11;
		TextView msevenTv22;
		TextView msevenTv33;
		TextView msevenTv44;
		
		LinearLayout mSevenLL1;
		LinearLayout mSevenLL2;
		LinearLayout mSevenLL3;
		LinearLayout mSevenLL4;
		
		public RelativeLayout mEightRl;
		public ImageView mEightImg;
		public TextView mEightTv;
		
		/*
		 * 重置视图
		 */
		public void resetInitView() {
			// Hides only the seven style containers; inner cells keep their last visibility, which
			// is why each branch in getView sets every cell view it uses. Because mFirstLayout8 is
			// the same view as mEightRl, this also hides the picture-only eighth style.
			mFirstLayout1.setVisibility(View.GONE);
			mFirstLayout2.setVisibility(View.GONE);
			mFirstLayout4.setVisibility(View.GONE);
			mFirstLayout5.setVisibility(View.GONE);
			mFirstLayout6.setVisibility(View.GONE);
			mFirstLayout7.setVisibility(View.GONE);
			mFirstLayout8.setVisibility(View.GONE);
		}

	}

}
