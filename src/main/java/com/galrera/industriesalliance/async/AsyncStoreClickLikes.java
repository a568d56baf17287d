/*
 * Flips the like state of one event on the store event history screen. A background thread removes
 * the like if the event is liked and adds it otherwise, using the current session id. Afterwards
 * the adapter's like widgets are refreshed on the main thread.
 */
package com.galrera.industriesalliance.async;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.galrera.industriesalliance.StoreEventHistoryActivity;
import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.model.EventInfo;

public class AsyncStoreClickLikes extends AsyncTask<EventInfo, Integer, Boolean> {

	Activity activity;
	ImageView imageView;
	StoreEventHistoryActivity storeActivity;
	StoreEventHistoryActivity.StorEventAdapter adapter;
	ProgressDialog dialog;
	int index;
	

	public AsyncStoreClickLikes(Activity activity, ImageView imageView, StoreEventHistoryActivity.StorEventAdapter adapter,int index) {
		this.activity = activity;
		this.imageView  = imageView; 
		this.adapter = adapter;
		this.index = index;
	}

	@Override
	protected Boolean doInBackground(EventInfo... params) {
		EventInfo eventInfo = params[0];
		String eventKey = eventInfo.getInfoKey();
		// The activity must be a StoreEventHistoryActivity, or this cast throws.
		storeActivity = (StoreEventHistoryActivity) activity;
		boolean flag = true;
		if (eventInfo.isLike()) {
			flag = storeActivity.removeLike(eventKey, Constants.SESSION_ID);
		} else {
			flag = storeActivity.likeTheEvent(eventKey, Constants.SESSION_ID);
		}
		
		return flag;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The widgets are refreshed whether or not the server call succeeded, and no error message
		// is shown.
		adapter.updateLikeWidgets();
		super.onPostExecute(result);
	}

}
