/*
 * Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves: a small
 * wheel with only the members the app calls. It shows the adapter's items around the current one;
 * a drag moves the current item by one for each item width the finger travels.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelAdapter;

public class WheelView extends LinearLayout {

	private static final int DEFAULT_OVER_RANGE_ITEMS = 10;
	private static final int DEFAULT_ITEM_SIZE_DP = 20;

	private AbstractWheelAdapter adapter;
	private int currentItem;
	private int overRangeItems = DEFAULT_OVER_RANGE_ITEMS;
	private boolean horizontal;
	private boolean scrolling;
	private float lastTouch;
	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		setHorizintalWhellOrientation(false);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizintalWhellOrientation(false);
	}

	public void setHorizintalWhellOrientation(boolean horizontal) {
		this.horizontal = horizontal;
		setOrientation(horizontal ? HORIZONTAL : VERTICAL);
	}

	/**
	 * How many items show on each side of the current one.
	 */
	public void setOverRangeVisibleViewsAmount(int amount) {
		overRangeItems = amount;
		showItems();
	}

	public void setViewAdapter(AbstractWheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		showItems();
	}

	/**
	 * Clamps the index to the adapter's items; listeners hear of a change only.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			showItems();
			for (OnWheelChangedListener listener : new LinkedList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, currentItem);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return false;
		}
		float position = horizontal ? event.getX() : event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastTouch = position;
			scrolling = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger back (left or up) brings the following items in.
			int itemSize = getItemSize();
			int steps = (int) ((lastTouch - position) / itemSize);
			if (steps != 0) {
				lastTouch -= steps * itemSize;
				setCurrentItem(currentItem + steps);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The finish is reported as soon as the finger lifts; the library's wheel first lets a
			// fling run and snap to the nearest item, and only then reports the scroll finished.
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : scrollingListeners) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	private int getItemSize() {
		if (getChildCount() > 0) {
			int size = horizontal ? getChildAt(0).getWidth() : getChildAt(0).getHeight();
			if (size > 0) {
				return size;
			}
		}
		return Math.round(DEFAULT_ITEM_SIZE_DP * getResources().getDisplayMetrics().density);
	}

	private void showItems() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		int first = Math.max(0, currentItem - overRangeItems);
		int last = Math.min(adapter.getItemsCount() - 1, currentItem + overRangeItems);
		for (int i = first; i <= last; i++) {
			// convertView is always null here, so every visible item view is built again on each
			// change, while the library's wheel hands back recycled item views.
			addView(adapter.getItem(i, null, this));
		}
	}
}
