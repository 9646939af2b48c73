/*
 * Holds a delivery address as string fields with plain getters and setters, and toString renders
 * the address fields as a JSON object string. Fields start as null until set.
 */
package com.lantalix.entity;

public class UserAcceptAddress {

	private String id;   
	private String good_name;   
	private String good_shouhuoren;   
	private String good_address;   
	private String good_zip;   
	private String good_tel;   
	private String good_sheng;   
	private String good_shi;   
	private String good_xian;   
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getGood_name() {
		return good_name;
	}
	public void setGood_name(String good_name) {
		this.good_name = good_name;
	}
	public String getGood_shouhuoren() {
		return good_shouhuoren;
	}
	public void setGood_shouhuoren(String good_shouhuoren) {
		this.good_shouhuoren = good_shouhuoren;
	}
	public String getGood_address() {
		return good_address;
	}
	public void setGood_address(String good_address) {
		this.good_address = good_address;
	}
	public String getGood_zip() {
		return good_zip;
	}
	public void setGood_zip(String good_zip) {
		this.good_zip = good_zip;
	}
	public String getGood_tel() {
		return good_tel;
	}
	public void setGood_tel(String good_tel) {
		this.good_tel = good_tel;
	}
	public String getGood_sheng() {
		return good_sheng;
	}
	public void setGood_sheng(String good_sheng) {
		this.good_sheng = good_sheng;
	}
	public String getGood_shi() {
		return good_shi;
	}
	public void setGood_shi(String good_shi) {
		this.good_shi = good_shi;
	}
	public String getGood_xian() {
		return good_xian;
	}
	public void setGood_xian(String good_xian) {
		this.good_xian = good_xian;
	}
	@Override
	public String toString() {
		// Builds JSON by concatenation using the keys AcceptName, Sheng, Shi, Xian, Address, Tel
		// and Zip. id and good_name are left out. A null field appears as the text null inside
		// quotes; for example, an unset good_zip gives "Zip":"null".
		return "{\"AcceptName\":\"" + good_shouhuoren + "\",\"Sheng\":\""
				+ good_sheng+ "\",\"Shi\":\""
				+ good_shi+ "\",\"Xian\":\""
				+ good_xian+ "\",\"Address\":\""
				+ good_address+ "\",\"Tel\":\""
				+ good_tel+ "\",\"Zip\":\""
				+ good_zip + "\"}";
	}
	
	
	
}
