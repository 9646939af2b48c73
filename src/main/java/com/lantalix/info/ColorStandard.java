/*
 * Holds one color option as a numeric id plus its display text; it is Serializable so it can be
 * carried inside a serialized Product.
 */
package com.lantalix.info;

import java.io.Serializable;

public class ColorStandard implements Serializable{
	
	private int pro_colorid;
	private String pro_color;
	public int getPro_colorid() {
		return pro_colorid;
	}
	public void setPro_colorid(int pro_colorid) {
		this.pro_colorid = pro_colorid;
	}
	public String getPro_color() {
		return pro_color;
	}
	public void setPro_color(String pro_color) {
		this.pro_color = pro_color;
	}
	
	

}
