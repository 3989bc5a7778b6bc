/*
 * Lays its children side by side, each as wide as the container, and shows one at a time by
 * scrolling to that child's offset. Horizontal drags are taken from the children only while
 * canTouchMove is set, and the finger's travel on release picks the neighbouring page. Swipes and
 * moveToScreen calls go through the same clamp and scroll, and the listener hears of the new page
 * when notify is true.
 */
package com.welrarix.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.welrarix.listener.OnHomeViewChangeListener;

/**
 * 首页的页面容器：子页面横向并排，每次显示一页，可左右滑动切换
 */
public class ItemViewGroup extends ViewGroup {
	private int currentScreen = 0;
	private boolean canTouchMove = false;
	private float downX, downY;
	private int touchSlop;
	private OnHomeViewChangeListener mListener;

	public ItemViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCanTouchMove(boolean canTouchMove) {
		this.canTouchMove = canTouchMove;
	}

	public void setOnHomeViewChangeListener(OnHomeViewChangeListener listener) {
		mListener = listener;
	}

	/** 显示第whichScreen页，notify为true时把新页面告知监听者 */
	public void moveToScreen(int whichScreen, boolean notify) {
		// Clamps to a valid page. With 5 children, 7 becomes 4 and -1 becomes 0. With no children
		// the upper bound is -1, and max turns it into 0.
		currentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		// Jumps without animation. Before the first layout getWidth() is 0, so onLayout applies
		// the offset again.
		scrollTo(currentScreen * getWidth(), 0);
		if (notify && mListener != null) {
			mListener.onHomeViewChange(currentScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			// Each child gets the container's own specs, so it is measured as wide and as tall as
			// the container.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		// Reapplies the page offset for the current width; for example, page 2 in a 360-pixel-wide
		// container scrolls to x = 720.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// Takes over only a drag that has passed the touch slop and moves more sideways than
			// up or down, so vertical scrolling inside children still works.
			return canTouchMove && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canTouchMove) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - downX;
			// dx is measured from downX, recorded on ACTION_DOWN in onInterceptTouchEvent. A
			// leftward move (negative dx) past the slop goes to the next page, and a rightward one
			// goes to the previous page; the edge pages stay put.
			if (dx < -touchSlop && currentScreen < getChildCount() - 1) {
				moveToScreen(currentScreen + 1, true);
			} else if (dx > touchSlop && currentScreen > 0) {
				moveToScreen(currentScreen - 1, true);
			}
		}
		// Returning true keeps the rest of the gesture coming here, up to ACTION_UP.
		return true;
	}
}
