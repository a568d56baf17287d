/*
 * Holds app-wide mutable session and user state in static fields, plus static helpers used across
 * screens. The helpers label dates, show bitmaps full-width in a dialog, decode downsampled
 * images, launch the system crop and save JPEGs. They also load head images through either
 * Universal Image Loader or AsyncSetHeadImg. Every field is a shared static, so a value written
 * after login is what later background tasks read, for example SESSION_ID in the like tasks.
 */
package com.galrera.industriesalliance.config;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.galrera.industriesalliance.R;
import com.galrera.industriesalliance.async.AsyncSetHeadImg;
import com.galrera.industriesalliance.model.EventInfo;
import com.galrera.industriesalliance.model.Mail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutionException;

public class Constants {

	/**
	 * Sent with every like and unlike request; it starts as a single space until something assigns
	 * the real session.
	 */
	public static String SESSION_ID = " "; // 客户端的ID
	public static int USER_TYPE = 0; // 用户类型
	public static String USER_ACCOUNT = ""; // 用户账号
	public static int position=0;
	public static String USER_NICK_NAME = ""; // 用户昵称 
	public static String ORG_KEY = ""; // 用户企业账号
	public static String COMPANY_KEY = ""; // 所属公司 Id
	public static String MERCHANT_LOGO_URL="";  //所属企业LOGO URL
	public static EventInfo eInfo = null;
	public static Mail MailInfo = null;
	public static int hight = 2;
	public static int width = 2;
	private static int flag = 0;
	public static String COMPANYID ="A10309";
	public static String BASE_URL ="http://service.example/";  //API基地址
	public static String CLIENTID ="";
	public static ConnectivityManager manager;
	
	/**
	 * Shared display settings for Universal Image Loader. They give stub, empty-URL and error
	 * drawables, use memory and disc caching, and use RGB_565, which costs two bytes per pixel
	 * instead of four.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	
	/**
	 * Intent extra keys for passing an image list, the selected position and thumbnails between
	 * screens.
	 */
	public static class Extra {
		public static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
		public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
		public static final String IMAGE_THUMBNAILS = "image_thumbnail";
	}
	
	/**
	 * Both dates are formatted as "MM-dd HH:mm", and the part before the last space is the day, so
	 * only month and day are compared. For "03-15 09:30": the same day as now gives "今天 09:30".
	 * The same month with now's day one greater gives "昨天 09:30". Anything else gives "03-15".
	 */
	public static String dateFormate(Date date){
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		String dateString = dateFormat.format(date);
		String dateDay = dateString.substring(0, dateString.lastIndexOf(" "));
		Date now = new Date();
		String nowString = dateFormat.format(now);
		String nowDay = nowString.substring(0, nowString.lastIndexOf(" "));
		System.out.println(nowString+"---"+dateString);
		//比较两个日期
		if(dateDay.equals(nowDay)){
			dateString = "今天"+ dateString.substring(dateString.lastIndexOf(" "),dateString.length());
		}else{
			if(date.getMonth()==now.getMonth() && (now.getDate()-date.getDate()==1)){
				dateString = "昨天"+ dateString.substring(dateString.lastIndexOf(" "),dateString.length());
			}else{
				dateString = dateString.substring(0, dateString.lastIndexOf(" "));				
			}
		}
		return dateString;
	}
	public static String dateFormateYMDay(Date date){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(date);
	}
	
	/**
	 * Strips at most one leading and one trailing double quote from each entry, writing back into
	 * the same array. For example, "\"a.jpg\"" becomes "a.jpg".
	 */
	public static String[] convertImageUrl(String path[]) {
		String url;
		for (int i = 0; i < path.length; i++) {
			url = path[i];
			if (url.startsWith("\"")) {
				url = url.substring(1);
			}
			if (url.endsWith("\"")) {
				url = url.substring(0, url.length() - 1);
			}
			path[i] = url;
		}
		return path;
	}
	
