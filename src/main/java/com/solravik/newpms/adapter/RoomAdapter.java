/*
 * Fills a grid of current room states from a JSON array of rooms. For each cell it builds a
 * NewStatus from the room's row and copies the room number, type and type id into its display
 * fields. It then picks text and background from the order status and stores the NewStatus as the
 * view's tag for the click listener.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solravik.newpms.NewStatus;
import com.solravik.newpms.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 现在状态的房间格子：房号、房型、客人和状态，格子的 tag 是这个房间的 NewStatus（空房只有房间的值）。
 */
public class RoomAdapter extends BaseAdapter {

	private JSONArray data;
	private LayoutInflater inflater;
	private OnItemClickListener listener;

	public interface OnItemClickListener {
		void onItemClick(View roomView);
	}

	public RoomAdapter(Context context, JSONArray rooms) {
		inflater = LayoutInflater.from(context);
		data = rooms;
	}

	public void updateData(JSONArray rooms) {
		data = rooms;
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		listener = l;
	}

	@Override
	public int getCount() {
		// A null array counts as no rooms, so the grid stays empty until updateData supplies one.
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {
		return data.opt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled view is reused as it is; every bind below rewrites its text, background,
			// tag and listener, so nothing of the earlier room remains.
			convertView = inflater.inflate(R.layout.now_status_item, parent, false);
		}
		JSONObject room = data.optJSONObject(position);
		NewStatus status = new NewStatus(room);
		status.setAddRoomNo(room.optString("roomno"));
		status.setAddRoomTypename(room.optString("roomtypename"));
		status.setAddRoomTypeid(room.optString("roomtypeid"));
		String begin = status.getCheckindate();
		// A checkindate shorter than ten characters, including "" for a room with no order, gives
		// an empty head date.
		status.setAddHeadDate(begin.length() < 10 ? "" : begin.substring(0, 10));

		// Code S wins, then R; only without either does isdirty 1 pick dirty, otherwise empty. For
		// example, code L with isdirty 1 shows dirty on status_bg_li.
		String code = status.getOrderstatuscode();
		((TextView) convertView.findViewById(R.id.tv_now_room_no)).setText(status.getAddRoomNo());
		((TextView) convertView.findViewById(R.id.tv_now_room_type)).setText(status.getAddRoomTypename());
		((TextView) convertView.findViewById(R.id.tv_now_room_guest)).setText(status.getGuestname());
		((TextView) convertView.findViewById(R.id.tv_now_room_state)).setText(code.equals("S") ? R.string.now_in
				: code.equals("R") ? R.string.now_reserved : status.getDirtyState() == 1 ? R.string.now_dirty : R.string.now_empty);
		convertView.setBackgroundResource(code.equals("S") ? R.color.status_bg_zhu
				: code.equals("R") ? R.color.status_bg_yu : status.getDirtyState() == 1 ? R.color.status_bg_li : R.color.status_bg_room);
		convertView.setTag(status);
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(v);
				}
			}
		});
		return convertView;
	}
}
