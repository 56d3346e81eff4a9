/*
 * Shows a list of Rooms in rooms_item rows, each a single text view. It holds the house number on
 * the first line and the room type name on the second. Views are reused through a RoomsHolder kept
 * as the row's tag.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.Rooms;

import java.util.List;

public class RoomsAdapter extends BaseAdapter {

	private String TAG = "RoomsAdapter";
	public Context sContext;
	public List<Rooms> listRooms;

	public RoomsAdapter(Context context, List<Rooms> AllRooms) {
		sContext = context;
		listRooms = AllRooms;//不能为空
	}

	@Override
	public int getCount() {
		return listRooms.size();
	}

	@Override
	public Object getItem(int position) {
		return listRooms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View sView = convertView;
		RoomsHolder sHolder;
		if (sView == null) /* 如果空的,就需要LayoutInflater来帮忙加载布局 */
		{
			sView = LayoutInflater.from(sContext).inflate(
					R.layout.rooms_item, null);
			sHolder = new RoomsHolder(); /* 构造UI的容器 */
			sHolder.tv_item_room_name = (TextView) sView.findViewById(R.id.tv_rooms_item_roomname);
			sView.setTag(sHolder); /* 为view设置标签 */
		} else {
			sHolder = (RoomsHolder) sView.getTag( /* 取出holder */
			);
		}

		/* 将数据呈现在UI上 */
		Rooms room = listRooms.get(position);
		// Joining with "\n" puts the two values on separate lines; house 101 of type Twin shows as
		// "101" above "Twin".
		sHolder.tv_item_room_name.setText(room.getHouse_no()+"\n" + room.getFangxing_name());
		
		return sView;
	}

	/**
	 * Caches the one text view so recycled rows skip findViewById.
	 */
	class RoomsHolder {
		private TextView tv_item_room_name;
	}

}
