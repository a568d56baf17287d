/*
 * Stand-in for the Baidu map SDK v2's MapView, which no registry serves. A map renderer is not
 * rebuilt: this is a plain grey frame that keeps the centre and zoom it is given and shows the
 * popups put on it; no tiles are drawn.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final MapController controller = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Ignored in this stub, so no zoom buttons appear; the SDK's MapView shows its built-in zoom
	 * controls when this is true.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public void destroy() {
		removeAllViews();
	}
}
