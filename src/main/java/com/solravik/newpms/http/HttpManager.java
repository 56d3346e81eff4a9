/*
 * Builds query URLs from parameter maps and sends GET and POST requests over one shared Apache
 * HttpClient. Each request method returns the body of a 200 answer, or null for any other status.
 * The query helpers join a map into "key=value&" pairs after a base address, and GetActionMap
 * starts such a map and keeps the caller's context in a static field. The request methods resolve
 * bare paths against NEW_BASE_URL. The token variants add bearer-token and hotelid headers read
 * from BaseFunction on every call, and getSign hashes sorted parameters into a signature.
 */
package com.solravik.newpms.http;

import android.content.Context;

import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpManager {
	public static final String BASE_URL = "https://pms.pmsvendor.example/manage/mobilepms.jsp";
	public static final String NEW_BASE_URL="https://pmst2.pmsvendor.example/";

	// One client with one connection: the request methods take turns on it.
	public static HttpClient httpClient = new DefaultHttpClient();

	public static Context hContext;
	/**
	 * Each call overwrites hContext with the given context and returns a new map, so callers can
	 * add their own parameters to it.
	 */
	public static Map<String, String> GetActionMap(Context context, String action)
	{
		hContext = context;
		Map<String, String> map = new HashMap<String, String>();
		map.put("action", action);
		map.put("ismobile", "1");
		return map;
	}
	
	/**
	 * Values go in as given, without URL encoding, and the HashMap's iteration order sets the
	 * order of the pairs; for example {action=a} gives BASE_URL + "?action=a&", keeping the
	 * trailing "&".
	 */
	public static String GetFullUrl(Map<String, String> map)
	{
		String url = "?";
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();		
			Object key = entry.getKey();
			url += (key.toString() + "=" + map.get(key) + "&");
		}
		return BASE_URL + url;
	}
	
	/**
	 * Same joining as above, but the caller chooses the base; newPath should not already contain a
	 * "?".
	 */
	public static String GetFullUrl(Map<String, String> map, String newPath)
	{
		String url = "?";
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();		
			Object key = entry.getKey();
			url += (key.toString() + "=" + map.get(key) + "&");
		}
		return newPath + url;
	}
	
	/**
	 * Same joining, after NEW_BASE_URL, which already ends in "/".
	 */
	public static String GetNewFullUrl(Map<String, String> map)
	{
		String url = "?";
		Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();		
			Object key = entry.getKey();
			url += (key.toString() + "=" + map.get(key) + "&");
		}
		return NEW_BASE_URL + url;
	}
	/** A path without scheme and host is one of the new API's, under NEW_BASE_URL. */
	private static String resolve(String url) {
		return url.contains("://") ? url : NEW_BASE_URL + url;
	}

	/**
	 * The body of a 200 answer, else null. Another answer's body is read off, so that the one
	 * connection is free for the next request.
	 */
	private static String body(HttpResponse httpResponse) throws Exception {
		HttpEntity entity = httpResponse.getEntity();
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			// toString reads the whole entity, which also frees the connection.
			return EntityUtils.toString(entity);
		}
		if (entity != null) {
			entity.consumeContent();
		}
		return null;
	}

	/**
	 * Every request method is static synchronized on the class, so only one runs at a time on the
	 * shared client.
	 */
	public static synchronized String getRequest(final String url) throws Exception {
		HttpGet get = new HttpGet(resolve(url));
		return body(httpClient.execute(get));
	}

	/** GET with the login's token headers. */
	public static synchronized String getRequestToken(Context context, final String url) throws Exception {
		HttpGet get = new HttpGet(resolve(url));
		// The token and hotel id are read anew on every call, so a new login applies at once.
		get.setHeader("Authorization", "bearer " + BaseFunction.GetToken(context));
		get.setHeader("hotelid", BaseFunction.GetCurHotelId(context));
		return body(httpClient.execute(get));
	}

	public static synchronized String postRequest(final String url, Map<String, String> rawParams) throws Exception {
		HttpPost post = new HttpPost(resolve(url));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Each map entry becomes one form field, encoded as UTF-8 below.
		for (String key : rawParams.keySet()) {
			params.add(new BasicNameValuePair(key, rawParams.get(key)));
		}
		post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

		return body(httpClient.execute(post));
	}

	public static synchronized String postRequestToken(Context context, final String url,
			Map<String, String> rawParams) throws Exception {
		HttpPost post = new HttpPost(resolve(url));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String key : rawParams.keySet()) {
			params.add(new BasicNameValuePair(key, rawParams.get(key)));
		}
		post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		String token = BaseFunction.GetToken(context);
		post.setHeader("Authorization", "bearer " + token);
		post.setHeader("hotelid", BaseFunction.GetCurHotelId(context));

		return body(httpClient.execute(post));
	}

	public static synchronized String postRequestTokenJson(Context context, final String url,
			Map<String, String> rawParams) throws Exception {
		HttpPost post = new HttpPost(resolve(url));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String key : rawParams.keySet()) {
			params.add(new BasicNameValuePair(key, rawParams.get(key)));
		}
		post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
		String token = BaseFunction.GetToken(context);
		// The body here is still form-encoded; only the request header names JSON.
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Authorization", "bearer " + token);
		post.setHeader("hotelid", BaseFunction.GetCurHotelId(context));

		return body(httpClient.execute(post));
	}

	private static String TAG = "HttpManager";

	public static synchronized String postRequestTokenJson(Context context, final String url, JSONObject jsonObject) throws Exception
	{
		HttpPost post = new HttpPost(resolve(url));

		StringEntity postData = new StringEntity(jsonObject.toString(), "utf-8");//解决中文乱码问题
		// The whole JSON body is written to the debug log before sending.
		LogUtil.d(TAG + "_postData", jsonObject.toString());
		post.setEntity(postData);
		String token = BaseFunction.GetToken(context);
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Authorization", "bearer " + token);
		post.setHeader("hotelid", BaseFunction.GetCurHotelId(context));

		return body(httpClient.execute(post));
	}

	public static synchronized String postRequestTokenJson(Context context, final String url, JSONArray jsonArray) throws Exception
	{
		HttpPost post = new HttpPost(resolve(url));
		// Same as the JSONObject variant, but the body is a JSON array and nothing is logged.
		post.setEntity(new StringEntity(jsonArray.toString(), "utf-8"));
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Authorization", "bearer " + BaseFunction.GetToken(context));
		post.setHeader("hotelid", BaseFunction.GetCurHotelId(context));
		return body(httpClient.execute(post));
	}

	// Signs the parameters: keys sorted, "sign" skipped, values URL-encoded, salted and MD5-hashed
	public static String getSign(Map<String, String> map) {
		String sign = "";
		try {
			StringBuffer tmpStr = new StringBuffer();
			// A null or empty map takes the else branch, leaving only "&", which the trim below
			// removes, so the hash covers the salt alone.
			if (null != map && map.size() > 0) {
				int size = map.size();
				String[] paraArray = new String[size];
				tmpStr.append("&");
				 int index = 0;
			    List<String> paraKeyList = new ArrayList<String>();
			    Iterator<Map.Entry<String, String>> iter = map.entrySet().iterator();
			    while(iter.hasNext()) {
			          Map.Entry<String, String> entry = iter.next();		
			          Object key = entry.getKey();
			          paraArray[index] = key.toString();
			          index ++;
			      }
				// Sorting the keys makes the signature independent of the HashMap's order.
				Arrays.sort(paraArray);
				for (int i = 0; i < paraArray.length; i ++) {
					if (!paraArray[i].equals("sign")){
						// For example, {b=2, a="x y", sign=z} builds "&a=x+y&b=2&". A null value
						// makes URLEncoder throw, which the catch turns into an empty sign.
						tmpStr.append(paraArray[i]).append("=").append(URLEncoder.encode(map.get(paraArray[i]))).append("&");
					}
				}
			}
			else {
				tmpStr.append("&");
			}
			// This removes the last "&" but keeps the leading one, so the example gives
			// "&a=x+y&b=2".
			String back = tmpStr.deleteCharAt(tmpStr.length() - 1 ).toString();
			LogUtil.d(TAG + "_back", back);
			// The fixed salt is appended before hashing, so the server must use the same string.
			back = back + "SIGN_SALT_PLACEHOLDER";
			back = BaseFunction.md5(back);
			sign = back;
		} catch (Exception e) {
			LogUtil.e(TAG + "_getsign", e.toString());
			// On any failure the caller gets "" instead of an exception.
			sign = "";
		}
		return sign;
	}

}
