/*
 * Describes a product entry with its chosen color and size options and a purchase quantity. Most
 * values, including numeric ones, are kept as Strings exactly as set; only the quantity is an int.
 * toString turns the id, name, selected option ids and quantity into a JSON-style object, so both
 * options must be set before it is called.
 */
package com.lantalix.info;

import java.io.Serializable;

public class Product implements Serializable {
	private String pro_id;
	private String pro_name;
	private String pro_num;
	private String pro_pinpai;
	private String pro_danwei;
	private String pro_score;
	private String pro_amount;
	private String pro_img;
	private String pro_liulan;
	private String pro_xiaoshou;
	/**
	 * Together with sizeStandard, only its id is read by toString; if either is null, toString
	 * throws NullPointerException.
	 */
	private ColorStandard colorStandard;
	private SizeStandard sizeStandard;
	/**
	 * Starts at 1, so a newly built product counts as one unit until setPro_bug_num changes it.
	 */
	private int pro_bug_num=1;

	public ColorStandard getColorStandard() {
		return colorStandard;
	}

	public void setColorStandard(ColorStandard colorStandard) {
		this.colorStandard = colorStandard;
	}

	public SizeStandard getSizeStandard() {
		return sizeStandard;
	}

	public void setSizeStandard(SizeStandard sizeStandard) {
		this.sizeStandard = sizeStandard;
	}

	public String getPro_id() {
		return pro_id;
	}

	public void setPro_id(String pro_id) {
		this.pro_id = pro_id;
	}

	public String getPro_name() {
		return pro_name;
	}

	public void setPro_name(String pro_name) {
		this.pro_name = pro_name;
	}

	public String getPro_num() {
		return pro_num;
	}

	public void setPro_num(String pro_num) {
		this.pro_num = pro_num;
	}

	public String getPro_pinpai() {
		return pro_pinpai;
	}

	public void setPro_pinpai(String pro_pinpai) {
		this.pro_pinpai = pro_pinpai;
	}

	public String getPro_danwei() {
		return pro_danwei;
	}

	public void setPro_danwei(String pro_danwei) {
		this.pro_danwei = pro_danwei;
	}

	public String getPro_score() {
		return pro_score;
	}

	public void setPro_score(String pro_score) {
		this.pro_score = pro_score;
	}

	public String getPro_amount() {
		return pro_amount;
	}

	public void setPro_amount(String pro_amount) {
		this.pro_amount = pro_amount;
	}

	public String getPro_img() {
		return pro_img;
	}

	public void setPro_img(String pro_img) {
		this.pro_img = pro_img;
	}

	public String getPro_liulan() {
		return pro_liulan;
	}

	public void setPro_liulan(String pro_liulan) {
		this.pro_liulan = pro_liulan;
	}

	public String getPro_xiaoshou() {
		return pro_xiaoshou;
	}

	public void setPro_xiaoshou(String pro_xiaoshou) {
		this.pro_xiaoshou = pro_xiaoshou;
	}

	public int getPro_bug_num() {
		return pro_bug_num;
	}

	public void setPro_bug_num(int pro_bug_num) {
		this.pro_bug_num = pro_bug_num;
	}

	@Override
	public String toString() {
		// Example: id "12", name "Tee", color id 3, size id 7 and quantity 2 give
		// {"ProId":"12","ProName":"Tee","Standards":"3,7","PorNums":"2"}; the two option ids share
		// one string, joined by a comma.
		return "{\"ProId\":\"" + pro_id + "\",\"ProName\":\"" + pro_name
				+ "\",\"Standards\":\"" + colorStandard.getPro_colorid() + ","
				+ sizeStandard.getPro_sizeid() + "\",\"PorNums\":\""
				+ pro_bug_num + "\"}";
	}

}
