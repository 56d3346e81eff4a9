/*
 * Static helpers for a hotel-booking client. They cover regex and checksum checks for phone
 * numbers, emails, numeric passwords and card numbers, and trimming of city, province and
 * room-count text. Other helpers build SpannableString price labels that enlarge, bold or colour a
 * sub-range found by marker characters, and re-sort a JSONArray of hotel objects by Price,
 * Avgcomment or Distance. The methods keep no state of their own, and only getRealPrice reads
 * shared App state. Most failures are caught and passed to Utility.log, which prints only while
 * App.openDebug is set.
 */
package com.solravik.newpms.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.solravik.newpms.App;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtil {
	private static final String TAG = "StringUtil";

	/**
	 * 手机号码验证，必须以13、14、15、17、18打头的手机号码
	 * 
	 * @param phone
	 * @return
	 */
	public static boolean isPhoneNum(String phone) {
		// The leading 1 and a second digit of 3, 4, 5, 7 or 8 are fixed, and the separate check
		// makes the total exactly 11 characters. So "13812345678" passes, while "12812345678" and
		// the 10-digit "1381234567" fail; a null phone throws.
		String reg = "[1]([3]|[4]|[5]|[7]|[8])[0-9]*";
		Pattern pattern = Pattern.compile(reg);
		return pattern.matcher(phone).matches()
				&& phone.length() == 11;
	}

	/**
	 * 邮箱验证
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email) {
		// Allows surrounding whitespace and dotted or hyphenated local parts and host labels, but
		// the final label must be letters only, so "a.b@x-y.com" matches and "a@b" does not.
		String check = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(email);
		boolean isMatched = matcher.matches();
		return isMatched;

	}

	/**
	 * 密码验证，纯数字6-12个
	 * 
	 * @param password
	 * @return
	 */
	public static boolean verifyPassword(String password) {
		// An empty string also matches [0-9]*, so only the 6 to 12 length bound rejects it;
		// "123456" passes, while "12345" and "12345a" fail.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(password).matches() && password.length() > 5
				&& password.length() < 13;
	}

	/**
	 * 去掉首尾空白后按UTF-8进行URL编码
	 * 
	 * @param str
	 * @return
	 */
	public static String getEncodeString(String str) {
		// Stays null if the encoding is refused, so callers get null instead of an exception; the
		// trim runs first, so " a b " encodes to "a+b".
		String pwd = null;
		try {
			pwd = URLEncoder.encode(str.trim(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return pwd;
	}

	/**
	 * 用Luhn算法验证信用卡号，长度须在16-30位之间
	 */
	public static boolean validateCreditCardNo(String cardNum) {

		if (cardNum.length() < 16 || cardNum.length() > 30) {
			return false;
		}

		int sum = 0;
		boolean isSecond = false;

		// Walks from the rightmost digit and doubles every second one, subtracting 9 when the
		// double exceeds 9 (7 becomes 14, then 5). The number is valid when the total is a
		// multiple of 10; a non-digit makes Integer.valueOf throw NumberFormatException, which is
		// not caught here.
		for (int i = cardNum.length() - 1; i >= 0; i--) {
			int digit = Integer.valueOf(cardNum.substring(i, i + 1));
			if (isSecond) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}

			sum += digit;
			if (isSecond) {
				isSecond = false;
			} else {
				isSecond = true;
			}
		}

		boolean validNo = sum % 10 == 0;
		return validNo;

	}

	/**
	 * 验证汉字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean checkChineseCharacter(String str) {
		// Every char must lie in 0x4E00 to 0x9FBB, so a single Latin letter or digit fails the
		// whole string, and an empty string returns true.
		char[] ch = str.toCharArray();

		for (int j = 0; j < ch.length; j++) {
			if (ch[j] < 0x4e00 || ch[j] > 0x9fbb) {
				return false;
			}

		}
		return true;
	}

	/**
	 * 是否为空字符串
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isBlank(String str) {
		// Whitespace-only text such as "  " counts as blank, as does null.
		return null == str || str.trim().equals("");
	}

	public static String formatCity(String city) {
		// Only a trailing 市 is removed: "北京市" becomes "北京", while "市中心" is returned unchanged.
		if (city.endsWith("市")) {
			city = city.substring(0, city.lastIndexOf("市"));
		}
		return city;
	}

	public static String formatProvince(String city) {
		// For "湖南省长沙" everything up to and including 省 is dropped, giving "长沙"; without 省, indexOf
		// gives -1 and substring(0) returns the whole string.
		if (city.indexOf("省") >= -1) {
			city = city.substring(city.indexOf("省") + 1);
		}
		return city;
	}

	/**
	 * 三间房格式化
	 * 
	 * @param roomNums
	 */
	public static int formatRoomNums(String roomNums) {
		int getNums = 0;
		try {
			// Drops the final character and parses the rest, so "3间" gives 3; an empty or
			// one-character string or a non-numeric prefix throws, is logged, and yields 0.
			String num = roomNums.substring(0, roomNums.length() - 1);
			getNums = Integer.parseInt(num);
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
		return getNums;
	}

	/**
	 * 给输入字符串中的后边部分文字
	 * 
	 * @param source
	 * @return
	 */
	public static SpannableString setTextSizeSpan(String source) {
		SpannableString spanString = new SpannableString(source);
		// The span runs from just after the first ￥ to just before the last 起, so "￥199起" renders
		// "199" bold at 38 pixels; if 起 is absent, the end index is -1 and setSpan throws.
		spanString.setSpan(new AbsoluteSizeSpan(38), source.indexOf("￥") + 1,
				source.lastIndexOf("起"),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(
				new StyleSpan(Typeface.BOLD),
				source.indexOf("￥") + 1,
				source.lastIndexOf("起"),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}

	public static SpannableString setTextSizeSpant(String source) {
		SpannableString spanString = new SpannableString(source);
		// Same as the one-argument setTextSizeSpan, but the span ends before the last "/", so
		// "￥299/晚" styles "299".
		spanString.setSpan(new AbsoluteSizeSpan(38), source.indexOf("￥") + 1,
				source.lastIndexOf("/"),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(
				new StyleSpan(Typeface.BOLD),
				source.indexOf("￥") + 1,
				source.lastIndexOf("/"),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}

	public static SpannableString setTextSizeSpan(String source, String begin,
			String end, int size) {
		SpannableString spanString = new SpannableString(source);
		// The true flag makes size a dip value. Size and bold cover the text after the first begin
		// up to the last end, while the orange colour starts at begin itself and runs to the end
		// of the string; the +1 assumes begin is one character long.
		spanString
				.setSpan(new AbsoluteSizeSpan(size, true),
						source.indexOf(begin) + 1,
						source.lastIndexOf(end),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new ForegroundColorSpan(0xFFFF6600),
				source.indexOf(begin),
				source.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(
				new StyleSpan(Typeface.BOLD),
				source.indexOf(begin) + 1,
				source.lastIndexOf(end),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}

	public static SpannableString setTextSizeSpan(String source, String begin,
			int end, int size) {
		SpannableString spanString = new SpannableString(source);
		// Here end is an index supplied by the caller; the colour runs from begin up to end, and
		// no bold is applied.
		spanString
				.setSpan(new AbsoluteSizeSpan(size, true),
						source.indexOf(begin) + 1,
						end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(new ForegroundColorSpan(0xFFFF6600),
				source.indexOf(begin),
				end,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}

	public static SpannableString setTextColorSpan(String source, String begin) {
		SpannableString spanString = new SpannableString(source);
		// Colour and bold both start after the first occurrence of begin and run to the end, so
		// for "价格：120" with begin "：" only "120" is styled.
		spanString.setSpan(new ForegroundColorSpan(0xFFFF6600),
				source.indexOf(begin) + 1,
				source.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spanString.setSpan(
				new StyleSpan(Typeface.BOLD),
				source.indexOf(begin) + 1,
				source.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanString;
	}

	public static SpannableString getSpanColorText(String value, int color,
			int begin, int end, boolean isUnderLine) {
		SpannableString spanString = new SpannableString(value);
		// An out-of-range begin or end is caught and logged, and the string comes back without the
		// failing span; if only the underline fails, the colour span stays.
		try {
			spanString.setSpan(
					new ForegroundColorSpan(color),
					begin,
					end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (isUnderLine) {
				spanString.setSpan(
						new UnderlineSpan(),
						begin,
						end,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception e) {
			Utility.log(TAG, e.getMessage());
		}
		return spanString;
	}

	public static String getRealPrice(String price) {
		// Both values must be plain integers or parseInt throws; "300" with App.hongbao "20"
		// returns "280", and a negative result is returned as is.
		String RealPrice = String.valueOf(Integer.parseInt(price)
				- Integer.parseInt(App.hongbao));
		return RealPrice;

	}

	public static String getPayHotelPrice(String price, String pf) {
		// Same integer subtraction with pf as the deduction: "300" and "50" give "250".
		String RealPrice = String.valueOf(Integer.parseInt(price)
				- Integer.parseInt(pf));
		return RealPrice;
	}

	/**
	 * 大图转小图
	 * 
	 * @param url
	 * @return
	 */
	public static String getSmallImagePath(String url) {
		// The last lowercase 't' is replaced by "t_small", so "a/b.t" becomes "a/b.t_small"; a URL
		// with no 't' gives index -1, and substring(0, -1) throws.
		int index = url.lastIndexOf("t");
		String firstpath = url.substring(0, index);
		String smallString = "t_small";
		String firstpath2 = url.substring(index + 1);
		return firstpath + smallString + firstpath2;
	}

	/**
	 * 按价格从低到高排序酒店列表
	 * 
	 * @param array
	 */
	public static JSONArray sortHotelByPrice(JSONArray array) {

		JSONArray sortArray = new JSONArray();

		// Each hotel is kept as JSON text so the comparator can reparse it; entries that are not
		// JSON objects are skipped, so the result can be shorter than the input.
		ArrayList<String> data = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jHotel = array.getJSONObject(i);
				data.add(jHotel.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Sorts ascending by Price, reparsing both strings on every comparison. A missing or
		// non-numeric Price makes compare return 0, and because Collections.sort is stable, tied
		// entries keep their input order.
		Collections.sort(data, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				int flag = 0;
				try {
					JSONObject data1 = new JSONObject(lhs.toString());
					JSONObject data2 = new JSONObject(rhs.toString());

					if (data1.getDouble("Price") > data2.getDouble("Price")) {
						flag = 1;
					} else if (data1.getDouble("Price") < data2
							.getDouble("Price")) {
						flag = -1;
					}
				} catch (JSONException e) {
					Utility.log("StringUtil", e.getMessage());
				}
				return flag;
			}

		});
		for (int i = 0; i < data.size(); i++) {
			try {
				// Reparsing creates new JSONObject instances, so edits to the returned array do
				// not reach the input array.
				sortArray.put(new JSONObject(data.get(i)));
			} catch (JSONException e) {
				Utility.log("StringUtil", e.getMessage());
			}
		}

		return sortArray;
	}

	public static JSONArray sortHotelByGrade(JSONArray array) {
		JSONArray sortArray = new JSONArray();

		ArrayList<String> data = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jHotel = array.getJSONObject(i);
				data.add(jHotel.toString());
			} catch (JSONException e) {
				Utility.log("StringUtil", e.getMessage());
			}
		}
		// Sorts descending by Avgcomment, so 4.8 comes before 4.2; skipping and ties work as in
		// sortHotelByPrice.
		Collections.sort(data, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				int flag = 0;
				try {
					JSONObject data1 = new JSONObject(lhs.toString());
					JSONObject data2 = new JSONObject(rhs.toString());

					if (data1.getDouble("Avgcomment") > data2
							.getDouble("Avgcomment")) {
						flag = -1;
					} else if (data1.getDouble("Avgcomment") < data2
							.getDouble("Avgcomment")) {
						flag = 1;
					}
				} catch (JSONException e) {
					Utility.log("StringUtil", e.getMessage());
				}
				return flag;
			}

		});

		for (int i = 0; i < data.size(); i++) {
			try {
				sortArray.put(new JSONObject(data.get(i)));
			} catch (JSONException e) {
				Utility.log("StringUtil", e.getMessage());
			}
		}

		return sortArray;
	}

	public static JSONArray sortHotelByDistance(JSONArray array) {
		JSONArray sortArray = new JSONArray();

		ArrayList<String> data = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jHotel = array.getJSONObject(i);
				data.add(jHotel.toString());
			} catch (JSONException e) {
				Utility.log("StringUtil", e.getMessage());
			}
		}
		// Sorts ascending by Distance, nearest first; skipping and ties work as in
		// sortHotelByPrice.
		Collections.sort(data, new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {
				int flag = 0;
				try {
					JSONObject data1 = new JSONObject(lhs.toString());
					JSONObject data2 = new JSONObject(rhs.toString());

					if (data1.getDouble("Distance") > data2
							.getDouble("Distance")) {
						flag = 1;
					} else if (data1.getDouble("Distance") < data2
							.getDouble("Distance")) {
						flag = -1;
					}
				} catch (JSONException e) {
					Utility.log("StringUtil", e.getMessage());
				}
				return flag;
			}

		});

		for (int i = 0; i < data.size(); i++) {
			try {
				sortArray.put(new JSONObject(data.get(i)));
			} catch (JSONException e) {
				Utility.log("StringUtil", e.getMessage());
			}
		}

		return sortArray;
	}

	/**
	 * 获得文件的类型
	 * 
	 * @param f
	 * @return
	 */
	public static String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		/* 依扩展名的类型决定MimeType */
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		/* 除apk外都补上子类型通配符 */
		if (end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;
	}

	public static String Html2Text(String inputString) {
		String htmlStr = inputString;// 含html标签的字符串
		String textStr = "";
		try {
			// Tags are removed one at a time by a non-greedy match. The listed entities are
			// deleted, not decoded. Line feeds and carriage returns are removed. A null
			// input returns "" through the caught NullPointerException.
			String regEx_all = "<.*?>|&middot;|&ldquo;|&rdquo;|&mdash;|&hellip;|&cap;|&gt;|&lt;|&quot;|&#39;|\\n|\\r";
			String regEx_nbsp = "&nbsp;";
			// &nbsp; becomes a space only after the tags are gone, so "a&nbsp;<b>b</b>" becomes "a
			// b".
			textStr = htmlStr.replaceAll(regEx_all, "").replaceAll(regEx_nbsp,
					" ");
		} catch (NullPointerException e) {
		}
		return textStr;// 返回文本字符串
	}

	/**
	 * 邮箱验证
	 * 
	 * @param email
	 * @return
	 */
	public static boolean checkEmail(String email) {
		/* 判断邮箱格式是否正确 */
		String check = "^\\s*\\w[\\w-]*(?:\\.[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
		// Uses the same pattern as isEmail, so both methods accept and reject the same strings.
		Pattern regex = Pattern.compile(check);
		Matcher matcher = regex.matcher(email);

		return matcher.matches();

	}
}
