/*
 * Feeds a home-screen ListView with rows of portal entries and builds a list header that holds an
 * auto-cycling image pager with dot indicators and a four-column grid built from header entries.
 * The constructor first checks the first row: if every one of its portals has an empty title,
 * their pictures become the pager images and that row is removed from the list. A Timer posts to a
 * Handler every three seconds, and the Handler moves the pager back and forth; onPageSelected
 * keeps the shared index mCurrent and the dots in step. Each list row inflates one layout that
 * contains every style, hides all of them on each bind, and reveals the one chosen by the row's
 * portal count, by config flags and by which of picture, title, time and view count are present.
 * Grid cells open a list screen by id, and portal cells open a detail screen through
 * jumpNextPager.
 */
package com.elrinex.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.king.school.R;
import com.elrinex.bean.Header;
import com.elrinex.bean.HomeLunBoBean;
import com.elrinex.bean.Portal;
import com.elrinex.bean.ProtalListItem;
import com.elrinex.myview.CircularImage;
import com.elrinex.myview.MyViewPager;
import com.elrinex.school.HomeNextListActivity;
import com.elrinex.school.InfoActivity;
import com.elrinex.school.MainActivity2;
import com.elrinex.util.Const;
import com.elrinex.util.DipPixUtils;
import com.elrinex.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;

/**
 * Implements OnPageChangeListener itself, so the pager reports page changes straight back to this
 * adapter, which updates mCurrent and the dot row.
 */
public class PilistAdapter2LunBo extends BaseAdapter implements  ViewPager.OnPageChangeListener{
	
	/**
	 * Grid items built by setData from every header whose id is not "0". The same list object is
	 * handed to GridViewAdapter.
	 */
	private List<HomeLunBoBean> homeLunBoBeans;
	/**
	 * Rows shown by the list. The field refers to the caller's list, so when isShowLunBo removes
	 * the first row, the caller's list changes in place.
	 */
	private ArrayList<ProtalListItem> Pilist;
	private MainActivity2 mContext;
	/**
	 * Holder of the row currently being bound. getView sets it, and setDataInView reads it instead
	 * of taking a parameter, so setDataInView must only run inside getView after this field is
	 * assigned.
	 */
	private ViewHolder viewHolder=null;
	private LayoutInflater mInflater;
	private FinalBitmap mFinalBitmap;
	private String serviceFlag;
	private List<Header> beans;
	/**
	 * Image URLs for the pager, one per page and one per dot. It is filled only when the first row
	 * has no titles; otherwise it stays empty.
	 */
	private List<String> mImageList;
	/**
	 * Direction of automatic paging: true steps backward and false steps forward. The Handler
	 * flips it at either end of the image list.
	 */
	private boolean flag=false;
    private MyViewPagerAdapter myViewPagerAdapter;
    private MyViewPager mPager;
    private LinearLayout mLayout;
    private Timer mTimer;
    /**
     * Index of the page now shown. The Handler writes it when it advances, and onPageSelected
     * overwrites it after a swipe, so automatic paging resumes from the page the user chose.
     */
    private int mCurrent=0;
    /**
     * Set to true when the first row holds at least one titled portal, which means the row stays
     * in the list and no pager images are used.
     */
    private boolean imageFlag=false;
    private ListView mListView;
    private GridView gridView;
	/**
	 * Order matters: isShowLunBo must fill mImageList before initHeaderView builds dots and pages
	 * from it. If con is null, the inflater and the bitmap loader stay unset, so later binding
	 * depends on a non-null context.
	 */
	public PilistAdapter2LunBo(ArrayList<ProtalListItem> Pilsit,MainActivity2 con,
			String flag,List<Header> beans,ListView mListView,View v) {
		this.Pilist=Pilsit;
		this.mContext=con;
		this.serviceFlag=flag;
		this.beans=beans;
		this.mListView=mListView;
		this.homeLunBoBeans = new ArrayList<HomeLunBoBean>();
		mImageList=new ArrayList<String>();
		if(mContext!=null){
			mInflater=LayoutInflater.from(mContext);
			mFinalBitmap = FinalBitmap.create(mContext);
			// Images that fail to load in any view of this adapter fall back to R.drawable.icon.
			mFinalBitmap.configLoadfailImage(R.drawable.icon);
		}
		isShowLunBo();
		// The header is built only when the list already has exactly one header view; with zero or
		// two or more, the pager, grid and timer are never created.
		if(mListView.getHeaderViewsCount()==1){
			initHeaderView(v);
		}
	}
	/**
	 * Walks the first row's portals and stops at the first one with a non-empty title, keeping the
	 * row and clearing any URLs collected so far. For example, titles "", "", "News" collect two
	 * pictures, then clear them and keep the row. If all titles are empty, every picture is kept
	 * and the row is removed, so list position 0 becomes the former second row.
	 */
	private void isShowLunBo() {
		if(Pilist!=null&&Pilist.size()>0){
			ProtalListItem protalListItem=Pilist.get(0);
			ArrayList<Portal> portals=protalListItem.getPlist();
			for(int i=0;i<portals.size();i++){
				if(!portals.get(i).getTitile().equals("")){
					imageFlag=true;
					mImageList.clear();
					return;
				}else{
					mImageList.add(portals.get(i).getPic());
				}
			}
			// Reached only when the loop finished without finding a title. A first row with no
			// portals also reaches this point and is removed, leaving mImageList empty.
			if(!imageFlag){
				Pilist.remove(protalListItem);
			}
		}
	}
	
