/*
 * Feeds a list view with one row per RoomDates entry, showing a date label, the weekday string and
 * a remaining-room count. The constructor formats today, yesterday and tomorrow once as
 * "yyyy-MM-dd", and getView compares each entry's date against these three strings. A matching
 * date is replaced by a localized word and drawn with its first two characters coloured and bold
 * by spanString. Any other date keeps only its month and day and is shown plain.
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
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.RoomDates;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateAdapter extends BaseAdapter {

	public Context dContext;
	public List<RoomDates> listDates;//数据集合
	private String TAG = "DateAdapter";
	
	/**
	 * These three reference strings are fixed when the adapter is built, so the labels follow the
	 * day of construction, not the day of drawing.
	 */
	private String currentString = "";
	private String yesTodayString = "";
	private String tommorrowString = "";
	public DateAdapter(Context context, List<RoomDates> AllDates) 
	{
		dContext = context;
		listDates = AllDates;
		
		Date currentTime = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		currentString = df.format(currentTime);
		
		// Each Calendar starts at the current time, and add(DATE, ±1) rolls over month and year
		// ends before formatting.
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
		return listDates.size();
	}

	@Override
	public Object getItem(int postion) {
		return listDates.get(postion);
	}

	@Override
	public long getItemId(int postion) {		
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}
	class DatesHolder
	{
		private TextView tv_item_dates_date,tv_item_dates_left;
	}
	@Override
	public View getView(int position, View sView, ViewGroup parent) {	
		View item_view = sView;
		DatesHolder sHolder;
		
		// A recycled row already carries its DatesHolder as tag; only a fresh inflate needs the
		// lookup and setTag.
		if(sView == null)
		{
			item_view = LayoutInflater.from(dContext).inflate(R.layout.dates_item, null);
			sHolder = new DatesHolder();
			
		    sHolder.tv_item_dates_date = (TextView) item_view.findViewById(R.id.tv_dates_item_date);		   
			   
			item_view.setTag(sHolder);
		}else
		{
			sHolder = (DatesHolder) item_view.getTag();
		}
				
		RoomDates rDate = listDates.get(position);
		// Wraps getAllSurplus between a literal prefix and suffix to form the second text line.
		String shengyu = "剩余"+rDate.getAllSurplus()+"间";
		String showDate = rDate.getDate();
		// Exact string match against the precomputed "yyyy-MM-dd" values, so getDate must use that
		// same zero-padded format to be recognised.
		if(showDate.equals(currentString))
		{
			showDate = dContext.getString(R.string.date_today);
		}else if(showDate.equals(yesTodayString))
		{
			showDate = dContext.getString(R.string.date_yestoday);
		}else if(showDate.equals(tommorrowString))
		{
			showDate = dContext.getString(R.string.date_tommorrow);
		}else
		{
			// Drops the first five characters, so a "yyyy-MM-dd" value becomes "MM-dd"; a date
			// string shorter than five characters would throw here.
			showDate = rDate.getDate().substring(5);
		}
		String showAllString = showDate+" "+rDate.getWeekdayStr()+"\n"+shengyu;
		// Chooses the styling by hyphen: only the "MM-dd" branch keeps a hyphen, so only the
		// today, yesterday and tomorrow words go through spanString.
		if(showDate.indexOf("-")>=0 )
			sHolder.tv_item_dates_date.setText(showAllString);
		else
			sHolder.tv_item_dates_date.setText(spanString(showAllString));
		
		return item_view;
	}
	/**
	 * Colours characters 0 to 2 of the label and makes them bold; the text must be at least two
	 * characters long, which the joined label always is.
	 */
	private CharSequence spanString(String str)
	{
		
		SpannableString spanString = new SpannableString(str);
		// SPAN_EXCLUSIVE_INCLUSIVE lets text inserted at the span's end extend the styled range.
		spanString.setSpan(new ForegroundColorSpan(dContext.getResources().getColor(R.color.rs_yellow)), 0, 2,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		 StyleSpan span = new StyleSpan(Typeface.BOLD);
	        spanString.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
	        
		return spanString;
	}
	

}
