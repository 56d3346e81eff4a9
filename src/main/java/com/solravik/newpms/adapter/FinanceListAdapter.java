/*
 * Shows finance setting rows from JSON objects and picks the name key by kind. It passes each
 * tapped row view to one listener, which reads the row's JSON text back from tag_f.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solravik.newpms.R;

import org.json.JSONObject;

import java.util.List;

/**
 * Rows of FinanceListActivity: kind 1 payment methods (payname), otherwise projects
 * (projectname). Each row carries its JSON text as tag_f and its id in idText.
 */
public class FinanceListAdapter extends RecyclerView.Adapter<FinanceListAdapter.ViewHolder> {

	private LayoutInflater inflater;
	private List<JSONObject> items;
	/**
	 * Only 1 selects payname; any other value, for example 2, shows projectname.
	 */
	private int kind;
	private ItemClickListener listener;

	public FinanceListAdapter(Context context, List<JSONObject> items, int kind) {
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.kind = kind;
	}

	public interface ItemClickListener {
		void onItemClick(View view);
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(inflater.inflate(R.layout.finance_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		JSONObject item = items.get(position);
		// optString returns "" when the chosen key is absent, so a row lacking it shows an empty
		// name, for example a payment row shown with kind 2.
		holder.nameText.setText(item.optString(kind == 1 ? "payname" : "projectname"));
		holder.idText.setText(item.optString("id"));
		// The tag is rewritten on each bind, so a recycled row view never keeps the previous
		// item's JSON.
		holder.itemView.setTag(R.id.tag_f, item.toString());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A null listener makes taps do nothing; the listener is looked up when the tap
				// happens.
				if (listener != null) {
					listener.onItemClick(v);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText;
		public TextView idText;

		public ViewHolder(View view) {
			super(view);
			nameText = (TextView) view.findViewById(R.id.tv_finance_item_name);
			idText = (TextView) view.findViewById(R.id.tv_finance_item_id);
		}
	}
}
