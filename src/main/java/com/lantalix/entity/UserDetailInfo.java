/*
 * Plain mutable holder for a user's profile, with a getter and setter for each field and no
 * checks. Every value, including the score, is stored as text.
 */
package com.lantalix.entity;

/**
 * 用户详细资料
 */
public class UserDetailInfo {
	private String user_name;
	private String login_name;
	private String user_type;
	private String user_tel;
	/**
	 * Score is a String, so arithmetic needs parsing first, and callers must handle null or
	 * non-numeric values.
	 */
	private String user_score;
	private String sex;
	private String user_email;
	/**
	 * Identity number stored exactly as given, without validation.
	 */
	private String shenfenzheng;
	private String address;
	private String user_district;

	public String getUser_name() {
		return user_name;
	}
	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}
	public String getLogin_name() {
		return login_name;
	}
	public void setLogin_name(String login_name) {
		this.login_name = login_name;
	}
	public String getUser_type() {
		return user_type;
	}
	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}
	public String getUser_tel() {
		return user_tel;
	}
	public void setUser_tel(String user_tel) {
		this.user_tel = user_tel;
	}
	public String getUser_score() {
		return user_score;
	}
	public void setUser_score(String user_score) {
		this.user_score = user_score;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getUser_email() {
		return user_email;
	}
	public void setUser_email(String user_email) {
		this.user_email = user_email;
	}
	public String getShenfenzheng() {
		return shenfenzheng;
	}
	public void setShenfenzheng(String shenfenzheng) {
		this.shenfenzheng = shenfenzheng;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getUser_district() {
		return user_district;
	}
	public void setUser_district(String user_district) {
		this.user_district = user_district;
	}
}
