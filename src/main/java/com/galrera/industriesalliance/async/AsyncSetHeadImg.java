/*
 * Downloads one image from the URL given to execute on a background thread. Back on the main
 * thread it shows the image, cropped round, in the view passed to the constructor.
 */
package com.galrera.industriesalliance.async;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.widget.BitmapHelper;

public class AsyncSetHeadImg extends AsyncTask<String, Integer, Bitmap> {

	 ImageView imageView;
	 Bitmap bitmap;
	 
	public AsyncSetHeadImg(ImageView imageView){
		this.imageView = imageView;
	}
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		try {
			this.bitmap = HttpConnect.getImage(params[0]);
			bitmap = this.bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if(result!=null){
			imageView.setImageBitmap(BitmapHelper.toRoundBitmap(bitmap));
		}
		
		if(result == null){
			System.out.println("加载失败...");
		}
		
		super.onPostExecute(result);
	}

}
