/*
 * Holds one comment record: the author's numeric id and name, the comment text, an integer score
 * and a string field named data, each read and written through plain getters and setters.
 */
package com.lantalix.info;

public class PingLun {
	private int pinglunId;
	private int userId;
	private String userName;
	private String pinglunContent;
	/**
	 * Any int is accepted; no range is enforced on the score here.
	 */
	private int pinglunScore;
	private String data;
	public int getPinglunId() {
		return pinglunId;
	}
	public void setPinglunId(int pinglunId) {
		this.pinglunId = pinglunId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPinglunContent() {
		return pinglunContent;
	}
	public void setPinglunContent(String pinglunContent) {
		this.pinglunContent = pinglunContent;
	}
	public int getPinglunScore() {
		return pinglunScore;
	}
	public void setPinglunScore(int pinglunScore) {
		this.pinglunScore = pinglunScore;
	}
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	
	
}
