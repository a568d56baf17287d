/*
 * Data holder for one gift movement: which gift, from which store, to which receiver, how many and
 * when, with a flag for its direction and a key back to the consumption record. Setters store
 * values unchecked, so count and flag accept any int.
 */
package com.galrera.industriesalliance.model;

import java.util.Date;

public class GiftDispatchEvent {
	private String key;
	private String giftName;
	private String storeName;
	private String receiver;
	private int count;
	private Date dispatchTime;
	private int flag;//1 领取 2赠送
	private String consumeEventKey;//属于那个消费记录
	public String getKey() {
		return key;
	}
	public String getGiftName() {
		return giftName;
	}
	public String getStoreName() {
		return storeName;
	}
	public String getReceiver() {
		return receiver;
	}
	public int getCount() {
		return count;
	}
	public Date getDispatchTime() {
		return dispatchTime;
	}
	public int getFlag() {
		return flag;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setGiftName(String giftName) {
		this.giftName = giftName;
	}
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setDispatchTime(Date dispatchTime) {
		this.dispatchTime = dispatchTime;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public String getConsumeEventKey() {
		return consumeEventKey;
	}
	public void setConsumeEventKey(String consumeEventKey) {
		this.consumeEventKey = consumeEventKey;
	}
	
}
