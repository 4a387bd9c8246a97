/*
 * A wheel holds an adapter and a current index. It draws the middle row and the rows around it,
 * shifted by the current drag. Each touch move adds to dragOffset, and each half-row of drag steps
 * the index by one through setCurrentItem. setCurrentItem wraps or clamps the index and tells the
 * change listeners. Scroll listeners get one start on the first move of a gesture and one finish
 * on release or cancel. On release the offset is dropped, so the text snaps back to whole rows.
 */
package com.evvinex.zhjs.view.timechoose;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain wheel: shows its adapter's items in a column with the current one in the middle, moves
 * by dragging up or down, and tells its listeners when the current item changes and when a drag
 * starts and ends.
 */
public class WheelView extends View {

	/** Rows shown at once; the middle one is the current item. */
	private static final int VISIBLE_ITEMS = 5;

	/** Text size in px; WheelMain sets it from the screen height. */
	public int textSize = 40;

	private WheelAdapter adapter;
	/**
	 * The index into the adapter, starting at 0. Change it only through setCurrentItem, so that
	 * listeners are told.
	 */
	private int currentItem;
	private boolean cyclic;
	private String label;

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();

	private float lastY;
	/**
	 * Pixels dragged since the last item step. It is always added to each row's drawn position.
	 */
	private float dragOffset;
	/**
	 * Makes sure scroll start and finish are each sent once per gesture.
	 */
	private boolean scrolling;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		itemPaint.setColor(Color.GRAY);
		itemPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.LTGRAY);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// A shorter new adapter pulls the current item to its last row through setCurrentItem, so
		// listeners hear of it. An empty adapter leaves the index as it is.
		if (adapter != null && currentItem >= adapter.getItemsCount()) {
			setCurrentItem(adapter.getItemsCount() - 1);
		}
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Makes index the current item (wrapped when cyclic, else kept inside the list) and tells the listeners. */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (cyclic) {
			// Wraps both ways. With 12 items, -1 becomes 11 and 12 becomes 0.
			index = ((index % count) + count) % count;
		} else {
			// Clamps instead. With 12 items, 15 becomes 11 and -3 becomes 0.
			index = Math.max(0, Math.min(count - 1, index));
		}
		// Listeners fire only on a real change, with the old and new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, currentItem);
			}
			invalidate();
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

	public void removeScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.remove(listener);
	}

	private int itemHeight() {
		// A row is twice the text size: at the default 40 px, 80 px.
		return textSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Asks for five rows, 400 px at the default size, within what the parent allows.
		int height = resolveSize(itemHeight() * VISIBLE_ITEMS, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null) {
			return;
		}
		itemPaint.setTextSize(textSize);
		currentPaint.setTextSize(textSize);
		int h = itemHeight();
		float centerY = getHeight() / 2f;
		float x = getWidth() / 2f;
		// Two lines frame the middle row, which holds the current item.
		canvas.drawLine(0, centerY - h / 2f, getWidth(), centerY - h / 2f, linePaint);
		canvas.drawLine(0, centerY + h / 2f, getWidth(), centerY + h / 2f, linePaint);
		int count = adapter.getItemsCount();
		// Runs from -3 to 3: the five shown rows plus one more on each side, so rows sliding in
		// during a drag are already drawn.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			// Only a cyclic wheel wraps here. A non-cyclic index past either end gets null from
			// the adapter and is skipped.
			if (cyclic && count > 0) {
				index = ((index % count) + count) % count;
			}
			String text = adapter.getItem(index);
			if (text == null) {
				continue;
			}
			if (i == 0 && label != null) {
				text = text + label;
			}
			// Each row's centre is moved by the drag, and textSize / 3 lowers the baseline so the
			// text sits roughly centred. For example, with a height of 400 and a size of 40, row 1
			// is at 200 + 80 + 13.3 = 293.3.
			float baseline = centerY + i * h + dragOffset + textSize / 3f;
			canvas.drawText(text, x, baseline, i == 0 ? currentPaint : itemPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				// Keeps a parent such as a scrolling container from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scrolling) {
					scrolling = true;
					for (OnWheelScrollListener l : scrollingListeners) {
						l.onScrollingStarted(this);
					}
				}
				dragOffset += event.getY() - lastY;
				lastY = event.getY();
				int h = itemHeight();
				// Dragging down by a row shows the previous item, dragging up the next one.
				while (dragOffset >= h / 2f && canMove(-1)) {
					dragOffset -= h;
					setCurrentItem(currentItem - 1);
				}
				while (dragOffset <= -h / 2f && canMove(1)) {
					dragOffset += h;
					setCurrentItem(currentItem + 1);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Dropping the leftover offset snaps the rows back into place on release.
				dragOffset = 0;
				if (scrolling) {
					scrolling = false;
					for (OnWheelScrollListener l : scrollingListeners) {
						l.onScrollingFinished(this);
					}
				}
				invalidate();
				break;
		}
		// Returning true for every action, ACTION_DOWN included, makes sure the move and up events
		// come to this view.
		return true;
	}

	/**
	 * A non-cyclic wheel can't step past its first or last item. A drag beyond that only adds to
	 * the offset until release.
	 */
	private boolean canMove(int step) {
		int next = currentItem + step;
		return cyclic || (next >= 0 && next < adapter.getItemsCount());
	}
}
