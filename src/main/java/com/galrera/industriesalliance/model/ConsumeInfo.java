/*
 * Data holder for one consumption record: store and merchant logo, owning account, visit time,
 * description, on-site image URLs and gift state. Values go in through setters and out through
 * getters with no checks. The images array and both Dates are stored and returned as the same
 * references, so callers share them.
 */
package com.galrera.industriesalliance.model;

import java.util.Arrays;
import java.util.Date;

public class ConsumeInfo {
	private String key;//键
	private String storeName;//消费商家名
	private String merchantLogoUrl; // 商家
	private String consumerAccount; // 属于的账号
	private Date consumeDate;//消费日期
	private String description;//描述
	private String consumerName;//赠送礼品的服务员
	/**
	 * The C-style String images[] declaration has the same type as String[].
	 */
	private String images[];//现场图片
	private Date recordGenTime;//记录生成时间
	private int canDispatchGift;//是否可以赠送礼品
	private int status;//记录的状态 0正常  1删除   2不需要赠送礼品  3已经赠送礼品
	public String getKey() {
		return key;
	}
	public String getStoreName() {
		return storeName;
	}
	public Date getConsumeDate() {
		return consumeDate;
	}
	public String getDescription() {
		return description;
	}
	public String getConsumerName() {
		return consumerName;
	}
	public String[] getImages() {
		return images;
	}
	public Date getRecordGenTime() {
		return recordGenTime;
	}
	public int getCanDispatchGift() {
		return canDispatchGift;
	}
	public int getStatus() {
		return status;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}
	public void setConsumeDate(Date consumeDate) {
		this.consumeDate = consumeDate;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setConsumerName(String consumerName) {
		this.consumerName = consumerName;
	}
	public void setImages(String[] images) {
		this.images = images;
	}
	public void setRecordGenTime(Date recordGenTime) {
		this.recordGenTime = recordGenTime;
	}
	public void setCanDispatchGift(int canDispatchGift) {
		this.canDispatchGift = canDispatchGift;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getMerchantLogoUrl() {
		return merchantLogoUrl;
	}
	public void setMerchantLogoUrl(String merchantLogoUrl) {
		this.merchantLogoUrl = merchantLogoUrl;
	}
	public String getConsumerAccount() {
		return consumerAccount;
	}
	public void setConsumerAccount(String consumerAccount) {
		this.consumerAccount = consumerAccount;
	}
	@Override
	public String toString() {
		// Leaves out merchantLogoUrl, consumerAccount, recordGenTime, canDispatchGift and status,
		// so the gift state never shows in this text; Arrays.toString prints the image URLs, or
		// "null" if images was never set.
		return "ConsumeInfo [key=" + key + ", storeName=" + storeName
				+ ", date=" + consumeDate + ", description=" + description
				+ ", consumerName=" + consumerName + ", images="
				+ Arrays.toString(images) + "]";
	}
	
}
