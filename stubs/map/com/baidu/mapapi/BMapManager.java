/*
 * Stand-in for the Baidu map SDK v2's BMapManager, which no registry serves. Plain: there is no map
 * engine to start, so init always succeeds.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(Object listener) {
		return true;
	}
}