	/**
	 * Decodes the file and scales both sides by (Width - 25) / height, keeping the aspect ratio.
	 * With Width 525, a 300×250 image gets scale 2.0 and becomes 600×500. It is then shown alone
	 * in a full-screen dialog.
	 */
	public static void showImage(Context context, String localURL, int Width) {
		Dialog dialog = new Dialog(context, R.style.mydialog);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageView imageView = new ImageView(context);
		Bitmap bm = BitmapFactory.decodeFile(localURL);

		int w = bm.getWidth();
		int h = bm.getHeight();
		float scale = (Width - 25f) / h;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
		imageView.setImageBitmap(scaledBitmap);

		dialog.setContentView(imageView, layout);
		dialog.show();
	}
	/**
	 * Same scaling and dialog as showImage, but for a bitmap that is already in memory.
	 */
	public static void showBitmap(Activity context, Bitmap bm, int Width) {
		Dialog dialog = new Dialog(context, R.style.mydialog);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageView imageView = new ImageView(context);

		int w = bm.getWidth();
		int h = bm.getHeight();
		float scale = (Width - 25f) / h;

		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap scaledBitmap = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
		imageView.setImageBitmap(scaledBitmap);

		dialog.setContentView(imageView, layout);
		dialog.show();
	}
	
	/**
	 * Decodes the file at reduced resolution: num 4 gives about a quarter of each side, so roughly
	 * one sixteenth of the pixels.
	 */
	public static Bitmap diminish(String path,int num){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize=num;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Target folder for saved crops under the external storage camera folder; cutterimagesave
	 * creates it on demand.
	 */
	public static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Starts the system crop activity, which writes the cropped JPEG back to the same uri instead
	 * of returning data in the intent. The caller gets the result in onActivityResult under
	 * requestCode.
	 */
	public static void cropImageUri(Activity context ,Uri uri, int outputX, int outputY, int requestCode) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		context.startActivityForResult(intent, requestCode);
	}
	public static void cutterimagesave(Bitmap bitmap, String filename) {
		if (!PHOTO_DIR.exists()) {
			// mkdirs creates the missing parents too.
			PHOTO_DIR.mkdirs();
		}
		try {

			// Writes the bitmap as a quality-90 JPEG to PHOTO_DIR/filename, replacing any file of
			// that name. Errors are only printed, so the caller is not told that the save failed.
			FileOutputStream fos = new FileOutputStream(PHOTO_DIR.getAbsolutePath() + "/" + filename);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);// 把位图输出到指定的文件中
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * With a non-empty URL, initialises the shared ImageLoader with default configuration on each
	 * call and lets it fetch and show the image. A null or empty URL instead sets the store
	 * placeholder as the view's background.
	 */
	public static void setHeadImag(Context mContext,String urls,ImageView imageView){
		if(urls!=null && !urls.equals("")){
			ImageLoader imageLoader = ImageLoader.getInstance();
			ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(mContext);
			imageLoader.init(config);
			imageLoader.displayImage(urls, imageView);
		}else{
			imageView.setBackgroundResource(R.drawable.store_img);
		}
	}
	
	/**
	 * The view is filled by the task in either case. This method returns null when the URL is
	 * empty or when it is called on the main thread.
	 */
	public static Bitmap setHeadImags(String urls,ImageView imageView) {
		Bitmap bitmap = null;
		if (urls != null && !urls.equals("")) {
			AsyncSetHeadImg asyncSetHeadImg = new AsyncSetHeadImg(imageView);
			AsyncTask<String, Integer, Bitmap> asyncExc = asyncSetHeadImg.execute(urls);
			try {
				// The task downloads in the background and sets the view on the main thread. Only a
				// caller off the main thread waits here for the unrounded bitmap (null on failure).
				if (Looper.myLooper() != Looper.getMainLooper())
					bitmap = asyncExc.get();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (ExecutionException e1) {
				e1.printStackTrace();
			}
		} else {
			imageView.setBackgroundResource(R.drawable.store_img);
		}
		return bitmap;
	}
	

	// 以下代码是用于Handler的设置
	public static final int MSG_REFRESH_DATA = 2;

	/**
	 * Handler message codes: MSG_LOAD_MORE asks for another page and MSG_REFRESH_DATA asks for a
	 * reload. The two values must stay distinct so the handler can tell them apart.
	 */
	public static final int MSG_LOAD_MORE = 3;

}
