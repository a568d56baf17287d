/*
 * Stand-in for the Baidu map SDK v2's MapController: keeps the centre and zoom of its MapView.
 */
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {

	private GeoPoint center;
	private float zoom;

	/**
	 * The centre and zoom are only stored here; the SDK's controller also moves the map.
	 */
	public void setCenter(GeoPoint center) {
		this.center = center;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
}
