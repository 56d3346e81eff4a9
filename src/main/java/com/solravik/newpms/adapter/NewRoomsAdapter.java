/*
 * Lists NewRooms entries, each row showing room type name above room number, with an image shown
 * only for rooms whose isdirty flag equals 1. Rows are recycled through a RoomsHolder kept as the
 * view tag.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravik.newpms.NewRooms;
import com.solravik.newpms.R;

import java.util.List;

public class NewRoomsAdapter extends BaseAdapter {

	public Context sContext;
	public List<NewRooms> listRooms;//数据集合
	private String TAG = "NewRoomsAdapter";
	
	
	public NewRoomsAdapter(Context context, List<NewRooms> allRooms) 
	{
		sContext = context;
		
		listRooms = allRooms;
		
	}
	
	@Override
	public int getCount() {		
		return listRooms.size();
	}

	@Override
	public Object getItem(int postion) {
		return listRooms.get(postion);
	}

	@Override
	public long getItemId(int postion) {		
		// Every row reports id 0.
		return 0;
	}
	class RoomsHolder
	{
		private TextView tv_item_room_name;
		private ImageView img_item_kong;
		
	}
	@Override
	public View getView(int position, View sView, ViewGroup parent) {	
		View item_view = sView;
		RoomsHolder sHolder;
		
		// Only a fresh inflate looks up the name text and image views; recycled rows reuse the
		// holder from their tag.
		if(sView == null)
		{
			item_view = LayoutInflater.from(sContext).inflate(R.layout.rooms_new_item, null);
			sHolder = new RoomsHolder();
			
		    sHolder.tv_item_room_name = (TextView) item_view.findViewById(R.id.tv_rooms_item_roomname);		   
		    sHolder.img_item_kong = (ImageView) item_view.findViewById(R.id.img_rooms_item_kong);
			   
			item_view.setTag(sHolder);
		}else
		{
			sHolder = (RoomsHolder) item_view.getTag();
		}
				
		NewRooms room = listRooms.get(position);
		// The newline puts the type name on the first line and the room number on the second.
		sHolder.tv_item_room_name.setText(room.getRoomtypename()+"\n"+room.getRoomno());
		
		// Only the value 1 shows the image; 0 or any other value hides it. Both branches set
		// visibility because recycled rows keep the previous item's state.
		if(room.getIsdirty()==1)
		{
			sHolder.img_item_kong.setVisibility(View.VISIBLE);
		}else
		{
			sHolder.img_item_kong.setVisibility(View.GONE);
		}

		return item_view;
	}
	
}
