/*
 * Stand-in for the Baidu map SDK v2's PopupClickListener: told when a shown popup is tapped.
 */
package com.baidu.mapapi.map;

public interface PopupClickListener {
	public void onClickedPopup(int index);
}
