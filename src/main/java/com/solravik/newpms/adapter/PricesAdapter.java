/*
 * Shows a list of RoomPrices in status_item rows, one price per row, drawn as orange text with a ￥
 * prefix. Each row's RoomPrices is kept as the text view's tag. notifyDatas swaps in a new list
 * and redraws.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.RoomPrices;
import com.solravik.newpms.util.StatusHolder;

import java.util.List;

public class PricesAdapter extends BaseAdapter {

	private String TAG = "PricesAdapter";
	public Context sContext;
	public List<RoomPrices> listRoomPrices;

	public PricesAdapter(Context context, List<RoomPrices> AllRoomPrices) {
		sContext = context;
		listRoomPrices = AllRoomPrices;//不能为空
	}

	@Override
	public int getCount() {
		return listRoomPrices.size();
	}

	@Override
	public Object getItem(int position) {
		return listRoomPrices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View sView = convertView;
		StatusHolder sHolder;
		if (sView == null) /* 如果空的,就需要LayoutInflater来帮忙加载布局 */
		{
			sView = LayoutInflater.from(sContext).inflate(
					R.layout.status_item, null);
			sHolder = new StatusHolder(); /* 构造UI的容器 */
			sHolder.tv_item_name = (TextView) sView.findViewById(R.id.tv_status_item_name);
			sView.setTag(sHolder); /* 为view设置标签 */
		} else {
			sHolder = (StatusHolder) sView.getTag( /* 取出holder */
			);
		}

		/* 将数据呈现在UI上 */
		RoomPrices roomPrices = listRoomPrices.get(position);
		// The price is joined after the ￥ sign, so a getJiage value of 268 shows as ￥268.
		sHolder.tv_item_name.setText("￥" + roomPrices.getJiage());
		// The colour is set on every bind, so recycled rows keep the same orange, #ff8500.
		sHolder.tv_item_name.setTextColor(Color.parseColor("#ff8500"));
		// The tag lets code that handles this view read back the RoomPrices it shows.
		sHolder.tv_item_name.setTag(roomPrices);

		return sView;
	}

	public void notifyDatas(List<RoomPrices> listNotifyDatas) {
		listRoomPrices = listNotifyDatas;
		this.notifyDataSetChanged();
	}

}
