/*
 * Shows picked media as a grid of thumbnails loaded with Glide. While the count is below
 * selectMax, one extra tile follows the pictures. A tap on that last tile calls the add listener
 * given to the constructor, and a tap on a picture reports its position to the item listener.
 */
package com.solravik.newpms.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.entity.LocalMedia;
import com.solravik.newpms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnails of the chosen pictures, then an "add" tile while fewer than the most allowed are
 * chosen.
 */
public class GridImageAdapter extends RecyclerView.Adapter<GridImageAdapter.Holder> {

	public interface OnAddPicClickListener {
		void onAddPicClick();
	}

	public interface OnItemClickListener {
		void onItemClick(int position, View v);
	}

	private final Context context;
	private final OnAddPicClickListener onAddPicClickListener;
	private OnItemClickListener onItemClickListener;
	private List<LocalMedia> list = new ArrayList<>();
	/**
	 * Defaults to 9: with 3 pictures the grid has 4 tiles, and with 9 it has 9 tiles and no add
	 * tile.
	 */
	private int selectMax = 9;

	public GridImageAdapter(Context context, OnAddPicClickListener onAddPicClickListener) {
		this.context = context;
		this.onAddPicClickListener = onAddPicClickListener;
	}

	public void setList(List<LocalMedia> list) {
		// Only swaps the reference; the grid redraws after the caller notifies the adapter.
		this.list = list;
	}

	public void setSelectMax(int selectMax) {
		this.selectMax = selectMax;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public int getItemCount() {
		return list.size() < selectMax ? list.size() + 1 : list.size();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(LayoutInflater.from(context).inflate(R.layout.grid_image_item, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		ImageView image = (ImageView) holder.itemView;
		// A position equal to the list size occurs only when getItemCount added the extra tile.
		if (position == list.size()) {
			image.setImageResource(R.drawable.add_pic);
		} else {
			Glide.with(context).load(list.get(position).getPath()).into(image);
		}
	}

	class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

		Holder(View view) {
			super(view);
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			int position = getAdapterPosition();
			if (position == list.size()) {
				// There is no null check here, so the constructor's add listener must be non-null
				// before the add tile is tapped.
				onAddPicClickListener.onAddPicClick();
			} else if (onItemClickListener != null) {
				onItemClickListener.onItemClick(position, v);
			}
		}
	}
}
