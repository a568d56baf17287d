/*
 * Holds a merchant's key, name, logo URL, address, contact person, phone number and description,
 * each with a getter and a setter. toString lists every field by name.
 */
package com.galrera.industriesalliance.model;

/**
 * 商家详情, a plain holder.
 */
public class StoreDetail {
	private String key;//键
	private String name;//商家名
	private String logoUrl;//LOGO地址
	private String address;//地址
	private String contactPerson;//联系人
	private String telNumber;//电话
	private String description;//简介
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLogoUrl() {
		return logoUrl;
	}
	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getContactPerson() {
		return contactPerson;
	}
	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}
	public String getTelNumber() {
		return telNumber;
	}
	public void setTelNumber(String telNumber) {
		this.telNumber = telNumber;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	@Override
	public String toString() {
		// String concatenation writes unset fields as null, so a fresh object prints as
		// StoreDetail [key=null, name=null, ...] with every field in declaration order.
		return "StoreDetail [key=" + key + ", name=" + name + ", logoUrl=" + logoUrl
				+ ", address=" + address + ", contactPerson=" + contactPerson
				+ ", telNumber=" + telNumber + ", description=" + description + "]";
	}
}
