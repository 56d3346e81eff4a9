/*
 * Shows hotel names from a JSONArray in a popup list and reports taps through a settable callback.
 * getView reads "hotelname" and "id" from each element and stores both as tags on the row's
 * TextView. A tap reaches the registered onChangeListener through afterDataClick, afterData2 and
 * changeClick, so the listener reads the hotel from the clicked view's tags.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotelNameAdapter extends BaseAdapter {

	private String TAG = "HotelNameAdapter";

	private JSONArray data = null;
	private LayoutInflater inflater;

	private Context context;

	public HotelNameAdapter(Context _c, JSONArray _d) {
		if (inflater == null) {
			inflater = LayoutInflater.from(_c);
		}
		data = _d;
		context = _c;
	}

	@Override
	public int getCount() {
		// A null array is treated as empty, so the list shows no rows instead of failing.
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		Object jo = null;
		try {
			// An index outside the array throws JSONException, which is printed, and null is
			// returned.
			jo = data.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HolderView viewHolder;
		// A recycled view without a tag is inflated again rather than cast, so getTag never yields
		// null below.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new HolderView();
			convertView = inflater.inflate(R.layout.popup_listview_item, null);

			viewHolder.tvHotelName = (TextView) convertView
					.findViewById(R.id.tv_popup_item);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (HolderView) convertView.getTag();
		}
		try {
			// Re-parses the element from its string form; a missing "hotelname" or "id" is logged,
			// and a recycled row then keeps the text and tags of its previous item.
			JSONObject item = new JSONObject(data.get(position).toString());
			String hotelname = item.getString("hotelname");
			String hotelid = item.getString("id");
			viewHolder.tvHotelName.setText(hotelname);
			// Hotel id goes under tag_f and name under tag_ff; click handlers receive only the
			// view, so these tags are how they learn which hotel was chosen.
			viewHolder.tvHotelName.setTag(R.id.tag_f, hotelid);
			viewHolder.tvHotelName.setTag(R.id.tag_ff, hotelname);
			// A new listener is attached on every bind and replaces the previous one, so a
			// recycled row always reports its current item.
			viewHolder.tvHotelName.setOnClickListener(new afterDataClick());
		} catch (JSONException ex) {
			Utility.log(TAG, ex.toString());
		} catch (OutOfMemoryError ex) {
			Utility.log(TAG, ex.toString());
		}

		return convertView;
	}

	class HolderView {
		TextView tvHotelName;
	}

	class afterDataClick implements View.OnClickListener {

		public void onClick(View v) {
			afterData2(v);
		}
	}

	public void afterData2(View v) {
		changeClick(v);
	}

	// 添加点击设置
	public onChangeListener changeListener = null;

	public interface onChangeListener {
		void changeClick(View v);
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one, and passing null turns
	 * taps off.
	 */
	public void setOnChangeListener(onChangeListener listener) {
		changeListener = listener;
	}

	/**
	 * Does nothing when no listener has been set, so taps before setOnChangeListener are dropped.
	 */
	public void changeClick(View v) {
		if (changeListener != null) {
			changeListener.changeClick(v);
		}
	}

}
