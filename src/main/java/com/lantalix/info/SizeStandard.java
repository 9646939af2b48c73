/*
 * Holds one size option as a numeric id plus its display text; Serializable so it can be carried
 * inside a serialized Product.
 */
package com.lantalix.info;

import java.io.Serializable;

public class SizeStandard implements Serializable {

	private int pro_sizeid;
	private String pro_size;

	public int getPro_sizeid() {
		return pro_sizeid;
	}

	public void setPro_sizeid(int pro_sizeid) {
		this.pro_sizeid = pro_sizeid;
	}

	public String getPro_size() {
		return pro_size;
	}

	public void setPro_size(String pro_size) {
		this.pro_size = pro_size;
	}

}
