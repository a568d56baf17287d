/*
 * Flips the like state of one event off the main thread: the home page activity removes or adds
 * the like for the event key under the current session id. Back on the main thread, success
 * refreshes the adapter's like widgets and failure shows a short server-error toast.
 */
package com.galrera.industriesalliance.async;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.Toast;

import com.galrera.industriesalliance.HomePageActivity;
import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.widget.adapter.HomeInfoAdapter;

public class AsyncClickLikes extends AsyncTask<EventInfo, Integer, Boolean> {

	Activity activity;
	HomePageActivity homeActivity;
	HomeInfoAdapter adapter;
	boolean isHaveInternet = false;

	public AsyncClickLikes(Activity activity, ImageView imageView, HomeInfoAdapter adapter) {
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	protected Boolean doInBackground(EventInfo... params) {
		// The activity passed in must be a HomePageActivity, or this cast throws. The field it
		// fills also supplies the toast context in onPostExecute.
		homeActivity = (HomePageActivity) activity;
		EventInfo eventInfo = params[0];
		String eventKey = eventInfo.getInfoKey();
		boolean flag = true;
		// An event that is already liked gets un-liked, and an unliked one gets liked.
		if (eventInfo.isLike()) {
			flag = homeActivity.removeLike(eventKey, Constants.SESSION_ID);
		} else {
			flag = homeActivity.likeTheEvent(eventKey, Constants.SESSION_ID);
		}
		return flag;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(result){
			adapter.updateLikeWidgets();
		}else{
			Toast.makeText(homeActivity, "服务器错误~请亲稍后再试~", Toast.LENGTH_SHORT).show();
		}
		super.onPostExecute(result);
	}
}
