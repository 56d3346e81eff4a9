/*
 * Shows a list of NewStatus rooms in status_new_item rows. Each row shows a name, a source, an
 * arrears tag, one status tag, a background picked by a colour code and a clock-room count.
 * Tapping a row's line_item goes through showPopupClick, then showPopupWindow2, then
 * showPopupWindow, and ends at the onPopupListener set with setOnPopupListener. The row's
 * NewStatus is stored as that view's tag so the listener can read it from the clicked view.
 * notifyDatas swaps in a new list and redraws.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.NewStatus;
import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.StatusHolder;

import java.util.List;

public class NewStatusAdapter extends BaseAdapter {

	private String TAG = "NewStatusAdapter";
	public Context sContext;
	public List<NewStatus> listRoomStatus;

	public NewStatusAdapter(Context context, List<NewStatus> AllRoomStatus) {
		sContext = context;
		listRoomStatus = AllRoomStatus;//不能为空
	}

	@Override
	public int getCount() {
		return listRoomStatus.size();
	}

	@Override
	public Object getItem(int position) {
		return listRoomStatus.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View sView = convertView;
		StatusHolder sHolder;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views are looked up once into a StatusHolder kept as the row's tag; a recycled row
		// reuses that holder.
		if (sView == null) /* 如果空的,就需要LayoutInflater来帮忙加载布局 */
		{
			sView = LayoutInflater.from(sContext).inflate(
					R.layout.status_new_item, null);
			sHolder = new StatusHolder(); /* 构造UI的容器 */
			sHolder.tv_item_name = (TextView) sView
					.findViewById(R.id.tv_status_item_name);
			sHolder.tv_item_from = (TextView) sView
					.findViewById(R.id.tv_status_item_from);
			sHolder.tv_item_qian = (TextView) sView
					.findViewById(R.id.tv_status_item_qian);
			sHolder.tv_item_li = (TextView) sView
					.findViewById(R.id.tv_status_item_li);
			sHolder.tv_item_yu = (TextView) sView
					.findViewById(R.id.tv_status_item_yu);
			sHolder.tv_item_zhu = (TextView) sView
					.findViewById(R.id.tv_status_item_zhu);
			sHolder.tv_item_zdf_hui = (TextView) sView
					.findViewById(R.id.tv_status_item_zdf_hui);
			sHolder.tv_item_zdf_lv = (TextView) sView
					.findViewById(R.id.tv_status_item_zdf_lv);
			sHolder.line_item = (LinearLayout) sView
					.findViewById(R.id.line_status_item);
			sView.setTag(sHolder); /* 为view设置标签 */
		} else {
			sHolder = (StatusHolder) sView.getTag( /* 取出holder */
			);
		}

		/* 将数据呈现在UI上 */
		NewStatus roomStatus = listRoomStatus.get(position);
		sHolder.tv_item_name.setText(roomStatus.getAddBeiyongName());
		sHolder.tv_item_from.setText(roomStatus.getAddBizsource());
		String statusCode = roomStatus.getAddStatuscode();
		String bgCode = roomStatus.getAddBgColorCode();

		// 押金不足以抵扣房费和消费时显示欠费标记
		sHolder.tv_item_qian.setVisibility(View.GONE);
		// The tag was hidden just above because a recycled row may still show it from another
		// room. It is only recomputed when deposit and amount are both non-empty; an empty
		// consumer counts as 0. Example: deposit 500, amount 400, consumer 150 gives 500 - 400 -
		// 150 = -50, below 0, so the tag shows. Non-empty values must be integer strings, or
		// parseInt throws out of getView.
		if (!(roomStatus.getAddDeposit().equals(""))
				&& !(roomStatus.getAddAmount().equals(""))) {
			int deposit = Integer.parseInt(roomStatus.getAddDeposit());
			int amount = Integer.parseInt(roomStatus.getAddAmount());
			int consumer = 0;
			if (!(roomStatus.getAddConsumer().equals(""))) {
				consumer = Integer.parseInt(roomStatus.getAddConsumer());
			}
			if ((deposit - amount - consumer) < 0) {
				sHolder.tv_item_qian.setVisibility(View.VISIBLE);
			} else {
				sHolder.tv_item_qian.setVisibility(View.GONE);
			}
		}
		

		// All three status tags are reset first so a recycled row never keeps a tag from its
		// previous room; at most one is then shown, for R, S or L.
		sHolder.tv_item_yu.setVisibility(View.GONE);
		sHolder.tv_item_zhu.setVisibility(View.GONE);
		sHolder.tv_item_li.setVisibility(View.GONE);
		if (statusCode.equals("R")) {
			sHolder.tv_item_yu.setVisibility(View.VISIBLE);
		} else if (statusCode.equals("S")) {
			sHolder.tv_item_zhu.setVisibility(View.VISIBLE);
		} else if (statusCode.equals("L")) {
			sHolder.tv_item_li.setVisibility(View.VISIBLE);
		} else {
			sHolder.tv_item_yu.setVisibility(View.GONE);
			sHolder.tv_item_zhu.setVisibility(View.GONE);
			sHolder.tv_item_li.setVisibility(View.GONE);
		}
		
		// The background follows bgCode, not statusCode, so a row's colour and its status tag can
		// differ; any code other than R, S or L gives white.
		if (bgCode.equals("R")) {
			sHolder.line_item
					.setBackgroundResource(R.color.status_bg_yu);
		} else if (bgCode.equals("S")) {
			sHolder.line_item
			.setBackgroundResource(R.color.status_bg_zhu);
		} else if (bgCode.equals("L")){
			sHolder.line_item
			.setBackgroundResource(R.color.status_bg_li);
		}else{
			sHolder.line_item
			.setBackgroundResource(R.color.white);
		}
		
		
		//如果时钟房
		if(roomStatus.getAddHasClock() == 1){
			// The count is shown only when getAddHasClock() is 1. A count of 0 is displayed as 1,
			// so a clock room never shows 0.
			sHolder.tv_item_zdf_hui.setVisibility(View.VISIBLE);
			int i_nums = roomStatus.getAddClockNums();
			if(i_nums == 0) i_nums = 1;
			sHolder.tv_item_zdf_hui.setText(String.valueOf(i_nums));
		}else{
			// Clearing the text and hiding the view stops a recycled row from keeping another
			// room's clock count.
			sHolder.tv_item_zdf_hui.setText("");
			sHolder.tv_item_zdf_hui.setVisibility(View.GONE);
		}
		

		sHolder.line_item.setTag(roomStatus);

		// A new listener replaces the previous one on each bind, so a recycled row only ever
		// reports the room it now shows.
		sHolder.line_item.setOnClickListener(new showPopupClick());

		return sView;
	}

	/**
	 * The adapter keeps the list it is given, not a copy, and notifyDataSetChanged makes the list
	 * redraw from it.
	 */
	public void notifyDatas(List<NewStatus> listNotifyDatas) {
		listRoomStatus = listNotifyDatas;
		this.notifyDataSetChanged();
	}

	class showPopupClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showPopupWindow2(v);
		}

	}
	
	/**
	 * 点击一个房间名－>展示详情
	 */
	public void showPopupWindow2(View v) {
		LogUtil.d(TAG + "_showPopup2", v.toString());

		showPopupWindow(v);

	}
	
	
	/**
	 * While this is null, a tap only logs in showPopupWindow2 and nothing else happens.
	 */
	public onPopupListener popupListener;

	public interface onPopupListener {
		public void showPopupWindow(View v);
	}

	public void setOnPopupListener(onPopupListener popupListener) {
		this.popupListener = popupListener;
	}

	public void showPopupWindow(View v) {
		if (null != popupListener) {
			popupListener.showPopupWindow(v);
		}
	}

}
