/*
 * Stand-in for the Baidu map SDK v2's PopupOverlay: shows one view on its MapView (there is no map
 * projection, so the point is not used for placing it) and reports a tap on it as popup 0.
 */
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {

	private final MapView mapView;
	private final PopupClickListener listener;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.mapView = mapView;
		this.listener = listener;
	}

	/**
	 * offsetY is ignored as well, while the SDK lifts the popup by that many pixels above the
	 * point.
	 */
	public void showPopup(View view, GeoPoint point, int offsetY) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClickedPopup(0);
			}
		});
		mapView.addView(view);
	}
}
