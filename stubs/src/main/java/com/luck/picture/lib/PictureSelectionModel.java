package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;

/** Stand-in for PictureSelector's options (see PictureSelector): each option rides as an extra. */
public class PictureSelectionModel {

	private final Activity activity;
	private final Intent intent;

	PictureSelectionModel(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	/**
	 * Options are only stored as extras here; this stub checks and applies none of them.
	 */
	public PictureSelectionModel maxSelectNum(int n) {
		intent.putExtra("maxSelectNum", n);
		return this;
	}

	public PictureSelectionModel minSelectNum(int n) {
		intent.putExtra("minSelectNum", n);
		return this;
	}

	public PictureSelectionModel imageSpanCount(int n) {
		intent.putExtra("imageSpanCount", n);
		return this;
	}

	/** 1 single, 2 multiple. */
	public PictureSelectionModel selectionMode(int mode) {
		// Only mode 2 turns on Android's EXTRA_ALLOW_MULTIPLE; any other value asks for one
		// picture.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mode == 2);
		return this;
	}

	public PictureSelectionModel previewImage(boolean on) {
		intent.putExtra("previewImage", on);
		return this;
	}

	public PictureSelectionModel isCamera(boolean on) {
		intent.putExtra("isCamera", on);
		return this;
	}

	public PictureSelectionModel isZoomAnim(boolean on) {
		intent.putExtra("isZoomAnim", on);
		return this;
	}

	public PictureSelectionModel enableCrop(boolean on) {
		intent.putExtra("enableCrop", on);
		return this;
	}

	public PictureSelectionModel compress(boolean on) {
		intent.putExtra("compress", on);
		return this;
	}

	public PictureSelectionModel glideOverride(int width, int height) {
		intent.putExtra("glideOverride", new int[] {width, height});
		return this;
	}

	public PictureSelectionModel withAspectRatio(int x, int y) {
		intent.putExtra("withAspectRatio", new int[] {x, y});
		return this;
	}

	public PictureSelectionModel hideBottomControls(boolean on) {
		intent.putExtra("hideBottomControls", on);
		return this;
	}

	public void forResult(int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}
}
