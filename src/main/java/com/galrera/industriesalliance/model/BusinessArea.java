/*
 * Holds one business area's key and name plus its parent's key and name. Only key and name can be
 * read back, since the parent fields are set but not exposed here.
 */
package com.galrera.industriesalliance.model;

/**
 * 商圈, a plain holder; parentKey "-1" is the top level.
 */
public class BusinessArea {
	private String key;//键
	private String name;//名称
	private String parentKey;//上级键
	private String parentName;//上级名称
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
	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}
	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
}
