/*
 * Data holder for one shop news item in a feed: keys and names of the item and its shop, a heat
 * count, description, full-size and thumbnail image arrays, date, two like lists and the current
 * user's like flag. Everything is plain get/set with no checks, and lists and arrays pass by
 * reference, so a list from getLikeList can be changed in place.
 */
package com.galrera.industriesalliance.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class EventInfo {

	private String infoKey;
	private String infoName;
	private String shopKey;
	private String shopName;
	/**
	 * A plain int with no bounds; setInfoHeat accepts any value, negatives included.
	 */
	private int infoHeat;
	private String infoDescription;
	private String[] infoImage;
	private String[] infoImageThumbnail; // 咨询缩略图信息
	private Date infoDate;
	private ArrayList<String> likeList;  // 具有点赞功能的用户名
	private ArrayList<String> likeUserAccountList;  // 具有点赞功能的用户的账号(一般指手机号码)
	private String shopLogo;
	/**
	 * With the field named isLike, the accessors are isLike() and setLike(boolean), so bean-style
	 * tools see a property named like.
	 */
	private boolean isLike; // 判断当前用户是否对某条信息点赞
	
	public boolean isLike() {
		return isLike;
	}
	public void setLike(boolean isLike) {
		this.isLike = isLike;
	}
	public String getInfoKey() {
		return infoKey;
	}
	public void setInfoKey(String infoKey) {
		this.infoKey = infoKey;
	}
	public String getInfoName() {
		return infoName;
	}
	public void setInfoName(String infoName) {
		this.infoName = infoName;
	}
	public String getShopKey() {
		return shopKey;
	}
	public void setShopKey(String shopKey) {
		this.shopKey = shopKey;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	public int getInfoHeat() {
		return infoHeat;
	}
	public void setInfoHeat(int infoHeat) {
		this.infoHeat = infoHeat;
	}
	public String getInfoDescription() {
		return infoDescription;
	}
	public void setInfoDescription(String infoDescription) {
		this.infoDescription = infoDescription;
	}
	public String[] getInfoImage() {
		return infoImage;
	}
	public void setInfoImage(String[] infoImage) {
		this.infoImage = infoImage;
	}
	public Date getInfoDate() {
		return infoDate;
	}
	public void setInfoDate(Date infoDate) {
		this.infoDate = infoDate;
	}
	public ArrayList<String> getLikeList() {
		return likeList;
	}
	public void setLikeList(ArrayList<String> likeList) {
		this.likeList = likeList;
	}
	public String getShopLogo() {
		return shopLogo;
	}
	public void setShopLogo(String shopLogo) {
		this.shopLogo = shopLogo;
	}
	public String[] getInfoImageThumbnail() {
		return infoImageThumbnail;
	}
	public void setInfoImageThumbnail(String[] infoImageThumbnail) {
		this.infoImageThumbnail = infoImageThumbnail;
	}
	public ArrayList<String> getLikeUserAccountList() {
		return likeUserAccountList;
	}
	public void setLikeUserAccountList(ArrayList<String> likeUserAccountList) {
		this.likeUserAccountList = likeUserAccountList;
	}
	@Override
	public String toString() {
		// Omits infoImageThumbnail and likeUserAccountList; likeList prints through
		// ArrayList.toString, and a null list or array prints as "null".
		return "EventInfo [infoKey=" + infoKey + ", infoName=" + infoName
				+ ", shopKey=" + shopKey + ", shopName=" + shopName
				+ ", infoHeat=" + infoHeat + ", infoDescription="
				+ infoDescription + ", infoImage=" + Arrays.toString(infoImage)
				+ ", infoDate=" + infoDate + ", likeList=" + likeList
				+ ", shopLogo=" + shopLogo + ", isLike=" + isLike + "]";
	}
	
}
