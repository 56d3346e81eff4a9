package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.Word;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Baidu's OCR SDK (com.baidu.ocr.sdk), which no reachable registry serves. No cloud
 * recognition here: recognizeIDCard reads the picture file it is handed as the text the card
 * shows ("姓名:张三", "公民身份号码:…", UTF-8) and answers the name and number found there; a file
 * without them, or none, answers onError. The project never obtains an access token
 * (initAccessToken is called nowhere), so getLicense() is null.
 */
public class OCR {

	private static final Pattern NAME = Pattern.compile("姓名[:：]\\s*([^,，\\s]+)");
	private static final Pattern NUMBER = Pattern.compile("公民身份号码[:：]\\s*([0-9Xx]+)");
	private static OCR instance;

	public static synchronized OCR getInstance(Context context) {
		if (instance == null) {
			instance = new OCR();
		}
		return instance;
	}

	public String getLicense() {
		return null;
	}

	public void recognizeIDCard(IDCardParams param, OnResultListener<IDCardResult> listener) {
		String text;
		try {
			text = new String(Files.readAllBytes(param.getImageFile().toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			listener.onError(new OCRError("cannot read the picture: " + e));
			return;
		}
		Matcher name = NAME.matcher(text);
		Matcher number = NUMBER.matcher(text);
		if (name.find() && number.find()) {
			listener.onResult(new IDCardResult(new Word(name.group(1)), new Word(number.group(1))));
		} else {
			listener.onError(new OCRError("no ID card in the picture"));
		}
	}
}
