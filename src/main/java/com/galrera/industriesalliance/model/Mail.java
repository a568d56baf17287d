/*
 * Holds one mail as filled from a list and shown by MailDetailActivity. The read flag is kept as a
 * string, the content as HTML text that the detail screen renders, and the receive date as a Date,
 * so formatting happens at display time. status has only a setter.
 */
package com.galrera.industriesalliance.model;

import java.util.Date;

/**
 * 站内信, a plain holder. isRead is "1" while unread.
 */
public class Mail {
	private String key;//键
	private String isRead;//是否已读
	private String title;//标题
	private String sender;//发件人
	private String content;//内容(HTML)
	private String status;//状态
	private Date receiveDate;//接收日期
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getIsRead() {
		return isRead;
	}
	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Date getReceiveDate() {
		return receiveDate;
	}
	public void setReceiveDate(Date receiveDate) {
		this.receiveDate = receiveDate;
	}
}
