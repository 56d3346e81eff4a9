/*
 * Feeds a list of date cells built from NewRoomDates, each showing a weekday or relative-day word,
 * a day value and a formatted remaining-room count. The constructor precomputes today, yesterday
 * and tomorrow as "yyyy-MM-dd" strings with the shared df formatter. getView parses each entry's
 * order date with df, formats it back to normalise it, and compares the result with those three
 * strings. Every cell is first reset to a transparent background and white text. Today's cell is
 * then switched to the status_baidi background and green text.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.NewRoomDates;
import com.solravik.newpms.R;
import com.solravik.newpms.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NewDateAdapter extends BaseAdapter {

	public Context dContext;
	public List<NewRoomDates> listDates = null;//数据集合
	private String TAG = "NewDateAdapter";
	
	/**
	 * Shared by the constructor and every getView call for both parsing and formatting, so it must
	 * stay on "yyyy-MM-dd" for the comparisons to match.
	 */
	private SimpleDateFormat df;
	
	private String currentString = "";
	private String yesTodayString = "";
	private String tommorrowString = "";
	public NewDateAdapter(Context context, List<NewRoomDates> AllDates) 
	{
		dContext = context;
		listDates = AllDates;
		
		Date currentTime = new Date();
		df = new SimpleDateFormat("yyyy-MM-dd");
		currentString = df.format(currentTime);
		
		Calendar calYes = Calendar.getInstance();
		calYes.add(Calendar.DATE, -1);
		Date yestoday = calYes.getTime();
		yesTodayString = df.format(yestoday);
		
		Calendar calTom = Calendar.getInstance();
		calTom.add(Calendar.DATE, 1);
		Date tommorrow = calTom.getTime();
		tommorrowString = df.format(tommorrow);
	}

	@Override
	public int getCount() {		
		// listDates must be set before the list asks for a count; a null list would throw here.
		return listDates.size();
	}

	@Override
	public Object getItem(int postion) {
		return listDates.get(postion);
	}

	@Override
	public long getItemId(int postion) {		
		// Every cell reports id 0.
		return 0;
	}
	class DatesHolder
	{
		private TextView tv_item_week,tv_item_day,tv_item_num;
		private LinearLayout line_item;
	}
	@Override
	public View getView(int position, View sView, ViewGroup parent) {	
		View item_view = sView;
		DatesHolder sHolder;
		
		// Holder lookups run only on a fresh inflate; recycled cells get the holder back from
		// their tag.
		if(sView == null)
		{
			item_view = LayoutInflater.from(dContext).inflate(R.layout.dates_new_item, null);
			sHolder = new DatesHolder();
			
		    sHolder.tv_item_week = (TextView) item_view.findViewById(R.id.tv_new_dates_week);		   
		    sHolder.tv_item_day = (TextView) item_view.findViewById(R.id.tv_new_dates_day);
		    sHolder.tv_item_num = (TextView) item_view.findViewById(R.id.tv_new_dates_num);
		    sHolder.line_item = (LinearLayout) item_view.findViewById(R.id.line_new_dates);
			   
			item_view.setTag(sHolder);
		}else
		{
			sHolder = (DatesHolder) item_view.getTag();
		}
				
		NewRoomDates rDate = listDates.get(position);
		// Puts getNum into the new_rooms_left resource string through String.format, so the
		// resource's placeholder must suit the value getNum returns.
		String shengyu = String.format(dContext.getString(R.string.new_rooms_left), rDate.getNum());
		String showDate = rDate.getOrderdate();
		String realDate = "";
		
		Calendar calendar = Calendar.getInstance(); 
		// Parsing then formatting zero-pads single-digit months and days, and parse ignores
		// trailing text such as a time part, so the result can match the precomputed strings.
		try {
			Date dateShow = df.parse(showDate);
			calendar.setTime(dateShow);
			realDate = df.format(dateShow);
			
		} catch (ParseException e) {

			// On a parse failure realDate stays "", so no relative word matches. The calendar
			// keeps the current time, so the weekday and day shown are today's values, though
			// without the highlight.
			e.printStackTrace();
		}
		// Resets the colours on every bind, because a recycled cell may still carry today's
		// highlight from an earlier position.
		sHolder.line_item.setBackgroundDrawable(dContext.getResources().getDrawable(R.color.touming));
		sHolder.tv_item_week.setTextColor(dContext.getResources().getColor(R.color.white));
		sHolder.tv_item_day.setTextColor(dContext.getResources().getColor(R.color.white));
		sHolder.tv_item_num.setTextColor(dContext.getResources().getColor(R.color.white));
		
		String showWeek = "";
		if(realDate.equals(currentString))
		{
			showWeek = dContext.getString(R.string.date_today);
			sHolder.line_item.setBackgroundDrawable(dContext.getResources().getDrawable(R.drawable.status_baidi));
			sHolder.tv_item_week.setTextColor(dContext.getResources().getColor(R.color.green_new_index));
			sHolder.tv_item_day.setTextColor(dContext.getResources().getColor(R.color.green_new_index));
			sHolder.tv_item_num.setTextColor(dContext.getResources().getColor(R.color.green_new_index));
			
		}else if(realDate.equals(yesTodayString))
		{
			showWeek = dContext.getString(R.string.date_yestoday);
		}else if(realDate.equals(tommorrowString))
		{
			showWeek = dContext.getString(R.string.date_tommorrow);
		}else
		{
			// Dates other than yesterday, today and tomorrow show DateUtil's weekday text for the
			// parsed calendar.
			showWeek = DateUtil.getWeekJian(calendar);
		}
		// The day text is taken from the calendar in every branch, so even relative-day cells show
		// it.
		String showDay = DateUtil.getDay(calendar);
		
		sHolder.tv_item_week.setText(showWeek);
		sHolder.tv_item_day.setText(showDay);
		sHolder.tv_item_num.setText(shengyu);
		
		return item_view;
	}
	private CharSequence spanString(String str)
	{
		
		SpannableString spanString = new SpannableString(str);
		spanString.setSpan(new ForegroundColorSpan(dContext.getResources().getColor(R.color.rs_yellow)), 0, 2,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		 StyleSpan span = new StyleSpan(Typeface.BOLD);
	        spanString.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        
		return spanString;
	}
	

}
