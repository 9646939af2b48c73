/*
 * Signs a request string with HMAC-SHA1 over the UTF-8 bytes of both key and data, and spells the
 * 20-byte digest as 40 lowercase hex characters; it is a single static call with no shared state.
 */
package com.lantalix.server;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口签名：HMAC-SHA1，结果为小写十六进制串
 */
public class HMACSHA1 {

	private static final String HMAC_SHA1 = "HmacSHA1";

	/**
	 * @param data 要签名的串（接口路径加参数）
	 * @param key  密钥，为 null 时用 Constants.APP_SECRET
	 * @return 签名；出错时返回空串
	 */
	public static String getHMACSHA1(String data, String key) {
		if (key == null) {
			key = Constants.APP_SECRET;
		}
		try {
			Mac mac = Mac.getInstance(HMAC_SHA1);
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), HMAC_SHA1));
			byte[] raw = mac.doFinal(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : raw) {
				// Masking with 0xff stops a negative byte from being sign-extended, and %02x pads
				// to two digits, so byte 0x0a prints as 0a rather than a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
