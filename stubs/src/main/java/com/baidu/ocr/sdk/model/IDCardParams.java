package com.baidu.ocr.sdk.model;

import java.io.File;

/** Stand-in for Baidu OCR's ID-card request (see OCR). */
public class IDCardParams {
	private File imageFile;
	/**
	 * Kept but never read here, unlike Baidu's SDK, which uses them.
	 */
	private String idCardSide;
	private boolean detectDirection;
	private int imageQuality;

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public void setIdCardSide(String idCardSide) {
		this.idCardSide = idCardSide;
	}

	public void setDetectDirection(boolean detectDirection) {
		this.detectDirection = detectDirection;
	}

	public void setImageQuality(int imageQuality) {
		this.imageQuality = imageQuality;
	}
}
