/*
 * Read-only holder for a shop application and its review state. Every field is a String with only
 * a getter, so instances are filled by field-name parsing and not by setters. It is Serializable,
 * so it can go into an Intent extra or a Bundle.
 */
package com.lantalix.entity;

import java.io.Serializable;

/**
 * 商户入驻申请的资料和审核状态（Gson按字段名解析接口的data）
 */
public class ApplyShopStatusInfo implements Serializable {
	/**
	 * The explicit id keeps serialized instances readable while the field list stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String state;
	/**
	 * Names mix camelCase and snake_case because each must equal its JSON key exactly. Renaming a
	 * field leaves it null after parsing.
	 */
	private String shopName;
	private String bs_link;
	private String store_name;
	private String linkMan;
	private String linkmanSex;
	private String shop_type;
	private String sheng;
	private String shi;
	private String xian;
	/**
	 * Coordinates are kept as strings and must be parsed before any numeric use.
	 */
	private String latitude;
	private String longitude;
	private String address;
	private String phone;
	private String salesman_name;
	private String c_card;
	private String remark;
	private String licence_img;
	private String idcard_positive_img;
	private String idcard_negative_img;
	/**
	 * Kept as raw text; no date parsing is done here.
	 */
	private String apply_pay_time;

	public String getState() {
		return state;
	}
	public String getShopName() {
		return shopName;
	}
	public String getBs_link() {
		return bs_link;
	}
	public String getStore_name() {
		return store_name;
	}
	public String getLinkMan() {
		return linkMan;
	}
	public String getLinkmanSex() {
		return linkmanSex;
	}
	public String getShop_type() {
		return shop_type;
	}
	public String getSheng() {
		return sheng;
	}
	public String getShi() {
		return shi;
	}
	public String getXian() {
		return xian;
	}
	public String getLatitude() {
		return latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public String getAddress() {
		return address;
	}
	public String getPhone() {
		return phone;
	}
	public String getSalesman_name() {
		return salesman_name;
	}
	public String getC_card() {
		return c_card;
	}
	public String getRemark() {
		return remark;
	}
	public String getLicence_img() {
		return licence_img;
	}
	public String getIdcard_positive_img() {
		return idcard_positive_img;
	}
	public String getIdcard_negative_img() {
		return idcard_negative_img;
	}
	public String getApply_pay_time() {
		return apply_pay_time;
	}
}
