/*
 * Groups BitmapItem entries under one bucket name; count is set separately.
 */
package com.galrera.industriesalliance.widget;

import java.util.List;

public class BitmapBucket {
	public int count = 0;
	public String bucketName;
	public List<BitmapItem> imageList;
}
