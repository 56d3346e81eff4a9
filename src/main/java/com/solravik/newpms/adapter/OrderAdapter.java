/*
 * Shows a JSONArray of orders in new_msg_item rows. Each row gets the source as title, the
 * check-in date, the guest name with the amount, and the room number with the room type. getCount
 * treats a null array as 0 rows. getItem returns the raw array element, or null if the lookup
 * throws. getView fills a cached HolderView from each element inside one try block, so a bad
 * element only blanks part of its row.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapter extends BaseAdapter {
	private String TAG = "OrderAdapter";
	private LayoutInflater inflater;
	private JSONArray data = null;
	private Context context;

	public OrderAdapter(final Context ctx,final JSONArray data) {
		if (inflater == null) {
			inflater = LayoutInflater.from(ctx);
		}
		this.data = data;
		this.context = ctx;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.length();
	}

	@Override
	public Object getItem(int position) {// 得到分配给某项item的数据
		try {
			return data.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;// 分配给某项item的id就是该项item所在的下标值
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		HolderView holder;

		// A recycled view is reused only if it carries a holder; otherwise a new row is inflated
		// and its views are looked up once.
		if (view != null && view.getTag() != null) {
			holder = (HolderView) view.getTag();
		} else {
			holder = new HolderView();
			view = inflater.inflate(R.layout.new_msg_item, null);

			holder.imgIndex = (ImageView) view.findViewById(R.id.img_msg_index);
			holder.tvTitle = (TextView) view.findViewById(R.id.tv_msg_title);
			holder.tvDate = (TextView) view.findViewById(R.id.tv_msg_date);
			holder.tvContent = (TextView) view.findViewById(R.id.tv_msg_content);
			holder.tvXiangxi = (TextView) view.findViewById(R.id.tv_msg_xiangxi);
			view.setTag(holder);
		}

		try {
			// Each element is parsed again from its string form. A missing key throws at that
			// field and leaves that field and the later ones empty; the error is logged.
			holder.tvTitle.setText("");
			// All four texts are cleared before parsing so a recycled row shows no stale order if
			// parsing stops partway.
			holder.tvDate.setText("");
			holder.tvContent.setText("");
			holder.tvXiangxi.setText("");
			JSONObject jsonMsg = new JSONObject(data.get(position).toString());
			holder.tvTitle.setText(jsonMsg.getString("bizsource"));
			holder.tvDate.setText(jsonMsg.getString("checkindate"));
			// With guestname "A" and orderamount "300", the content reads "A 金额￥300".
			holder.tvContent.setText(jsonMsg.getString("guestname")+" 金额￥"+jsonMsg.getString("orderamount"));
			// With roomno "101" and roomtypename "Twin", the detail reads "入住101 (Twin) " with a
			// trailing space.
			String strRuzhu = "入住"+jsonMsg.getString("roomno")+" ("+jsonMsg.getString("roomtypename")+") ";
			holder.tvXiangxi.setText(strRuzhu);
			holder.tvXiangxi.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			Utility.log(TAG, e.toString());
		} catch (OutOfMemoryError e) {
			Utility.log(TAG, e.toString());
		}
		return view;

	}

}
