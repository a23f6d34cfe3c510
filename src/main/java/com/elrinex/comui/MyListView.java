/*
 * Runs a pull-to-refresh state machine over one header view. A touch that starts with the first
 * row visible records startY; each move turns the drag into header top padding at a third of the
 * finger distance, and the state goes DONE, then PULL_To_REFRESH, then RELEASE_To_REFRESH as the
 * drag grows, and REFRESHING on release past the threshold. The refresh ends only when the caller
 * invokes onRefreshComplete, which resets to DONE. Separately, onScrollChanged slides and fades an
 * outer tab bar and shrinks the pager's top padding by how far the first row has scrolled.
 */
package com.elrinex.comui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.king.school.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的ListView
 * <p>
 * 自己只加一个头部(R.layout.head), 所以没有别的头部时 getHeaderViewsCount()==1。
 * 设置了 OnRefreshListener 才能下拉: 头部拉出超过自身高度后松开就回调 onRefresh,
 * 数据加载完后调用 onRefreshComplete 收起头部。加载更多由各页面自己的 footer 处理。
 * <p>
 * setLayoutAndViewPager 传入外面的标签栏和ViewPager时, 列表往上滚动标签栏随之上移并渐隐,
 * ViewPager 的上边距跟着减小; 滚回顶部时还原。
 */
public class MyListView extends ListView {

	/**
	 * Header states; only onTouchEvent and onRefreshComplete change them, and
	 * changeHeaderViewByState redraws the header for the current one.
	 */
	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;

	// 实际的padding的距离与界面上偏移距离的比例
	private final static int RATIO = 3;

	private LinearLayout headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	// 用于保证startY的值在一个完整的touch事件中只被记录一次
	private boolean isRecored;
	/**
	 * Natural header height, measured once in init; a top padding of minus this value hides the
	 * header completely.
	 */
	private int headContentHeight;
	private int startY;
	private int state;
	/**
	 * Set when the drag crosses the release threshold, so the next fall back to PULL_To_REFRESH
	 * plays the reverse arrow turn once.
	 */
	private boolean isBack;
	/**
	 * False until a listener is set; until then onTouchEvent only forwards to ListView.
	 */
	private boolean isRefreshable;

	private OnRefreshListener refreshListener;

