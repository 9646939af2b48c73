/*
 * Holds one merchant's description text behind a getter and setter.
 */
package com.lantalix.info;

/**
 * 商户信息
 */
public class Business {
	private String desc;	// 商户描述

	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
}
