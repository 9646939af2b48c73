/*
 * One record type shared by several log kinds, each of which fills only some fields. The to_name,
 * trade_no and logType values have setters but no getters here, so they are stored but not read
 * through this class.
 */
package com.lantalix.entity;

/**
 * 一条日志记录（转账、充值或操作日志），date 为毫秒时间
 */
public class UserLog {
	private String to_cord;
	private String to_name;
	/**
	 * Defaults to 0 when never set.
	 */
	private long date;
	/**
	 * Amounts stay as text; score and money are not parsed here.
	 */
	private String score;
	private String remark;
	private String money;
	private String state;
	private String trade_no;
	private String log_name;
	private String log_content;
	private String logType;

	public String getTo_cord() {
		return to_cord;
	}
	public void setTo_cord(String to_cord) {
		this.to_cord = to_cord;
	}
	public void setTo_name(String to_name) {
		this.to_name = to_name;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	public String getScore() {
		return score;
	}
	public void setScore(String score) {
		this.score = score;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setTrade_no(String trade_no) {
		this.trade_no = trade_no;
	}
	public String getLog_name() {
		return log_name;
	}
	public void setLog_name(String log_name) {
		this.log_name = log_name;
	}
	public String getLog_content() {
		return log_content;
	}
	public void setLog_content(String log_content) {
		this.log_content = log_content;
	}
	public void setLogType(String logType) {
		this.logType = logType;
	}
}