	private ViewPager mPager;
	private LinearLayout mLayout;
	/**
	 * The pager's top padding captured when it is set, or -1 with no pager; the shrinking is
	 * skipped unless this is positive.
	 */
	private int pagerPaddingTop = -1;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, this, false);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		// Measured by hand because the header is not laid out yet, and its height is needed now to
		// hide it.
		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the header's height pushes the whole header above the
		// top of the list.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		// Passing false keeps the header out of item selection and click handling.
		addHeaderView(headView, null, false);

		// Turns the arrow half a turn around its center in 250 ms and holds the end pose, played
		// on reaching release-to-refresh.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		// Turns the arrow back in 200 ms when the drag falls below the threshold again.
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		// Starts idle and not pullable until setonRefreshListener is called.
		state = DONE;
		isRefreshable = false;
	}

	/**
	 * 传入外层的ViewPager和标签栏, 两者都不为空时滚动列表会移动/渐隐标签栏; 传null则不处理。
	 */
	public void setLayoutAndViewPager(ViewPager pager, LinearLayout layout) {
		this.mPager = pager;
		this.mLayout = layout;
		// Read once here, so the pager's padding should be final before this call; the scroll
		// handler later sets padding from this stored value.
		this.pagerPaddingTop = pager == null ? -1 : pager.getPaddingTop();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mPager == null || mLayout == null) {
			return;
		}
		// Zero before the bar is laid out; returning then also avoids a division by zero in the
		// alpha.
		int h = mLayout.getHeight();
		if (h <= 0) {
			return;
		}
		// 列表已经往上滚过的距离, 超过标签栏高度就按标签栏高度算
		int scrolled = h;
		if (getFirstVisiblePosition() == 0 && getChildCount() > 0) {
			// The first child's top goes negative as the list scrolls up, and clamping keeps the
			// result within 0..h. Example: h = 120 and top = -45 give 45, so the bar moves up 45
			// px with alpha 1 - 45/120 = 0.625.
			scrolled = Math.max(0, Math.min(h, -getChildAt(0).getTop()));
		}
		mLayout.setTranslationY(-scrolled);
		mLayout.setAlpha(1f - (float) scrolled / h);
		if (pagerPaddingTop > 0) {
			// Example: a captured padding of 150 with 45 scrolled gives a pager top padding of
			// 105; it never drops below 0.
			int top = Math.max(0, pagerPaddingTop - scrolled);
			// Setting only on change avoids a layout request on every scroll frame.
			if (mPager.getPaddingTop() != top) {
				mPager.setPadding(mPager.getPaddingLeft(), top, mPager.getPaddingRight(),
						mPager.getPaddingBottom());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshable) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only a press with the first row showing can start a pull, and isRecored keeps
				// the start point fixed for the rest of the gesture.
				if (getFirstVisiblePosition() == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A release during REFRESHING changes nothing; the header stays open until
				// onRefreshComplete.
				if (state != REFRESHING) {
					// Released short of the threshold: the header collapses to DONE with no
					// refresh.
					if (state == PULL_To_REFRESH) {
						state = DONE;
						changeHeaderViewByState();
					}
					// Released past the threshold: the header opens at full height and the
					// listener is called.
					if (state == RELEASE_To_REFRESH) {
						state = REFRESHING;
						changeHeaderViewByState();
						onRefresh();
					}
				}
				// Both flags are reset so the next gesture records a fresh start point.
				isRecored = false;
				isBack = false;
				break;

			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// A move can also start the pull, for a gesture that began lower down and scrolled
				// the first row into view; the start point is taken where that happens.
				if (!isRecored && getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = tempY;
				}
				// The header is left alone while refreshing or before a start point exists.
				if (state != REFRESHING && isRecored) {
					// 正在拉的时候不让外层(ViewPager等)把事件抢走
					if (tempY - startY > 0 && getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					// 可以松手去刷新了
					if (state == RELEASE_To_REFRESH) {
						// Keeps the list pinned to its first row while the header is being pulled.
						setSelection(0);
						// With RATIO 3 and a 60 px header the threshold is a 180 px drag; integer
						// division makes a 179 px drag give 59, so it falls back to
						// PULL_To_REFRESH.
						if (((tempY - startY) / RATIO < headContentHeight) && (tempY - startY) > 0) {
							// 往上推了, 推到了头部部分遮住的程度
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						} else if (tempY - startY <= 0) {
							// 一下子推到顶了
							state = DONE;
							changeHeaderViewByState();
						}
					}
					// 还没有到达显示松开刷新的时候
					if (state == PULL_To_REFRESH) {
						setSelection(0);
						// Reaching the threshold sets isBack, so the arrow turns back if the drag
						// shrinks again later.
						if ((tempY - startY) / RATIO >= headContentHeight) {
							state = RELEASE_To_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (tempY - startY <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					}
					// A downward drag from idle enters PULL_To_REFRESH; an upward or zero drag
					// leaves the header hidden.
					if (state == DONE) {
						if (tempY - startY > 0) {
							state = PULL_To_REFRESH;
							changeHeaderViewByState();
						}
					}
					// The top padding grows from -headContentHeight by a third of the drag: a 60
					// px header with a 90 px drag gives -60 + 30 = -30, half shown.
					if (state == PULL_To_REFRESH) {
						headView.setPadding(0, -1 * headContentHeight + (tempY - startY) / RATIO, 0, 0);
					}
					if (state == RELEASE_To_REFRESH) {
						// Past the threshold the padding turns positive, adding space above the
						// header as the drag continues.
						headView.setPadding(0, (tempY - startY) / RATIO - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		// The event always reaches ListView, so normal scrolling and item clicks work whether or
		// not a pull is active.
		return super.onTouchEvent(event);
	}

	// 当状态改变时候, 调用该方法以更新界面
	private void changeHeaderViewByState() {
		// Only REFRESHING and DONE set the padding here; the pull states leave it to onTouchEvent,
		// which sets it from the drag right after.
		switch (state) {
		case RELEASE_To_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextview.setText("松开刷新");
			break;
		case PULL_To_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextview.setVisibility(View.VISIBLE);
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			// 是由RELEASE_To_REFRESH状态转变来的
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextview.setText("下拉刷新");
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural height for the whole refresh.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextview.setText("正在刷新...");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		case DONE:
			// Hides the header again, the same way init does.
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextview.setText("下拉刷新");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Setting any listener, even null, turns pulling on; onRefresh then skips a null listener.
	 */
	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		isRefreshable = true;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 刷新结束(成功或失败都要调用), 收起头部并记下更新时间。没在刷新时调用也没关系。
	 */
	public void onRefreshComplete() {
		// Forces DONE from any state, then stamps the current local time to the minute in the
		// last-updated text.
		state = DONE;
		lastUpdatedTextView.setText("最近更新:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		changeHeaderViewByState();
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	// 估计headView的width以及height
	private void measureView(View child) {
		// With no params yet, full width and wrapped height are assumed, as the header gets inside
		// the list.
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// A spec size of 0 with a match or wrap width gives an unspecified width, so the content
		// measures its own width.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A fixed height in the params is measured exactly; otherwise the height is left
		// unspecified so the content decides it.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
