/*
 * Pairs an image code and a path string with an Android Bitmap, so a decoded image can be kept
 * alongside the identifiers it belongs to; all three fields are plain get/set with no checks.
 */
package com.lantalix.info;

import android.graphics.Bitmap;

public class Picpath {
	private String simg_code;
	private String picpatch;
	private Bitmap bitmap;
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public String getSimg_code() {
		return simg_code;
	}
	public void setSimg_code(String simg_code) {
		this.simg_code = simg_code;
	}
	public String getPicpatch() {
		return picpatch;
	}
	public void setPicpatch(String picpatch) {
		this.picpatch = picpatch;
	}
	
	
}