	/**
	 * Builds the grid before the pager. initPoint has to run before the pager adapter is set so
	 * that the dot children exist when onPageSelected starts calling resetImg.
	 */
	private void initHeaderView(View v) {
		gridView=(GridView) v.findViewById(R.id.grid);
		setData();
		setGridView();
		mPager=(MyViewPager) v.findViewById(R.id.vPager);
		mLayout=(LinearLayout) v.findViewById(R.id.viewGroup);
		initPoint();
		myViewPagerAdapter = new MyViewPagerAdapter();
		mPager.setAdapter(myViewPagerAdapter);
		// Keeps up to three pages on each side of the current one alive, so pages flipped by the
		// timer are not rebuilt on every step.
		mPager.setOffscreenPageLimit(3);
		mPager.setOnPageChangeListener(this);
		// mCurrent is 0 at this point, which matches the focused first dot drawn by initPoint.
		mPager.setCurrentItem(mCurrent);
		// The timer starts right away. When the header is attached afterwards, startTimer sees
		// mTimer is already set and does nothing.
		startTimer();
		// The timer runs while the header is in a window: it stops when the screen goes and
		// starts again when the header comes back.
		v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
				startTimer();
			}

			@Override
			public void onViewDetachedFromWindow(View view) {
				mTimer.cancel();
				mTimer = null;
			}
		});
        // Uses the same check as the constructor: with one existing header, v is added as the
        // second header, after the listener and pager are set up.
        if(mListView.getHeaderViewsCount()==1){
        	mListView.addHeaderView(v);
        }
	}
	/**
	 * While a Timer runs, another call does nothing. The first switch comes after 3000 ms and then
	 * every 3000 ms. The Timer thread only posts a message and never touches views itself.
	 */
	public void startTimer(){
		  if(mTimer==null){
			  mTimer=new Timer();
			  mTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					handler.sendEmptyMessage(0);
				}
				
			}, 3000, 3000);
		  }
	}
	//轮播图来回切换
	private Handler handler=new Handler() {

		// Runs on the looper of the thread that created the adapter, so it can move the pager
		// safely. With three images the index goes 0→1→2, then the end sets flag and it goes 1→0,
		// then 0 clears flag and it goes 1 again, bouncing between the ends instead of wrapping.
		public void handleMessage(Message msg) {
			if(mCurrent==mImageList.size()-1){
				flag=true;
			}else if(mCurrent==0){
				flag=false;
			}
			if(flag){
				mCurrent--;
			}else{
				mCurrent++;
			}
			mPager.setCurrentItem(mCurrent);
		};
	};
	/**
	 * Adds one dot per pager image at child indices 0 to n-1 of mLayout. resetImg later reads
	 * those same indices with getChildAt. Each dot gets a 5 dp left margin, and only the first dot
	 * starts as focused.
	 */
	private void initPoint() {
		for(int i=0;i<mImageList.size();i++){
			ImageView imageView=new ImageView(mContext);
			LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			ll.leftMargin=DipPixUtils.dip2px(mContext, 5);
			ll.width=LayoutParams.WRAP_CONTENT;
			ll.height=LayoutParams.WRAP_CONTENT;
			if(i==0){
				imageView.setImageResource(R.drawable.dot_focus);
			}else{
				imageView.setImageResource(R.drawable.dot_normal);
			}
			imageView.setLayoutParams(ll);
			mLayout.addView(imageView, i);
		}
	}
	/**
	 * Turns each header whose id is not "0" into a grid item. A name such as "Library#a.png" gives
	 * the name "Library" and the picture Const.WEB_LINKING + "a.png".
	 */
	private void setData() {
	    for(int i=0;i<beans.size();i++){
	    	Header header=beans.get(i);
	    	if(!header.id.equals("0")){
	    		// Each such name must contain '#'. Without it, strs[1] throws
	    		// ArrayIndexOutOfBoundsException while the header is being built.
	    		String[] strs=header.name.split("#");
	    		String pic=Const.WEB_LINKING+strs[1];
	    		HomeLunBoBean lunBoBean=new HomeLunBoBean(strs[0], header.id, pic);
	    		homeLunBoBeans.add(lunBoBean);
		    }	
	    }
	}
    private void setGridView() {
        // Row count is the number of items divided by four, rounded up. For example, 6 items give
        // 6/4 = 1, plus 1 for the remainder, which makes 2 rows.
        int num = homeLunBoBeans.size() / 4;
        if(homeLunBoBeans.size() % 4!=0)
        	num+=1;
        //计算每项的宽度（屏幕宽度-左右边距-列之间间隙 />列数
        int gridviewWidth =Utils.getWindowW(mContext)-DipPixUtils.dip2px(mContext, 5);
        // With d being 5 dp in pixels and W the window width, the grid is W − d wide and each of
        // the four columns gets (W − d − 4d) / 4 = (W − 5d) / 4 pixels.
        int itemWidth = (gridviewWidth - DipPixUtils.dip2px(mContext, 5) * 4) / 4;
        //通过线性布局进行参数控制
        LayoutParams params = new LayoutParams(gridviewWidth,LayoutParams.MATCH_PARENT);
        params.topMargin=DipPixUtils.dip2px(mContext, 5);
        params.bottomMargin=DipPixUtils.dip2px(mContext, 5);
        // Each row is given a fixed 75 dp, so 2 rows make the grid 150 dp tall. The grid does not
        // scroll inside the header; it is sized to show all rows at once.
        params.height = DipPixUtils.dip2px(mContext,num * 75);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        // This spacing is passed as raw pixels, while the column widths above were derived from dp
        // conversions.
        gridView.setHorizontalSpacing(5);
        // Keeps columns at exactly itemWidth, so the width computed above decides the layout.
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(4);  
        GridViewAdapter adapter = new GridViewAdapter(mContext, homeLunBoBeans);
        gridView.setAdapter(adapter);

    }
	/**
	 * Shows each grid item as a round image over a name, and a tap opens HomeNextListActivity for
	 * that item's id.
	 */
	public class GridViewAdapter extends BaseAdapter {
		List<HomeLunBoBean> list;
		Context context;

		public GridViewAdapter(Context _context, List<HomeLunBoBean> _list) {
			list = _list;
			context = _context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GridViewHolder mHolder;
			if (convertView == null) {
				// Inflates into parent with attachToRoot false, so the grid's own layout params
				// apply while the GridView stays in charge of adding the view.
				convertView = mInflater.inflate(R.layout.home_gridview_item, parent,false);
				mHolder=new GridViewHolder();
				mHolder.mIV=(CircularImage) convertView.findViewById(R.id.home_ItemImage);
				mHolder.mTV=(TextView) convertView.findViewById(R.id.home_tvCity);
				convertView.setTag(mHolder);
			}else{
				mHolder=(GridViewHolder) convertView.getTag();
			}
			mFinalBitmap.display(mHolder.mIV, list.get(position).getPic());
			mHolder.mTV.setText(list.get(position).getName());
			// Stores the bound position on the title view. The click handler reads it back from
			// there, so it always uses the position of the latest bind of this recycled cell.
			mHolder.mTV.setTag(position);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks the title view up inside the clicked cell to read the position tag set
					// during binding.
					int p=(Integer) v.findViewById(R.id.home_tvCity).getTag();
					Intent intent=new Intent(mContext, HomeNextListActivity.class);
					intent.putExtra("url_id",list.get(p).getId());
					intent.putExtra("homenext_title",list.get(p).getName());
					// The intent is built with the activity but started through the context passed
					// to this grid adapter; both are the same MainActivity2 in setGridView.
					context.startActivity(intent);
				}
			});
			return convertView;
		}

		class GridViewHolder {
			CircularImage mIV;
			TextView mTV;
		}
	}
	@Override
	public int getCount() {
		// One list row per ProtalListItem left after isShowLunBo.
		return Pilist.size();
	}

	@Override
	public Object getItem(int position) {
		return Pilist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A row is inflated once with every style in it and then reused through its tag. Each bind
	 * sets margins and the divider, hides every style, and reveals only the style that matches
	 * this item.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			viewHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.piitem2, parent,false);
			initView(viewHolder,convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// Gives the divider 5 dp side margins on every bind, because style 1 in setDataInView sets
		// them to zero and a recycled row would otherwise keep zero margins.
		LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ll.leftMargin=Utils.dip2px(mContext, 5);
		ll.rightMargin=Utils.dip2px(mContext, 5);
		viewHolder.mLine.setLayoutParams(ll);
		final  ProtalListItem protalListItem=Pilist.get(position);
		// The branches below read getPlist() by index up to count − 1, so the portal list must
		// hold at least as many entries as this count.
		final int mItemNum=protalListItem.getConunt();
		// The divider shows only for non-empty rows when Const.DRIVER_LINE is on; otherwise the
		// styles are hidden here as well.
		if(mItemNum!=0&&Const.DRIVER_LINE)
			viewHolder.mLine.setVisibility(View.VISIBLE);
		else{
			viewHolder.resetInitView();
			viewHolder.mLine.setVisibility(View.GONE);
		}
		//当只有一项时，调用setDataInView(position)，根据类型展示不同布局
		if(mItemNum==1){
			// One portal: setDataInView picks the style from its fields, and it relies on the
			// viewHolder field set above.
			final Portal portal=protalListItem.getPlist().get(0);
			viewHolder.resetInitView();
			setDataInView(portal,position);
		}else if(mItemNum==2){
			// Two portals share the two-cell layout. Each cell is a click target opening that
			// portal's detail screen.
			viewHolder.resetInitView();
			viewHolder.mFirstLayout4.setVisibility(View.VISIBLE);
			
			ArrayList<Portal> portals=protalListItem.getPlist();
			final Portal p0=portals.get(0);
			boolean flagBool=isShowText(p0);
			viewHolder.mSecondLL1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					jumpNextPager(p0);
				}
			});
			// A titled portal shows only its text view and hides its image block. An untitled one
			// shows its image, and its caption stays hidden because the title is empty.
			if(flagBool){
				viewHolder.mForthRl1.setVisibility(View.GONE);
				viewHolder.mForthTv11.setVisibility(View.VISIBLE);
				viewHolder.mForthTv11.setText(p0.getTitile());
			}else{
				viewHolder.mForthRl1.setVisibility(View.VISIBLE);
				viewHolder.mForthTv11.setVisibility(View.GONE);
				viewHolder.mForthTv1.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mForthImg1, p0.getPic());
				if(p0.getTitile().equals("")){
					viewHolder.mForthTv1.setVisibility(View.GONE);
				}else{
					viewHolder.mForthTv1.setVisibility(View.VISIBLE);
					viewHolder.mForthTv1.setText(p0.getTitile());
				}
			}
			// The second cell follows the same rule as the first, using its own views.
			final Portal p1=portals.get(1);
			boolean flagBool1=isShowText(p1);
			viewHolder.mSecondLL2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					jumpNextPager(p1);
				}
			});
			if(flagBool1){
				viewHolder.mForthRl2.setVisibility(View.GONE);
				viewHolder.mForthTv22.setVisibility(View.VISIBLE);
				viewHolder.mForthTv22.setText(p1.getTitile());
			}else{
				viewHolder.mForthRl2.setVisibility(View.VISIBLE);
				viewHolder.mForthTv22.setVisibility(View.GONE);
				viewHolder.mForthTv2.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mForthImg2, p1.getPic());
				if(p1.getTitile().equals("")){
					viewHolder.mForthTv2.setVisibility(View.GONE);
				}else{
					viewHolder.mForthTv2.setVisibility(View.VISIBLE);
					viewHolder.mForthTv2.setText(p1.getTitile());
				}
			}
			
		}
		//当配置三个条目时调用该方法
		else if(mItemNum==3){
			// Three portals use the three-cell layout with the same per-cell rule: text only when
			// titled, image only when not.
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
			if(flagBool){
				viewHolder.mSixThRl1.setVisibility(View.GONE);
				viewHolder.mSixthTv11.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv11.setText(p0.getTitile());
			}else{
				viewHolder.mSixThRl1.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv11.setVisibility(View.GONE);
				viewHolder.mSixthTv1.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mSixthImg1, p0.getPic());
				if(p0.getTitile().equals("")){
					viewHolder.mSixthTv1.setVisibility(View.GONE);
				}else{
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
			if(flagBool1){
				viewHolder.mSixThRl2.setVisibility(View.GONE);
				viewHolder.mSixthTv22.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv22.setText(p1.getTitile());
			}else{
				viewHolder.mSixThRl2.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv22.setVisibility(View.GONE);
				viewHolder.mSixthTv2.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mSixthImg2, p1.getPic());
				if(p1.getTitile().equals("")){
					viewHolder.mSixthTv2.setVisibility(View.GONE);
				}else{
					viewHolder.mSixthTv2.setVisibility(View.VISIBLE);
					viewHolder.mSixthTv2.setText(p1.getTitile());
				}
			}
			final Portal p2=portals.get(2);
			boolean flagBool2=isShowText(p2);
			viewHolder.mSixthLL3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					jumpNextPager(p2);
				}
			});
			if(flagBool2){
				viewHolder.mSixThRl3.setVisibility(View.GONE);
				viewHolder.mSixthTv33.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv33.setText(p2.getTitile());
			}else{
				viewHolder.mSixThRl3.setVisibility(View.VISIBLE);
				viewHolder.mSixthTv33.setVisibility(View.GONE);
				viewHolder.mSixthTv3.setVisibility(View.GONE);
				mFinalBitmap.display(viewHolder.mSixthImg3, p2.getPic());
				if(p2.getTitile().equals("")){
					viewHolder.mSixthTv3.setVisibility(View.GONE);
				}else{
					viewHolder.mSixthTv3.setVisibility(View.VISIBLE);
					viewHolder.mSixthTv3.setText(p2.getTitile());
				}
			}
		}else if(mItemNum==4){
			//当条目为4时 设置第五种也第七种样式
			viewHolder.resetInitView();
			final ArrayList<Portal> portals=protalListItem.getPlist();
			// The round-image layout is used only when Const.HOME_STYLE_FLAG is 3 and every portal
			// has a picture; in all other cases, the four-cell text-or-image layout below is used.
			if(Const.HOME_STYLE_FLAG==3&&isFourImg(portals)){
				viewHolder.mFirstLayout7.setVisibility(View.VISIBLE);
				final Portal p0=portals.get(0);
				viewHolder.mSevenLL1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						jumpNextPager(p0);
					}
				});
				// In this layout the image always shows. A non-empty title goes to the first
				// caption view when Const.HOME_STYLE_FORTH_FLAG is set and to the second caption
				// view otherwise. With an empty title, both captions are hidden.
				if(Const.HOME_STYLE_FORTH_FLAG&&!p0.getTitile().equals("")){
					viewHolder.mSevenTv1.setVisibility(View.VISIBLE);
					viewHolder.msevenTv11.setVisibility(View.GONE);
					viewHolder.mSevenTv1.setText(p0.getTitile());
				}else if(!p0.getTitile().equals("")){
					viewHolder.mSevenTv1.setVisibility(View.GONE);
					viewHolder.msevenTv11.setVisibility(View.VISIBLE);
					viewHolder.msevenTv11.setText(p0.getTitile());
				}else{
					viewHolder.mSevenTv1.setVisibility(View.GONE);
					viewHolder.msevenTv11.setVisibility(View.GONE);
				}
				mFinalBitmap.display(viewHolder.mSevenImg1, p0.getPic());
				final Portal p1=portals.get(1);
				viewHolder.mSevenLL2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						jumpNextPager(p1);
					}
				});
				if(Const.HOME_STYLE_FORTH_FLAG&&!p1.getTitile().equals("")){
					viewHolder.mSevenTv2.setVisibility(View.VISIBLE);
					viewHolder.msevenTv22.setVisibility(View.GONE);
					viewHolder.mSevenTv2.setText(p1.getTitile());
				}else if(!p1.getTitile().equals("")){
					viewHolder.mSevenTv2.setVisibility(View.GONE);
					viewHolder.msevenTv22.setVisibility(View.VISIBLE);
					viewHolder.msevenTv22.setText(p1.getTitile());
				}else{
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
				if(Const.HOME_STYLE_FORTH_FLAG&&!p2.getTitile().equals("")){
					viewHolder.mSevenTv3.setVisibility(View.VISIBLE);
					viewHolder.msevenTv33.setVisibility(View.GONE);
					viewHolder.mSevenTv3.setText(p2.getTitile());
				}else if(!p2.getTitile().equals("")){
					viewHolder.mSevenTv3.setVisibility(View.GONE);
					viewHolder.msevenTv33.setVisibility(View.VISIBLE);
					viewHolder.msevenTv33.setText(p2.getTitile());
				}else{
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
				if(Const.HOME_STYLE_FORTH_FLAG&&!p3.getTitile().equals("")){
					viewHolder.mSevenTv4.setVisibility(View.VISIBLE);
					viewHolder.msevenTv44.setVisibility(View.GONE);
					viewHolder.mSevenTv4.setText(p3.getTitile());
				}else if(!p3.getTitile().equals("")){
					viewHolder.mSevenTv4.setVisibility(View.GONE);
					viewHolder.msevenTv44.setVisibility(View.VISIBLE);
					viewHolder.msevenTv44.setText(p3.getTitile());
				}else{
					viewHolder.mSevenTv4.setVisibility(View.GONE);
					viewHolder.msevenTv44.setVisibility(View.GONE);
				}
				mFinalBitmap.display(viewHolder.mSevenImg4, p3.getPic());
			}else{
				// Four-cell layout with the same per-cell rule as the two- and three-portal
				// layouts.
				viewHolder.mFirstLayout5.setVisibility(View.VISIBLE);
				final Portal p0=portals.get(0);
				boolean flagBool=isShowText(p0);
				viewHolder.mFifthLL1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						jumpNextPager(p0);
					}
				});
				if(flagBool){
					viewHolder.mFifthRl1.setVisibility(View.GONE);
					viewHolder.mFifthTv11.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv11.setText(p0.getTitile());
				}else{
					viewHolder.mFifthRl1.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv11.setVisibility(View.GONE);
					viewHolder.mFifthTv1.setVisibility(View.GONE);
					mFinalBitmap.display(viewHolder.mFifthImg1, p0.getPic());
					if(p0.getTitile().equals("")){
						viewHolder.mFifthTv1.setVisibility(View.GONE);
					}else{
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
				if(flagBool1){
					viewHolder.mFifthRl2.setVisibility(View.GONE);
					viewHolder.mFifthTv22.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv22.setText(p1.getTitile());
				}else{
					viewHolder.mFifthRl2.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv22.setVisibility(View.GONE);
					viewHolder.mFifthTv2.setVisibility(View.GONE);
					mFinalBitmap.display(viewHolder.mFifthImg2, p1.getPic());
					if(p1.getTitile().equals("")){
						viewHolder.mFifthTv2.setVisibility(View.GONE);
					}else{
						viewHolder.mFifthTv2.setVisibility(View.VISIBLE);
						viewHolder.mFifthTv2.setText(p1.getTitile());
					}
				}
				final Portal p2=portals.get(2);
				boolean flagBool2=isShowText(p2);
				viewHolder.mFifthLL3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						jumpNextPager(p2);
					}
				});
				if(flagBool2){
					viewHolder.mFifthRl3.setVisibility(View.GONE);
					viewHolder.mFifthTv33.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv33.setText(p2.getTitile());
				}else{
					viewHolder.mFifthRl3.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv33.setVisibility(View.GONE);
					viewHolder.mFifthTv3.setVisibility(View.GONE);
					mFinalBitmap.display(viewHolder.mFifthImg3, p2.getPic());
					if(p2.getTitile().equals("")){
						viewHolder.mFifthTv3.setVisibility(View.GONE);
					}else{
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
				if(flagBool3){
					viewHolder.mFifthRl4.setVisibility(View.GONE);
					viewHolder.mFifthTv44.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv44.setText(p3.getTitile());
				}else{
					viewHolder.mFifthRl4.setVisibility(View.VISIBLE);
					viewHolder.mFifthTv44.setVisibility(View.GONE);
					viewHolder.mFifthTv4.setVisibility(View.GONE);
					mFinalBitmap.display(viewHolder.mFifthImg4, p3.getPic());
					if(p3.getTitile().equals("")){
						viewHolder.mFifthTv4.setVisibility(View.GONE);
					}else{
						viewHolder.mFifthTv4.setVisibility(View.VISIBLE);
						viewHolder.mFifthTv4.setText(p3.getTitile());
					}
				}
			}
			
		}
		// A count outside 1 to 4 reaches none of the branches, so only the divider step above
		// touches the row.
		return convertView;
	}
	//判断是否配置了4张图片
	private boolean isFourImg(ArrayList<Portal> portals) {
		// Checks every portal in the list, not only the first four. It returns true for an empty
		// list.
		for(int i=0;i<portals.size();i++){
			if(portals.get(i).getPic().equals("")){
				return false;
			}
		}
		return true;
	}
	/**
	 * True for any non-empty title, including one made only of spaces.
	 */
	private boolean isShowText(Portal portal) {
		if(portal.getTitile().equals("")){
			return false;
		}
		return true;
	}
	
	//根据布局类型展示单项内容
	private void setDataInView(final Portal portal, final int position) {
		// Expects getView to have hidden all styles already; it reveals one style based on
		// isStyle. Result 0 falls to default and leaves the row with no style visible.
		int style=isStyle(portal);
		switch (style) {
		case 1:
			//当为样式1是，再做一次初始化。
			LinearLayout.LayoutParams ll=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Full-width single image: the divider margins are set to zero here, and getView
			// restores them to 5 dp on the next bind.
			ll.leftMargin=Utils.dip2px(mContext, 0);
			ll.rightMargin=Utils.dip2px(mContext, 0);
			viewHolder.mLine.setLayoutParams(ll);
			// An untitled single picture uses the first-style layout only in list position 0;
			// other positions use the eighth-style layout.
			if(position==0){
				viewHolder.mFirstLayout1.setVisibility(View.VISIBLE);
				mFinalBitmap.display(viewHolder.mFirstImg, portal.getPic());
				viewHolder.mFirstTv.setVisibility(View.GONE);
				viewHolder.mFirstLayout1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						jumpNextPager(portal);
					}
				});
			}else{
				
				// mEightRl and mFirstLayout8 are found by the same id, so resetInitView hides this
				// view as well.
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
		// Picture with a title, but without a usable time and view count: the time and count texts
		// are cleared because a recycled row may still show old values.
		case 2:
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
		// Picture, title, non-empty time and a view count of digits only: time and count are shown
		// behind fixed text prefixes.
		case 3:
			viewHolder.mFirstLayout2.setVisibility(View.VISIBLE);
			viewHolder.mSecondTvTitle.setText(portal.getTitile());
			viewHolder.mSecondSubTitle.setText(portal.getSubtitle());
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
		// Title without a picture: the same layout is used, but the image row is hidden and time
		// and count are cleared.
		case 4:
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
		// Title without a picture, but with a time and a numeric view count: the image row is
		// hidden and time and count are filled.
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
	 * Shows a short toast with the portal's cid, then opens InfoActivity with the cid, picture URL
	 * and title as extras.
	 */
	private void jumpNextPager(Portal p) {
		Toast.makeText(mContext, "cid="+p.getCid(), Toast.LENGTH_SHORT).show();
		Intent i=new Intent(mContext, InfoActivity.class);
		i.putExtra("cid", p.getCid());
		i.putExtra("imgUrl", p.getPic());
		i.putExtra("title", p.getTitile());
		// serviceFlag, passed in by the creator of this adapter, is forwarded unchanged under
		// "service".
		i.putExtra("service", serviceFlag);
		mContext.startActivity(i);
	}
	//返回布局类型
	private int isStyle(Portal portal) {
		// Chooses a style from presence checks: picture only gives 1, picture with title gives 2
		// or 3, title only gives 4 or 5, and neither gives 0. For example, picture "p", title "T",
		// time "x" and view "12" give 3; view "abc" gives 2.
		if(!portal.getPic().equals("")&&portal.getTitile().equals("")){
			return 1;
		}else if(!portal.getPic().equals("")&&!portal.getTitile().equals("")){
			// Only a string of one or more digits counts, so "" and "-1" give −1. A digit string
			// too large for an int, such as "99999999999", passes the regex and makes parseInt
			// throw NumberFormatException.
			int view=portal.getView().matches("\\d+")?Integer.parseInt(portal.getView()):-1;
		    if(!portal.getTime().equals("")&&view>=0)
		    	return 3;
		    else 
		    	return 2;
		}else if(!portal.getTitile().equals("")&&portal.getPic().equals("")){
			int view=portal.getView().matches("\\d+")?Integer.parseInt(portal.getView()):-1;
			if(!portal.getTime().equals("")&&view>=0)
				return 5;
			else
				return 4;
		}
		return 0;
	}
	/**
	 * Called once per newly inflated row to look up every style's views. Later binds reuse these
	 * references from the tag.
	 */
	private void initView(ViewHolder viewHolder, View convertView) {
		viewHolder.mLine=convertView.findViewById(R.id.devider_line);
		viewHolder.mFirstLayout1=(RelativeLayout) convertView.findViewById(R.id.first_style);
		viewHolder.mFirstLayout2=(LinearLayout) convertView.findViewById(R.id.second_style);
		viewHolder.mFirstLayout4=(LinearLayout) convertView.findViewById(R.id.forth_style);
		viewHolder.mFirstLayout5=(LinearLayout) convertView.findViewById(R.id.fifth_style);
		viewHolder.mFirstLayout6=(LinearLayout) convertView.findViewById(R.id.sixth_style);
		viewHolder.mFirstLayout7=(LinearLayout) convertView.findViewById(R.id.seventh_style);
		// mFirstLayout8 and mEightRl (found below) point to the same view because they share
		// R.id.eight_style.
		viewHolder.mFirstLayout8=(RelativeLayout) convertView.findViewById(R.id.eight_style);
		viewHolder.mFirstImg=(ImageView) convertView.findViewById(R.id.first_style_img);
		viewHolder.mFirstTv=(TextView) convertView.findViewById(R.id.first_style_title);
		viewHolder.mSecondTvTitle=(TextView) convertView.findViewById(R.id.second_style_title);
		viewHolder.mSecondRl=(RelativeLayout) convertView.findViewById(R.id.second_rl);
		viewHolder.mSecondTime=(TextView) convertView.findViewById(R.id.second_time);
		viewHolder.mSecondNum=(TextView) convertView.findViewById(R.id.second_num);
		viewHolder.mSecondImg=(ImageView) convertView.findViewById(R.id.second_style_img);
		viewHolder.mSecondSubTitle=(TextView) convertView.findViewById(R.id.second_style_subtitle);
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
		viewHolder.mEightRl=(RelativeLayout) convertView.findViewById(R.id.eight_style);
		viewHolder.mEightImg=(ImageView) convertView.findViewById(R.id.eight_style_img);
		viewHolder.mEightTv=(TextView) convertView.findViewById(R.id.eight_style_title);
	}
	/**
	 * Holds the views of every style in one row, so a recycled row can switch styles without
	 * inflating again.
	 */
	class ViewHolder{
		//first style
		RelativeLayout mFirstLayout1;
		ImageView mFirstImg;
		TextView mFirstTv;
		//second style
		LinearLayout mFirstLayout2;
		TextView mSecondTvTitle,mSecondSubTitle;
		RelativeLayout mSecondRl;
		ImageView mSecondImg;
		LinearLayout mSecondLL1,mSecondLL2,mSecondLL3;
		TextView mThirdTime,mThirdNum,mSecondTime,mSecondNum;
		TextView mThirdTitle,mThirdSubTitle;
		RelativeLayout mThirdRl;
		View mLine;
		
		//fForth style
		LinearLayout mFirstLayout4;
		RelativeLayout mForthRl1,mForthRl2;
		ImageView mForthImg1,mForthImg2;
		TextView mForthTv1,mForthTv2,mForthTv11,mForthTv22;
		
		//Fifth style
		LinearLayout mFirstLayout5;
		RelativeLayout mFifthRl1,mFifthRl2,mFifthRl3,mFifthRl4;
		ImageView mFifthImg1,mFifthImg2,mFifthImg3,mFifthImg4;
		TextView mFifthTv1,mFifthTv2,mFifthTv3,mFifthTv4,mFifthTv11,mFifthTv22,mFifthTv33,mFifthTv44;
		LinearLayout mFifthLL1,mFifthLL2,mFifthLL3,mFifthLL4;
		//Sixth style
		LinearLayout mFirstLayout6;
		RelativeLayout mSixThRl1,mSixThRl2,mSixThRl3;
		ImageView mSixthImg1,mSixthImg2,mSixthImg3;
		TextView mSixthTv1,mSixthTv2,mSixthTv3,mSixthTv11,mSixthTv22,mSixthTv33;
		LinearLayout mSixthLL1,mSixthLL2,mSixthLL3;
		
		//Seventh style
		LinearLayout mFirstLayout7;
		RelativeLayout mSevenRl1,mSevenRl2,mSevenRl3,mSevenRl4;
		CircularImage mSevenImg1,mSevenImg2,mSevenImg3,mSevenImg4;
		TextView mSevenTv1,mSevenTv2,mSevenTv3,mSevenTv4,msevenTv11,msevenTv22,msevenTv33,msevenTv44;
		LinearLayout mSevenLL1,mSevenLL2,mSevenLL3,mSevenLL4;
		//eight style
		RelativeLayout mFirstLayout8;
		RelativeLayout mEightRl;
		ImageView mEightImg;
		TextView mEightTv;
		/**
		 * Hides all seven style containers. Each bind in getView calls this before revealing
		 * exactly one style, so a recycled row never shows two styles.
		 */
		public void resetInitView(){
			mFirstLayout1.setVisibility(View.GONE);
			mFirstLayout2.setVisibility(View.GONE);
			mFirstLayout4.setVisibility(View.GONE);
			mFirstLayout5.setVisibility(View.GONE);
			mFirstLayout6.setVisibility(View.GONE);
			mFirstLayout7.setVisibility(View.GONE);
			mFirstLayout8.setVisibility(View.GONE);
		}
		
	}
	//ViewPager适配器
	public class MyViewPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// One page per banner URL; with no URLs the pager is empty.
			return mImageList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is keyed by its own root view, which is the object returned from
			// instantiateItem.
			return arg0==arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflates each page with no parent, so the layout's root params are not applied; the
			// ViewPager supplies its own params when the page is added.
			View view=LayoutInflater.from(mContext).inflate(R.layout.home_gallery, null);
			ImageView imageview=(ImageView) view.findViewById(R.id.imageView1);
			imageview.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			mFinalBitmap.display(imageview, mImageList.get(position));
			// Inserting at index 0 does not decide the visible order, since the ViewPager
			// positions pages by their item index.
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

	}
	@Override
	public void onPageScrollStateChanged(int arg0) {
		

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		

	}

	/**
	 * Fires for both swipes and timer steps. The dots update first, then mCurrent is set, so the
	 * Handler's next step starts from this page.
	 */
	@Override
	public void onPageSelected(int arg0) {
		resetImg(mLayout, arg0);
		mCurrent=arg0;
	}
	/**
	 * Focuses the dot at the selected index and resets the rest.
	 */
	private void resetImg(LinearLayout layout,int selected){
		for(int i=0;i<mImageList.size();i++){
			// Dots are the first mImageList.size() children of the layout, in the order initPoint
			// added them.
			ImageView imageView=(ImageView) layout.getChildAt(i);
			if(i==selected){
				imageView.setImageResource(R.drawable.dot_focus);
			}else{
				imageView.setImageResource(R.drawable.dot_normal);
			}
		}
	}

}
