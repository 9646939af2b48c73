/*
 * Wraps AESUtil with a key fixed at construction, so encrypt and decrypt on one instance always
 * use the same key. Only decrypt checks its input first.
 */
package com.lantalix.tool;

import com.galterix.android.utils.AESUtil;

/**
 * 本地存储用的加解密，交给AESUtil按给定的key做（同一输入总得到同一密文）
 */
public class Crypto {

	private String key;

	public Crypto(String key) {
		this.key = key;
	}

	public String encrypt(String src) {
		// There is no null or empty check on this side, so src goes to AESUtil as given.
		return AESUtil.encrypt(src, key);
	}

	/**
	 * 空串没有可解的内容，原样返回空串
	 */
	public String decrypt(String src) {
		if (src == null || src.length() == 0) {
			return "";
		}
		return AESUtil.decrypt(src, key);
	}
}
