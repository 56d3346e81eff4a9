package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

/** Stand-in for Baidu OCR's result callback (see OCR). */
public interface OnResultListener<T> {
	void onResult(T result);

	void onError(OCRError error);
}
