package com.solravik.newpms.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES of short texts kept on the device: the key is the first 16 bytes of the MD5 of the given
 * key text, the cipher text Base64.
 */
public class AES {

	private static SecretKeySpec key(String key) throws Exception {
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes("utf-8"));
		return new SecretKeySpec(raw, "AES");
	}

	public static String encrypt(String key, String s) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(key));
		return Base64.encodeToString(cipher.doFinal(s.getBytes("utf-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String key, String s) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key(key));
		return new String(cipher.doFinal(Base64.decode(s, Base64.NO_WRAP)), "utf-8");
	}
}
