/*
 * Draws one day cell of the room-status calendar: a background rectangle and a centred date label.
 * Their colours depend on the dark, selected, focused, today and active-month flags set by
 * setData. onDraw recomputes an inset rectangle and hands it, through the shared rect and Paint
 * fields, to drawDayView and then drawDayNumber. A touch down marks the cell as pressed and
 * redraws it, cancel clears the mark, and up clears it and notifies the OnItemClick listener if
 * one is set.
 */
package com.solravik.newpms.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.solravik.newpms.App;
import com.solravik.newpms.R;

/**
 * 房态视图内部的日历控件
 */
public class WidgetRoomStatusCell extends View {
	private OnItemClick itemClick = null;

	/**
	 * One Paint is shared by both draw steps, so each step resets the shader or colour it depends
	 * on.
	 */
	private Paint pt = new Paint();
	private RectF rect = new RectF();

	private String sDate = "";
	private boolean darkBackground = false;
	private boolean bSelected = false;
	private boolean bIsActiveMonth = false;
	private boolean bToday = false;
	private boolean bTouchedDown = false;

	private static final int iMargin = 1;
	private static final int iAlphaInactiveMonth = 136;
	private float fTextSize;
	private LinearLayout.LayoutParams layoutParams;

	@Override
	// 重写的onDraw()方法
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		rect.set(0, 0, getWidth(), getHeight());
		rect.inset(iMargin, iMargin);

		boolean bFocused = IsViewFocused();

		drawDayView(canvas, bFocused);
		drawDayNumber(canvas, bFocused);
	}

	public WidgetRoomStatusCell(Context context, int iWidth, int iHeight) {
		super(context);
		this.setFocusable(true);

		// Text size is half the cell height using integer division, so a 45 px cell gets 22 px
		// text.
		fTextSize = (float) (iHeight / 2);

		layoutParams = new LinearLayout.LayoutParams(iWidth, iHeight);
		layoutParams.weight = 1;
		this.setLayoutParams(layoutParams);
	}

	public boolean IsViewFocused() {
		return this.isFocused() || bTouchedDown;

	}

	/**
	 * 监听触摸事件的方法
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bHandled = false;
		// Other actions, such as moves, leave the pressed state unchanged and return false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			bHandled = true;
			bTouchedDown = true;
			this.invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			bHandled = true;
			bTouchedDown = false;
			this.invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			bHandled = true;
			bTouchedDown = false;
			this.invalidate();
			// The click fires on any up event, even if the finger has moved off the cell.
			doItemClick();
		}

		return bHandled;

	}

	public interface OnItemClick {

		void OnClick(WidgetRoomStatusCell item);

	}

	public void setItemClick(OnItemClick itemClick) {
		this.itemClick = itemClick;
	}

	public void setData(String sDate, boolean darkBackground, boolean bSelected,
			boolean bIsActiveMonth, boolean bToday) {
		this.sDate = sDate;
		this.darkBackground = darkBackground;
		this.bSelected = bSelected;
		this.bIsActiveMonth = bIsActiveMonth;
		this.bToday = bToday;
		this.invalidate();
	}

	public void doItemClick() {
		if (itemClick != null) {
			itemClick.OnClick(this);
		}
	}

	/**
	 * 绘制日历背景的方法
	 */
	private void drawDayView(Canvas canvas, boolean bFocused) {
		// A dark background takes priority over both selection and focus.
		if (darkBackground) {
			pt.setColor(0xFFABC896);
			canvas.drawRect(rect, pt);
		} else {
			if (bSelected || bFocused) {
				LinearGradient lGradBkg = null;
				lGradBkg = new LinearGradient(rect.left, 0, rect.right, 0,
						0xFFFF9900, 0xFFFFCC00, Shader.TileMode.CLAMP);
				pt.setShader(lGradBkg);
				canvas.drawRect(rect, pt);
				// The shader is cleared after drawing because the same Paint is reused for the
				// text.
				pt.setShader(null);
			} else {
					pt.setColor(0xFFEDEDED);
					canvas.drawRect(rect, pt);				
			}
		}
	}

	public void drawDayNumber(Canvas canvas, boolean bFocused) {
		pt.setTypeface(null);
		pt.setAntiAlias(true);
		pt.setShader(null);
		pt.setTextSize(fTextSize);
		pt.setUnderlineText(false);

		if (bToday) {
			// On today's cell, sDate is overwritten with the localized today string and stays
			// replaced until setData runs again.
			sDate = App.getResource().getString(R.string.today);
		}
		// Centring works as x = right - textWidth - (width/2 - textWidth/2). For a rect from 1 to
		// 99 (width 98) and text 40 wide, x = 99 - 40 - (49 - 20) = 30, which equals 1 + (98 -
		// 40)/2; y is derived the same way from the bottom edge and the text height.
		int iTextPosX = (int) rect.right - (int) pt.measureText(sDate);
		int iTextPosY = (int) rect.bottom + (int) (-pt.ascent())
				- getTextHeight();
		iTextPosX -= ((int) rect.width() >> 1)
				- ((int) pt.measureText(sDate) >> 1);
		iTextPosY -= ((int) rect.height() >> 1) - (getTextHeight() >> 1);

		if (darkBackground) {
			pt.setColor(0xFFD8F0C7);
		} else {
			if (bSelected || bFocused) {
				pt.setColor(0xFFFFFFFF);

			} else {
				pt.setColor(DayStyle.getColorText(bToday));
			}
		}
		// Alpha is set after the colour because setColor also resets alpha; days outside the
		// active month are drawn at 136/255 opacity unless the background is dark.
		if ((!bIsActiveMonth) && (!darkBackground)) {
			pt.setAlpha(iAlphaInactiveMonth);
		}
		canvas.drawText(sDate, iTextPosX, iTextPosY + 1, pt);
		pt.setUnderlineText(false);
	}

	private int getTextHeight() {
		return (int) (-pt.ascent() + pt.descent());
	}

}
