package com.luck.picture.lib.entity;

import java.io.Serializable;

/** Stand-in for PictureSelector's chosen picture (see com.luck.picture.lib.PictureSelector). */
public class LocalMedia implements Serializable {

	private final String path;
	private final String pictureType;

	public LocalMedia(String path, String pictureType) {
		this.path = path;
		this.pictureType = pictureType;
	}

	public String getPath() {
		return path;
	}

	/** The mime type, e.g. "image/jpeg". */
	public String getPictureType() {
		return pictureType;
	}
}
