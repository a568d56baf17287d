/*
 * Holds one gift's key, image URL, description, name and integer count. Only key and name have
 * getters; the other fields can be set but not read back here.
 */
package com.galrera.industriesalliance.model;

/**
 * 商家的礼品, a plain holder.
 */
public class Gift {
	private String key;//键
	private String logoUrl;//图片地址
	private String description;//描述
	private String name;//名称
	private int count;//数量
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
