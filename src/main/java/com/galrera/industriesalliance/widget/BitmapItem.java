/*
 * One image's ID, paths and selection flag; Serializable, so it fits in a Bundle.
 */
package com.galrera.industriesalliance.widget;

import java.io.Serializable;

public class BitmapItem implements Serializable {
	public String imageId;
	public String thumbnailPath; // 缩略图路径
	public String imagePath;// 图片绝对路径
	public boolean isSelected = false; // 是否选中（便于发布信息操作）
}
