/*
 * Measures a grid RecyclerView from its item sizes so it can report a definite width and height.
 * onMeasure walks every position, calls measureChild to fill the shared childSize array, and adds
 * one item extent per row (vertical) or per column (horizontal). An EXACTLY spec from the parent
 * replaces the computed size on that axis.
 */
package com.solravik.newpms.picselect;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 测量时按子项尺寸计算整体宽高的 GridLayoutManager
 */
public class FullyGridLayoutManager extends GridLayoutManager{


	public final RecyclerView.State state = new RecyclerView.State();
	/**
	 * Scratch output that measureChild writes into: index 0 is measured width plus left and right
	 * margins, index 1 is height plus top and bottom margins. If a call throws, the previous
	 * values stay and are added again.
	 */
	public int[] childSize = new int[2];

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FullyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }



	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State layoutState, int widthSpec, int heightSpec) {
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);
		int width = 0;
		int height = 0;
		int count = getItemCount();
		int span = getSpanCount();
		for (int i = 0; i < count; i++) {
			measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
					 	 View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),childSize);

			// Adds one extent at each index that starts a row or column, and the cross axis takes
			// the first item's size. For example, 7 items with span 3 in vertical mode add heights
			// at 0, 3 and 6, which is three item heights.
			if (getOrientation() == HORIZONTAL) {
				if (i % span == 0) {
					width = width + childSize[0];
				}
				if (i == 0) {
					height = childSize[1];
				}
			} else {
				if (i % span == 0) {
					height = height + childSize[1];
				}
				if (i == 0) {
					width = childSize[0];
				}
			}
		}

		// With AT_MOST or UNSPECIFIED the summed size is kept, even when it exceeds an AT_MOST
		// limit.
		width = widthMode == View.MeasureSpec.EXACTLY ? widthSize : width;
		height = heightMode == View.MeasureSpec.EXACTLY ? heightSize : height;
		// 设置最终测量宽高
		setMeasuredDimension(width, height);
	}

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec,
							  int heightSpec, int[] measuredDimension) {
        try {
			if(position < getItemCount()){
				// 取第一个子项视图测量，测量后回收
				View view = recycler.getViewForPosition(0);
				if (view != null) {
					RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

					// The child specs combine the given spec, this manager's padding and the
					// view's layout params. An exception is printed and swallowed, which leaves
					// measuredDimension unchanged.
					int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
							getPaddingLeft() + getPaddingRight(), p.width);

					int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
							getPaddingBottom() + getPaddingTop(), p.height);

					view.measure(childWidthSpec, childHeightSpec);

					measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
					measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin
							+ p.topMargin;
					recycler.recycleView(view);
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
