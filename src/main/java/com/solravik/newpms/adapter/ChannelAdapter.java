/*
 * Binds booking channel JSON objects to list rows and reports taps to one listener. Each row shows
 * the id and channelname values and passes the colors value, with the colour view, to
 * ToastUtil.applyChannelColor. Each row also stores the whole object as JSON text under tag_f, so
 * a listener can rebuild the channel from the tapped view alone.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.util.ToastUtil;

import java.util.List;

import org.json.JSONObject;

/** Booking channel rows: id, name and colour; a tap hands the row (its JSON as tag_f) to the listener. */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

	public interface OnItemClickListener {
		void onItemClick(View view);
	}

	private Context context;
	private List<JSONObject> data;
	private OnItemClickListener listener;

	public ChannelAdapter(Context context, List<JSONObject> data) {
		this.context = context;
		// The list is kept by reference; after changing it, the caller must notify the adapter
		// before rows redraw.
		this.data = data;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ChannelViewHolder(LayoutInflater.from(context).inflate(R.layout.channel_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ChannelViewHolder holder, int position) {
		JSONObject channel = data.get(position);
		// optString gives "" for a missing key, so a channel without id or channelname shows an
		// empty field.
		holder.tvId.setText(channel.optString("id"));
		holder.tvName.setText(channel.optString("channelname"));
		ToastUtil.applyChannelColor(context, channel.optString("colors"), holder.tvColor);
		holder.itemView.setTag(R.id.tag_f, channel.toString());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at tap time, so one set after binding still gets taps; with
				// none set, a tap does nothing.
				if (listener != null) {
					listener.onItemClick(v);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public static class ChannelViewHolder extends RecyclerView.ViewHolder {
		public TextView tvId;
		TextView tvName;
		TextView tvColor;

		ChannelViewHolder(View view) {
			super(view);
			tvId = (TextView) view.findViewById(R.id.tv_channel_id);
			tvName = (TextView) view.findViewById(R.id.tv_channel_name);
			tvColor = (TextView) view.findViewById(R.id.tv_channel_color);
		}
	}
}
