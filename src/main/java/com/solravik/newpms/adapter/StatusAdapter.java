/*
 * Shows a list of RoomStatus cells in status_item views, colouring each cell by its oType. Tapping
 * a cell goes through showPopupClick to showPopupWindow2, which reads the tagged RoomStatus. It
 * then calls the registered onPopupListener's showPopupButton for empty or dirty rooms, or
 * showPopupWindow with the booking details otherwise. getView writes each cell's position into its
 * RoomStatus so both callbacks receive the list index.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.RoomStatus;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.StatusHolder;

import java.util.List;

public class StatusAdapter extends BaseAdapter {

	private String TAG = "StatusAdapter";
	public Context sContext;
	public List<RoomStatus> listRoomStatus;

	public StatusAdapter(Context context, List<RoomStatus> AllRoomStatus) {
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
		RoomStatus roomStatus = listRoomStatus.get(position);
		sHolder.tv_item_name.setText(roomStatus.getoDingName());
		// oType values zaizhu, lishi, yuding and suoding each get their own colour; anything else,
		// an empty string included, gets color_kongbai.
		String oType = roomStatus.getoType();
		// 按房态设置背景色
		if (oType.equals("zaizhu")) {
			sHolder.tv_item_name.setBackgroundResource(R.color.color_zaizhu);
		} else if (oType.equals("lishi")) {
			sHolder.tv_item_name.setBackgroundResource(R.color.color_lishi);
		} else if (oType.equals("yuding")) {
			sHolder.tv_item_name.setBackgroundResource(R.color.color_yuding);
		} else if (oType.equals("suoding")) {
			sHolder.tv_item_name.setBackgroundResource(R.color.color_suoding);
		} else {
			sHolder.tv_item_name.setBackgroundResource(R.color.color_kongbai);
		}
		// The position is stored on the model object, so it holds the last position this
		// RoomStatus was bound at.
		roomStatus.setRsPosition(position);//点击弹出框才用
		sHolder.tv_item_name.setTag(roomStatus);

		// A new listener is attached on each bind, replacing the one a recycled cell had before.
		sHolder.tv_item_name.setOnClickListener(new showPopupClick());
		
		//脏房显示空白
		if(roomStatus.getoDingName().equals("脏")){
			// Only the shown text is blanked; the model keeps "脏", so a tap still takes the
			// dirty-room branch in showPopupWindow2.
			sHolder.tv_item_name.setText("");
		}

		return sView;
	}

	public void notifyDatas(List<RoomStatus> listNotifyDatas) {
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

		// The tag set in getView is the cell's RoomStatus, so this cast holds for views bound by
		// this adapter.
		RoomStatus rStatus = (RoomStatus) v.getTag();

		// Because && binds tighter than ||, this means: both names empty, or the name is "脏". A
		// room with an empty booking name but a non-empty 备用 name gets the detail popup.
		if ( rStatus.getoDingName().equals("") && rStatus.getoBeiyongName().equals("")//空房 非占有
				|| rStatus.getoDingName().equals("脏")) {//脏房
			showPopupButton(rStatus.getoNowDate(),
					rStatus.getoFangxingName(), rStatus.getRsPosition());
		} else {
			showPopupWindow(rStatus.getoDingName(), rStatus.getoMobile(),
					rStatus.getoNowDate(), rStatus.getoColspan(),
					rStatus.getoFeiyong(), rStatus.getoYishou(),
					rStatus.getoBeiyongName(), rStatus.getoType(),
					rStatus.getoFangxingName(), rStatus.getRsPosition(),
					rStatus.getoId());
		}

	}

	/**
	 * While this is null, a tap only logs and no popup callback runs.
	 */
	public onPopupListener popupListener;

	public interface onPopupListener {
		public void showPopupWindow(String oDingName, String oMobile,
				String ruzhuDate, int oColspan, String oFeiyong,
				String oYishou, String oBeiyongName, String oType,
				String oFangxingName, int rsPosition, String oId);

		public void showPopupButton(String ruzhuDate, String fangxing_name,
				int rsPosition);
	}

	public void setOnPopupListener(onPopupListener popupListener) {
		this.popupListener = popupListener;
	}

	/**
	 * Passes each argument straight to the listener in the same order; without a listener it does
	 * nothing.
	 */
	public void showPopupWindow(String oDingName, String oMobile,
			String ruzhuDate, int oColspan, String oFeiyong, String oYishou,
			String oBeiyongName, String oType, String oFangxingName,
			int rsPosition, String oId) {
		if (null != popupListener) {
			popupListener.showPopupWindow(oDingName, oMobile, ruzhuDate,
					oColspan, oFeiyong, oYishou, oBeiyongName, oType,
					oFangxingName, rsPosition, oId);
		}
	}

	public void showPopupButton(String ruzhuDate, String fangxing_name,
			int rsPosition) {
		// With no listener set, the empty-room request is dropped.
		if (null != popupListener) {
			popupListener.showPopupButton(ruzhuDate, fangxing_name, rsPosition);
		}
	}

}
