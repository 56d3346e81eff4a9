/*
 * Measures every row the adapter would produce, takes the widest, and gives that plus padding to
 * ListView as an exact width before ListView measures itself.
 */
package com.solravik.newpms.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView as wide as its widest row (within what the parent allows), for drop-down popups
 * whose width is wrap_content.
 */
public class ListViewAdaptWidth extends ListView {

	public ListViewAdaptWidth(Context context) {
		super(context);
	}

	public ListViewAdaptWidth(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewAdaptWidth(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An EXACTLY width is kept; AT_MOST caps the computed width at the parent's size, and
		// UNSPECIFIED uses it as it is.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int width = getPaddingLeft() + getPaddingRight() + widestRow();
			if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
				width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
			}
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int widestRow() {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return 0;
		}
		int widest = 0;
		// One reusable row per view type is handed back as convertView so the adapter can recycle
		// it; types out of range share slot 0. With no adapter or no rows the row width is 0.
		View[] scrap = new View[Math.max(1, adapter.getViewTypeCount())];
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			int type = adapter.getItemViewType(i);
			int slot = type < 0 || type >= scrap.length ? 0 : type;
			View row = adapter.getView(i, scrap[slot], this);
			scrap[slot] = row;
			// Rows without layout params get the list's defaults before being measured with no
			// width limit.
			if (row.getLayoutParams() == null) {
				row.setLayoutParams(generateDefaultLayoutParams());
			}
			row.measure(unspecified, unspecified);
			widest = Math.max(widest, row.getMeasuredWidth());
		}
		return widest;
	}
}
