/*
 * Stand-in for the Baidu map SDK v2's GeoPoint: a point in micro-degrees (degrees * 1E6).
 */
package com.baidu.platform.comapi.basestruct;

/**
 * There are no getters here, unlike the SDK's GeoPoint, which has getLatitudeE6().
 */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
