package com.luck.picture.lib.config;

/** Stand-in for PictureSelector's media types (see com.luck.picture.lib.PictureSelector). */
public final class PictureMimeType {

	public static int ofImage() {
		return 1;
	}

	/** 1 picture, 2 video, 3 audio, by the mime type. */
	public static int isPictureType(String pictureType) {
		String type = String.valueOf(pictureType);
		return type.startsWith("video") ? 2 : type.startsWith("audio") ? 3 : 1;
	}
}
