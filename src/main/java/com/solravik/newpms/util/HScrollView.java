/*
 * Horizontal scroll view that passes each change of its scroll offset to one listener, so a caller
 * can copy the offset onto other scroll views.
 */
package com.solravik.newpms.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 横向滚动体，滚动时通知监听者，用来让几个滚动体一起动
 */
public class HScrollView extends HorizontalScrollView {

	/**
	 * One listener at a time; setting another replaces it and null stops the notifications.
	 */
	private HScrollViewListener scrollViewListener = null;

	public interface HScrollViewListener {
		void onScrollChanged(HScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	public HScrollView(Context context) {
		super(context);
	}

	public HScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollViewListener(HScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// Super runs first, so the view has already moved to x when the listener is called.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
