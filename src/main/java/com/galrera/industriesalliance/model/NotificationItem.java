/*
 * Holds one notification's id, time, title, content and read status. The time stays a string and
 * the status is an int. The content has only a setter, so it cannot be read back through this
 * class.
 */
package com.galrera.industriesalliance.model;

/**
 * 推送提醒, a plain holder. status 0 is unread, 1 read.
 */
public class NotificationItem {
	private String nId;//编号
	private String nTime;//时间
	private String nTitle;//标题
	private String nContent;//内容
	private int status;//状态
	public String getnId() {
		return nId;
	}
	public void setnId(String nId) {
		this.nId = nId;
	}
	public String getnTime() {
		return nTime;
	}
	public void setnTime(String nTime) {
		this.nTime = nTime;
	}
	public String getnTitle() {
		return nTitle;
	}
	public void setnTitle(String nTitle) {
		this.nTitle = nTitle;
	}
	public void setnContent(String nContent) {
		this.nContent = nContent;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
