/*
 * Extends ListView so a row's front view can be dragged sideways and left open, or fire a dismiss
 * callback, according to the swipe mode and actions from XML attributes or setters. A gesture
 * first passes dispatchTouchEvent, which records the pressed row and its front. Then
 * onInterceptTouchEvent or onTouchEvent take over once checkSwipe accepts a horizontal drag,
 * moving the front within clamp's range until release. openAnimate, closeAnimate and dismiss keep
 * openedPosition, the one open row, and move fronts through moveFront. Because rows are recycled,
 * layoutChildren reapplies each visible front's offset from openedPosition after every layout, and
 * the data observer drops openedPosition whenever the adapter's data changes.
 */
package com.elrinex.myview.swipelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.king.school.R;

/**
 * 可以横向滑动条目、露出条目后面按钮的ListView
 * <p>
 * 每个条目有前视图(front)和后视图(back): 前视图盖在后视图上面, 横向拖动超过touchSlop时前视图
 * 跟着手指移动, 松手时拖过一半就打开(停在偏移处), 否则收回。前视图按 swipeFrontView 属性的id找,
 * 没有就找 R.id.front, 再没有就取条目里最上层(最后一个)的子View。
 * <p>
 * 打开时前视图的位移 = 条目宽度 - offset, 例如 setOffsetLeft(宽度*4/5) 时左滑露出右边1/5。
 * 同一时间只打开一个条目, 点到别的条目或数据变化时收回。
 */
public class SwipeListView extends ListView {

	/**
	 * These match the integer read for the swipeMode attribute in init; checkSwipe and clamp test
	 * them to allow left drags, right drags, or neither.
	 */
	public final static int SWIPE_MODE_NONE = 0;
	public final static int SWIPE_MODE_BOTH = 1;
	public final static int SWIPE_MODE_RIGHT = 2;
	public final static int SWIPE_MODE_LEFT = 3;

	/**
	 * With REVEAL the front stays at its open offset on release; with DISMISS the front snaps back
	 * and onDismiss fires.
	 */
	public final static int SWIPE_ACTION_REVEAL = 0;
	public final static int SWIPE_ACTION_DISMISS = 1;

	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;
	/**
	 * Zero offsets make an open row's front slide its full width away; see openTranslation.
	 */
	private float offsetLeft = 0;
	private float offsetRight = 0;
	private long animationTime;
	private boolean swipeOpenOnLongPress = true;
	private int swipeFrontView = 0;

	private BaseSwipeListViewListener swipeListViewListener;

	/**
	 * Set on ACTION_DOWN in dispatchTouchEvent and read for the rest of that gesture; downFront
	 * stays null for a header, footer or unswipeable position, which blocks any swipe.
	 */
	private int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private View downRow;
	private View downFront;
	private boolean swiping;
	/**
	 * The front's offset when the drag started, so dragging an already open row continues from
	 * where it rests instead of jumping to the finger.
	 */
	private float startTranslation;
	/**
	 * Only the most recently animated front is tracked; layoutChildren leaves it alone so a
	 * running animation is not cut short.
	 */
	private View animatingFront;

	// 当前打开的条目, 以及它是向右打开的(否则向左)
	private int openedPosition = INVALID_POSITION;
	private boolean openedRight;

