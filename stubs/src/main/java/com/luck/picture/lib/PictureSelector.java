package com.luck.picture.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the picture picker PictureSelector (com.luck.picture.lib), whose versions that
 * reachable registries could serve need AndroidX. It has no picker screens: openGallery and
 * openCamera ask the device's own picker or camera for a result (ACTION_PICK,
 * ACTION_IMAGE_CAPTURE), and the pictures are whatever the run or test hands back in the result,
 * made with putIntentResult. The previews open the device's viewer.
 */
public class PictureSelector {

	private static final String EXTRA_RESULT = "extra_result_media";
	private final Activity activity;

	private PictureSelector(Activity activity) {
		this.activity = activity;
	}

	public static PictureSelector create(Activity activity) {
		return new PictureSelector(activity);
	}

	public PictureSelectionModel openGallery(int mimeType) {
		return new PictureSelectionModel(activity, new Intent(Intent.ACTION_PICK).setType("image/*"));
	}

	public PictureSelectionModel openCamera(int mimeType) {
		return new PictureSelectionModel(activity, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
	}

	/** The pictures a result hands back (none if it has none). */
	@SuppressWarnings("unchecked")
	public static List<LocalMedia> obtainMultipleResult(Intent data) {
		List<LocalMedia> list = data == null ? null : (List<LocalMedia>) data.getSerializableExtra(EXTRA_RESULT);
		return list == null ? new ArrayList<LocalMedia>() : list;
	}

	/** The result that hands back these pictures. */
	public static Intent putIntentResult(List<LocalMedia> data) {
		return new Intent().putExtra(EXTRA_RESULT, new ArrayList<LocalMedia>(data));
	}

	public void externalPicturePreview(int position, List<LocalMedia> medias) {
		view(medias.get(position).getPath(), "image/*");
	}

	public void externalPictureVideo(String path) {
		view(path, "video/*");
	}

	public void externalPictureAudio(String path) {
		view(path, "audio/*");
	}

	private void view(String path, String type) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), type));
	}
}
