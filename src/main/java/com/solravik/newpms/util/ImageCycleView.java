package com.solravik.newpms.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

/**
 * Ad banner: shows the images of the given URLs one at a time, moving on every few seconds while
 * it is on screen; a tap reports the shown image's position. Images on the device (file: or
 * content: URIs, absolute paths) are shown at once; others are loaded with Glide, over a plain
 * placeholder until they arrive.
 */
public class ImageCycleView extends FrameLayout {

	public interface ImageCycleViewListener {
		void onImageClick(int position, View imageView);
	}

	private static final long INTERVAL_MS = 4000;
	private static final int PLACEHOLDER = Color.rgb(0xDD, 0xE6, 0xE1);

	private final ImageView imageView;
	private final ArrayList<String> urls = new ArrayList<String>();
	private ImageCycleViewListener listener;
	private int position;

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (urls.size() > 1) {
				show((position + 1) % urls.size());
				postDelayed(this, INTERVAL_MS);
			}
		}
	};

	public ImageCycleView(Context context) {
		this(context, null);
	}

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null && position < urls.size()) {
					listener.onImageClick(position, v);
				}
			}
		});
	}

	/** Shows these images from the first one; the listener gets the taps. */
	public void setImageResources(ArrayList<String> imageUrls, ImageCycleViewListener listener) {
		this.listener = listener;
		urls.clear();
		if (imageUrls != null) {
			urls.addAll(imageUrls);
		}
		removeCallbacks(next);
		if (urls.isEmpty()) {
			imageView.setImageDrawable(null);
			position = 0;
			return;
		}
		show(0);
		postDelayed(next, INTERVAL_MS);
	}

	/** The position of the image shown. */
	public int getCurrentPosition() {
		return position;
	}

	private void show(int index) {
		position = index;
		String url = urls.get(index);
		if (url != null && (url.startsWith("/") || url.startsWith("file:") || url.startsWith("content:"))) {
			imageView.setImageURI(url.startsWith("/") ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url));
		} else {
			Glide.with(getContext()).load(url)
					.apply(RequestOptions.placeholderOf(new ColorDrawable(PLACEHOLDER))).into(imageView);
		}
		imageView.setContentDescription(url);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		removeCallbacks(next);
		if (urls.size() > 1) {
			postDelayed(next, INTERVAL_MS);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(next);
		super.onDetachedFromWindow();
	}
}