	private ListAdapter observedAdapter;
	/**
	 * Positions can shift when the data changes, so the open row is forgotten; the next
	 * layoutChildren then moves every visible front back to 0.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			openedPosition = INVALID_POSITION;
		}

		@Override
		public void onInvalidated() {
			openedPosition = INVALID_POSITION;
		}
	};

	public SwipeListView(Context context) {
		super(context);
		init(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// The platform's short animation time is the default when attrs is null or the attribute
		// is absent.
		animationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
			swipeMode = a.getInt(R.styleable.SwipeListView_swipeMode, SWIPE_MODE_BOTH);
			swipeActionLeft = a.getInt(R.styleable.SwipeListView_swipeActionLeft, SWIPE_ACTION_REVEAL);
			swipeActionRight = a.getInt(R.styleable.SwipeListView_swipeActionRight, SWIPE_ACTION_REVEAL);
			offsetLeft = a.getDimension(R.styleable.SwipeListView_swipeOffsetLeft, 0);
			offsetRight = a.getDimension(R.styleable.SwipeListView_swipeOffsetRight, 0);
			animationTime = a.getInteger(R.styleable.SwipeListView_swipeAnimationTime, (int) animationTime);
			swipeOpenOnLongPress = a.getBoolean(R.styleable.SwipeListView_swipeOpenOnLongPress, true);
			swipeFrontView = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
			a.recycle();
		}
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 长按打开条目; 调用者自己设置了长按监听时以调用者的为准
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!swipeOpenOnLongPress || !isSwipeable(position)) {
					return false;
				}
				// Opens to the right only in right-only mode, otherwise to the left; returning
				// true keeps the long press from also becoming a click.
				openAnimate(position, swipeMode == SWIPE_MODE_RIGHT);
				return true;
			}
		});
	}

	/** 滑动方式: 0不能滑, 1左右都可以, 2只能右滑, 3只能左滑 */
	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/** 左滑的动作: 0露出后视图, 1滑开即删除(回调onDismiss) */
	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	/** 左滑打开后前视图还留在屏幕上的宽度 */
	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	/** 打开/收回的动画时间(毫秒), 0为直接到位 */
	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	/** 长按条目时是否打开它 */
	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered first so its changes no longer reset openedPosition.
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataObserver);
		}
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		openedPosition = INVALID_POSITION;
		super.setAdapter(adapter);
	}

	/**
	 * 删除条目: 条目收回原位, 然后回调 onDismiss(位置); 数据由调用者自己删除并刷新。
	 */
	public void dismiss(int position) {
		if (openedPosition == position) {
			openedPosition = INVALID_POSITION;
		}
		View front = frontAt(position);
		// The front snaps to 0 without animation before onDismiss, so the row is at rest when the
		// caller removes the item and refreshes.
		if (front != null) {
			stopAnimation(front);
			front.setTranslationX(0);
		}
		if (swipeListViewListener != null) {
			swipeListViewListener.onDismiss(new int[] { position });
		}
	}

	/** 收回条目 */
	public void closeAnimate(int position) {
		if (openedPosition == position) {
			openedPosition = INVALID_POSITION;
		}
		View front = frontAt(position);
		if (front != null) {
			moveFront(front, 0);
		}
	}

	private void openAnimate(int position, boolean right) {
		// Opening a different row first closes the current one.
		if (openedPosition != INVALID_POSITION && openedPosition != position) {
			closeAnimate(openedPosition);
		}
		View row = rowAt(position);
		// A row outside the visible range cannot be opened; the method returns before
		// openedPosition is set.
		if (row == null) {
			return;
		}
		openedPosition = position;
		openedRight = right;
		View front = findFrontView(row);
		if (front != null) {
			moveFront(front, openTranslation(row, right));
		}
	}

	private void moveFront(final View front, float x) {
		stopAnimation(front);
		// A zero or negative time jumps straight to x.
		if (animationTime <= 0) {
			front.setTranslationX(x);
		} else {
			animatingFront = front;
			front.animate().translationX(x).setDuration(animationTime).withEndAction(new Runnable() {
				@Override
				public void run() {
					// Clears the marker only if no later animation on another front has replaced
					// it.
					if (animatingFront == front) {
						animatingFront = null;
					}
				}
			});
		}
	}

	private void stopAnimation(View front) {
		front.animate().cancel();
		if (animatingFront == front) {
			animatingFront = null;
		}
	}

	private float openTranslation(View row, boolean right) {
		// Falls back to the list's width when the row has no width yet. E.g. width 720 with
		// offsetRight 180 gives +540, offsetLeft 180 gives -540, and an offset wider than the row
		// gives 0 through Math.max.
		int w = row.getWidth() > 0 ? row.getWidth() : getWidth();
		return right ? Math.max(0, w - offsetRight) : -Math.max(0, w - offsetLeft);
	}

	private boolean isSwipeable(int position) {
		// Header and footer positions are excluded, as is INVALID_POSITION from pointToPosition.
		return swipeMode != SWIPE_MODE_NONE && position != INVALID_POSITION
				&& position >= getHeaderViewsCount()
				&& position < getCount() - getFooterViewsCount();
	}

	private View rowAt(int position) {
		// Only visible rows exist as children, so positions above the first visible one or past
		// the last child give null.
		int index = position - getFirstVisiblePosition();
		if (index < 0 || index >= getChildCount()) {
			return null;
		}
		return getChildAt(index);
	}

	private View frontAt(int position) {
		View row = rowAt(position);
		return row == null ? null : findFrontView(row);
	}

	private View findFrontView(View row) {
		View front = null;
		if (swipeFrontView != 0) {
			front = row.findViewById(swipeFrontView);
		}
		if (front == null) {
			front = row.findViewById(R.id.front);
		}
		// The last child is used only when the row has at least two children; a single-child row
		// with neither id has no front and can't be swiped.
		if (front == null && row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
			ViewGroup g = (ViewGroup) row;
			front = g.getChildAt(g.getChildCount() - 1);
		}
		return front;
	}

	/**
	 * 条目被复用或重新布局后, 让每个前视图的位置和"哪个条目是打开的"一致。
	 */
	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			int position = first + i;
			if (!isSwipeable(position)) {
				continue;
			}
			View row = getChildAt(i);
			View front = findFrontView(row);
			// The front under the finger and the animating one are skipped so a layout pass during
			// a drag or animation doesn't make them jump.
			if (front == null || (swiping && front == downFront) || front == animatingFront) {
				continue;
			}
			// A recycled view may still carry an offset from another position, so each other front
			// is set to match openedPosition.
			float x = position == openedPosition ? openTranslation(row, openedRight) : 0;
			if (front.getTranslationX() != x) {
				stopAnimation(front);
				front.setTranslationX(x);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			// Recorded before children see the event, so checkSwipe and onTouchEvent always work
			// on this gesture's row.
			downPosition = pointToPosition((int) downX, (int) downY);
			downRow = null;
			downFront = null;
			if (isSwipeable(downPosition)) {
				downRow = rowAt(downPosition);
				downFront = downRow == null ? null : findFrontView(downRow);
			}
			// 点到别的条目时收回已打开的条目
			if (openedPosition != INVALID_POSITION && openedPosition != downPosition) {
				closeAnimate(openedPosition);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true here takes the rest of the gesture away from the row's child views once
		// the drag qualifies.
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping && checkSwipe(ev)) {
			startSwipe();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (!swiping && action == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
			startSwipe();
			// 取消ListView自己对这次按下的处理(按下状态, 长按)
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!swiping) {
			return super.onTouchEvent(ev);
		}
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// E.g. a row open to the left at -540 starts with startTranslation -540; a finger
			// moved 100 px right gives -440, which clamp keeps inside the allowed range.
			downFront.setTranslationX(clamp(startTranslation + ev.getX() - downX));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel always closes the row, since both open branches test for ACTION_UP.
			swiping = false;
			float x = downFront.getTranslationX();
			float left = openTranslation(downRow, false);
			float right = openTranslation(downRow, true);
			// left < 0 skips the left branch when the opening width is 0. With left at -540,
			// release past -270 opens or dismisses, release at -200 closes.
			if (action == MotionEvent.ACTION_UP && left < 0 && x < left / 2) {
				if (swipeActionLeft == SWIPE_ACTION_DISMISS) {
					dismiss(downPosition);
				} else {
					openAnimate(downPosition, false);
				}
			} else if (action == MotionEvent.ACTION_UP && right > 0 && x > right / 2) {
				if (swipeActionRight == SWIPE_ACTION_DISMISS) {
					dismiss(downPosition);
				} else {
					openAnimate(downPosition, true);
				}
			} else {
				closeAnimate(downPosition);
			}
			break;
		}
		return true;
	}

	private boolean checkSwipe(MotionEvent ev) {
		if (downFront == null) {
			return false;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// The horizontal distance must pass touchSlop and beat the vertical one, so vertical
		// scrolls stay with the ListView.
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		if (downFront.getTranslationX() != 0) {
			// 已打开的条目往哪边拖都可以(收回)
			return true;
		}
		// A closed row may only start moving in a direction the mode allows.
		if (dx < 0) {
			return swipeMode == SWIPE_MODE_BOTH || swipeMode == SWIPE_MODE_LEFT;
		}
		return swipeMode == SWIPE_MODE_BOTH || swipeMode == SWIPE_MODE_RIGHT;
	}

	private void startSwipe() {
		swiping = true;
		stopAnimation(downFront);
		startTranslation = downFront.getTranslationX();
		// Keeps parent views from intercepting the rest of this gesture.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private float clamp(float x) {
		float min = 0;
		float max = 0;
		// A direction the mode forbids keeps 0 as its limit; in left-only mode the range is from
		// the left open offset up to 0.
		if (swipeMode == SWIPE_MODE_BOTH || swipeMode == SWIPE_MODE_LEFT) {
			min = openTranslation(downRow, false);
		}
		if (swipeMode == SWIPE_MODE_BOTH || swipeMode == SWIPE_MODE_RIGHT) {
			max = openTranslation(downRow, true);
		}
		return Math.max(min, Math.min(max, x));
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		// The listener gets the raw list position, header views included, and the normal item
		// click still runs after it.
		if (swipeListViewListener != null && isSwipeable(position)) {
			swipeListViewListener.onClickFrontView(position);
		}
		return super.performItemClick(view, position, id);
	}

}
