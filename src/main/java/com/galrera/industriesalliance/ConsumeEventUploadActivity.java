/*
 * Lets the user attach up to nine photos to a consumption record for one store and submit them
 * with a remark. Photos come either from the camera, via a crop step, or from AccessImgActivity;
 * each one lands in addImag, which keeps the grid's thumbnail list (bitmaps) and the path list
 * (imagePathsLocal) in step. Submitting shows a progress dialog and starts a worker thread running
 * runnable. The worker uploads every file with doUploadFile, joins the returned URLs and posts the
 * record with doConsumeEventUpload. It then reports back through handler, which closes the dialog
 * on the main thread, shows toastString and finishes the activity on success.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.widget.MyGridView;
import com.galrera.industriesalliance.widget.MyProgressDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsumeEventUploadActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{

	/**
	 * Fixed file on external storage that the camera writes the full-size photo to and that the
	 * crop result is decoded from, so each new photo overwrites the previous one.
	 */
	private final static String IMAGE_FILE_LOCATION =
			"file://" + Environment.getExternalStorageDirectory().getPath() + "/temps.jpg";

	/**
	 * Request codes only need to differ from each other so onActivityResult can tell camera, crop
	 * and picker results apart.
	 */
	private static final int CAMERA_WITH_DATA = 3023;
	private static final int CROP_WITH_DATA = 3024;
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * Set only by doTakePhoto; the camera and crop branches do nothing while it is still null.
	 */
	Uri imageUri;

	ImageView image_return;
	MyGridView upload_add_img;
	LinearLayout upload_layout;
	ImageButton upload_submit;
	EditText upload_remarks;
	TextView upload_store_name;
	GridViewAdapter adapter;
	
	private MyProgressDialog myProgressDialog;

	private final String consumeEventUploadUrl = "http://app-server.example/ecsp/mobile/setConsumeLog";
	private final String imageUploadUrl = "http://app-server.example/servlet/FileUpload";
	private HttpConnect mConnect;
	private final String uploadType = "image";
	private final int MSG_UPLOAD_FINISH = 1;
	private String mSessionId;
	/**
	 * Written by the worker thread (upload failure text or the server's message) and read by
	 * handler only after the worker's message arrives.
	 */
	private String toastString = "";

	int TAKE_BIG_PICTURE = 0x19E;
	/** 本地的图片路径 */
	ArrayList<String> imagePathsLocal = new ArrayList<String>();
	
	/**
	 * Store fields come from intent extras and stay null when an extra is absent; they are sent
	 * unchanged as request parameters.
	 */
	private String mStoreName = "";
	private String mStoreKey = "";
	private String mStoreAddress = "";

	// 通过msg来传递一个变量，通知上传是否成功，方便finish
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The dialog is closed for every message, before its type is checked.
			openProDialog(false);
			if(msg.what==MSG_UPLOAD_FINISH){
				// The image-failure message carries no bundle, so this reads false and the
				// activity stays open for a retry.
				boolean isSuccess = msg.getData().getBoolean("isSuccess");
				Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT).show();
				
				// A server message asking the user to log in opens LoginActivity; onResume later
				// reloads mSessionId, so a retry after logging in uses the new session.
				if(toastString.contains("请先登录")){
					System.out.println("QQ="+toastString);
					Intent to_login = new Intent(ConsumeEventUploadActivity.this,LoginActivity.class);
					startActivity(to_login);
				}
				
				if(isSuccess){
					finish();
				}
			}
		}
	};

	private Runnable runnable=new Runnable() {
		@Override
		public void run() {
			// mConnect must exist before doConsumeEventUpload runs, because that method uses it
			// directly.
			mConnect = new HttpConnect();

			String imagePathsServer = "";
			// 上传图片
			if(imagePathsLocal.size()!=0){
				for (String imagePath : imagePathsLocal) {
					String imageurl = doUploadFile(imagePath, imageUploadUrl, Constants.ORG_KEY, uploadType);
					// Both failure results of doUploadFile, null for an exception and "" for a
					// non-1 statusCode, abort the whole submission at the first failing file.
					if (imageurl == null || imageurl.equals("")) {
						// 图片没有上传成功，不提交消费记录，留在本页
						toastString = "图片上传失败";
						Message msg = new Message();
						msg.what = MSG_UPLOAD_FINISH;
						handler.sendMessage(msg);
						return;
					}
					// Builds a comma list without a leading comma, e.g. URLs a and b give "a,b".
					if(!imagePathsServer.equals("")){
						imagePathsServer += ","+imageurl;
					}else{
						imagePathsServer += imageurl;
					}
				}
			}
			String intro = upload_remarks.getText().toString();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date curDate =  new Date(System.currentTimeMillis());
			String consumeTime=sdf.format(curDate);
			// True only when the server answers with code 1; the method also sets toastString from
			// the server's reply.
			boolean isSuccess = doConsumeEventUpload(mSessionId, mStoreKey, mStoreAddress, imagePathsServer,intro,consumeTime);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putBoolean("isSuccess", isSuccess);
			msg.setData(data);
			msg.what = MSG_UPLOAD_FINISH;
			handler.sendMessage(msg);
		}
	};

	/**
	 * 打开或关闭提交对话框
	 */
	private void openProDialog(boolean show) {
		// Each show builds a new dialog and replaces the reference, so closing only ever dismisses
		// the most recent one.
		if (show) {
			myProgressDialog = new MyProgressDialog(this);
			myProgressDialog.showProgress("正在提交..");
		} else {
			if (myProgressDialog != null)
				myProgressDialog.colseDialog();
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consume_event_upload);

		Intent intent = this.getIntent();
		mStoreName = intent.getStringExtra("storeName");
		mStoreKey = intent.getStringExtra("storeKey");
		mStoreAddress = intent.getStringExtra("address");
		// Snapshot of the global session; onResume refreshes it.
		mSessionId = Constants.SESSION_ID;
		initUIWidgets();
	}

	private void initUIWidgets(){
		upload_add_img = (MyGridView) findViewById(R.id.upload_add_img);
		upload_add_img.setSelector(R.color.transparent);
		upload_add_img.setOnItemClickListener(this);
		upload_layout = (LinearLayout) findViewById(R.id.upload_layout);
		upload_layout.setVisibility(View.VISIBLE);
		upload_submit = (ImageButton) findViewById(R.id.upload_submit);
		upload_submit.setOnClickListener(this);
		upload_remarks = (EditText) findViewById(R.id.upload_remarks);
		upload_store_name = (TextView) findViewById(R.id.upload_store_name);
		upload_store_name.setText(mStoreName);
		image_return=(ImageView) findViewById(R.id.image_upload_return);
		image_return.setOnClickListener(this);

		/** 添加图片按钮的图片，同时决定格子的宽和高 */
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.up_load_img_pressed);
		// Every grid cell takes its size from the add-button drawable, replacing the default 95 by
		// 95.
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		// The add-button bitmap goes in first and stays last, because photos are inserted at index
		// 0; onItemClick relies on it being the final item.
		bitmaps.add(bitmap);
		setGridViewApater();
	}
	/** 拍照 获取照片 */
	private void doTakePhoto() {
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		// 调用系统拍照功能,并且指定拍到的照片要保存在哪个文件目录中(IMAGE_FILE_LOCATION)
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes to imageUri instead of returning the picture in the
		// result intent, so the later steps read the file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
		// 指定activity调用结束时，返回到该方法中
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}

	/**
	 * 上传文件到服务器
	 * 
	 * @param srcPath
	 *            需要上传的文件路径
	 * @param uploadUrl
	 *            请求的url
	 * @param orgKey
	 *            未使用，表单中发送的是Constants.ORG_KEY
	 * @param fileType
	 *            未使用，表单中的dir固定为image
	 * @return 上传成功时返回文件的url，失败时返回空串，出错时返回null
	 */
	public String doUploadFile(String srcPath, String uploadUrl, String orgKey,
			String fileType) {
		String result = null;
		// The same boundary string must appear in the Content-Type header and in every delimiter
		// line of the body.
		String BOUNDARY = "******"; // 边界标识
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型

		StringBuilder orgKeySB = new StringBuilder();
		orgKeySB.append(PREFIX);
		orgKeySB.append(BOUNDARY);
		orgKeySB.append(LINE_END);
		/**
		 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
		 * filename是文件的名字，包含后缀名的 比如:abc.png
		 */
		orgKeySB.append("Content-Disposition:form-data;name=\"orgKey\"\r\n\r\n");
		orgKeySB.append(Constants.ORG_KEY);
		orgKeySB.append(LINE_END);

		StringBuilder dirSB = new StringBuilder();
		dirSB.append(PREFIX);
		dirSB.append(BOUNDARY);
		dirSB.append(LINE_END);
		/**
		 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
		 * filename是文件的名字，包含后缀名的 比如:abc.png
		 */
		dirSB.append("Content-Disposition:form-data;name=\"dir\"\r\n\r\n");
		dirSB.append("image");
		dirSB.append(LINE_END);

		StringBuilder imageSB = new StringBuilder();
		imageSB.append(PREFIX);
		imageSB.append(BOUNDARY);
		imageSB.append(LINE_END);
		/**
		 * 这里重点注意： name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
		 * filename是文件的名字，包含后缀名的 比如:abc.png
		 */

		imageSB.append("Content-Disposition:form-data;name=\"image\";filename="
				+ srcPath.substring(srcPath.lastIndexOf("/") + 1) + LINE_END);

		try {
			URL url = new URL(uploadUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(20000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);

			/**
			 * 把文件包装并且上传
			 */
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// The body is written in this order: a delimiter, then the orgKey, dir and image
			// header parts, a blank line ending the image headers, the raw file bytes, CRLF and
			// the closing delimiter.
			dos.writeBytes(PREFIX + BOUNDARY + LINE_END);
			dos.write(orgKeySB.toString().getBytes());
			dos.write(dirSB.toString().getBytes());
			dos.write(imageSB.toString().getBytes());
			dos.writeBytes(LINE_END);

			InputStream is;

			FileInputStream fis=new FileInputStream(srcPath);
			// The file is copied in 8 KB chunks, so only one chunk is buffered at a time; an
			// OutOfMemoryError while writing returns null.
			byte[] buffer = new byte[8192]; // 8k
			int count = 0;
			// 读取文件
			while ((count = fis.read(buffer)) != -1) {
				try {
					dos.write(buffer, 0, count);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					return null;
				}
			}
			fis.close();

			dos.writeBytes(LINE_END);
			// The closing delimiter with a trailing "--" ends the multipart body.
			dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
			dos.flush();

			/**
			 * 获取响应的流
			 */
			is = conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			// Only the first line of the response is parsed as JSON; statusCode "1" yields the url
			// field, anything else "", and any I/O or JSON error null.
			result = br.readLine();
			dos.close();
			is.close();

			JSONObject objectResponse = new JSONObject(result);
			if (objectResponse.getString("statusCode").equals("1")) {
				result = objectResponse.getString("url");
			} else {
				result = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	private void doPickPhotoAction() {
		Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		String cancel = "返回";
		// Index 0 takes a new photo and needs mounted external storage because IMAGE_FILE_LOCATION
		// lives there; index 1 opens AccessImgActivity, whose result returns under
		// PHOTO_PICKED_WITH_DATA.
		String[] choices = { "现在去拍照", "手机里选择" };
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("添加照片");
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								doTakePhoto();
							} else {
								showDialog("没有SD卡");
							}
							break;
						case 1:
							Intent i = new Intent(ConsumeEventUploadActivity.this, AccessImgActivity.class);
							startActivityForResult(i, PHOTO_PICKED_WITH_DATA);
							break;
						default:
							break;
						}
					}

				});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		builder.create().show();
	}

	private void showDialog(String mess) {
		new AlertDialog.Builder(this).setMessage(mess).show();
	}

	/** 用当前时间给取得的图片命名 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyy-MM-dd HH:mm:ss");
		// The quoted 'IMG' is literal text, so the name looks like IMG_yyyy-MM-dd HH:mm:ss.jpg
		// filled in with the current local time.
		return dateFormat.format(date) + ".jpg";
	}

	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			// Returns null when the URI cannot be opened, and decodeStream also gives null for
			// data it cannot decode.
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * 处理添加图片
	 */
			private void addImag(String path) {

				// The limit is checked before any decoding, so a tenth photo is rejected with a
				// toast and both lists stay unchanged.
				if (imagePathsLocal.size() >= 9) {
					Toast.makeText(this, "最多上传9张图片", Toast.LENGTH_SHORT).show();
				} else {
					// 压缩图片
					Bitmap bitmap = Constants.diminish(path, 4);
					// 添加到adapter
					bitmaps.add(0, bitmap);

					ImageView imageView = new ImageView(
							ConsumeEventUploadActivity.this);
					imageView.setScaleType(ImageView.ScaleType.MATRIX);
					imageView.setImageBitmap(bitmap);

					imagePathsLocal.add(path);
					setGridViewApater();
				}

			}


	/**
	 * Holds the activity's own bitmaps list by reference, so changing that list and calling
	 * notifyDataSetChanged is enough to refresh the grid.
	 */
	class GridViewAdapter extends BaseAdapter
	{

		LayoutInflater layoutInflater;
		ArrayList<Bitmap> bitmaps;
		Context context;

		public GridViewAdapter(Context context, ArrayList<Bitmap> bitmaps)
		{
			layoutInflater = LayoutInflater.from(context);
			this.bitmaps = bitmaps;
		}

		@Override
		public int getCount()
		{
			return bitmaps.size() ;
		}

		@Override
		public Object getItem(int position)
		{
			return bitmaps.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = layoutInflater.inflate(R.layout.upload_gridview_images, null);
			}
			ImageView imageView = (ImageView) convertView.findViewById(R.id.upload);
			// Every cell, including the add button, is sized from the activity's width and height
			// fields.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			imageView.setLayoutParams(layoutParams);

			imageView.setImageBitmap(bitmaps.get(position));

			return convertView;
		}
	}

	/**
	 * The reply is expected as a JSON array whose element 0 is a result code (1 means success) and
	 * element 1 a message for the toast. A null reply returns false and leaves toastString as it
	 * was.
	 */
	private boolean doConsumeEventUpload(String sessionId, String companyKey,
			String address, String imageurl, String intro,String consumeTime) {

		boolean sucess = true;
		Map<String, String> paramsHashMap = new HashMap<String, String>();		
		paramsHashMap.put("sessionId", sessionId);
		paramsHashMap.put("companyKey", companyKey);
		paramsHashMap.put("address", address);
		paramsHashMap.put("intro", intro);
		paramsHashMap.put("pic", imageurl);
		paramsHashMap.put("consumeTime", consumeTime);
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(consumeEventUploadUrl, paramsHashMap, "UTF-8");
		if (responseArray == null) {
			return false;
		}
		int result ;
		try {
			result = responseArray.getInt(0);
			toastString = responseArray.getString(1);
			if(result == 1){
				// success
			}else{
				sucess = false;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			sucess = false;
		} 
		return sucess;
	}

	/** 图片的宽和高 */
	int width = 95;
	int height = 95;
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The last cell is always the add button: with two photos bitmaps has size 3, so position
		// 2 opens the chooser and positions 0 and 1 preview a photo.
		if (position + 1 == bitmaps.size()) {
			doPickPhotoAction();
		} else {
			Constants.showBitmap(this, bitmaps.get(position),
					Constants.hight);
		}
	}

	private void setGridViewApater() {
		// The first call binds the adapter to the shared list; later calls only signal that the
		// list changed.
		if (adapter == null) {
			adapter = new GridViewAdapter(this, bitmaps);
			upload_add_img.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.image_upload_return:
			finish();
			break;
		case R.id.upload_submit:

			// The dialog is shown here on the main thread and closed by handler once the worker
			// reports back.
			openProDialog(true);
			// 这里是图片的本地路径，因此需要先上传图片到服务器
			for (int i = 0; i < imagePathsLocal.size(); i++) {
				System.out.println(imagePathsLocal.get(i));
			}

			// 上传图片和文本内容
			new Thread(runnable).start();
			break;
		case R.id.upload_add_img:

			doPickPhotoAction();
			break;
		}
	}

	/** 处理相册选择、拍照和裁剪的结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{

		// 相册
			case PHOTO_PICKED_WITH_DATA:
				// Only result code 4 from the picker is handled. Any other code falls through into
				// the camera case, which acts only when imageUri is set and the result is
				// RESULT_OK.
				if (resultCode == 4) {
					// The picker returns its selections as a list of file paths under "datas";
					// each goes through addImag, so paths past the nine-photo limit each produce a
					// toast.
					ArrayList<String> datas = data.getStringArrayListExtra("datas");
					for (String picPath : datas) {
						System.out.println("Activitydatas--" + picPath);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 4;
						BitmapFactory.decodeFile(picPath, options);
						System.out.println("pirture----" + picPath);
						Log.i("Log_Info", picPath);
						addImag(picPath);
					}
					break;
				}
			case CAMERA_WITH_DATA:
				if(imageUri!=null){
					if(resultCode == Activity.RESULT_OK){
						//将照片裁剪成指定大小
						Constants.cropImageUri(this,imageUri,400,500, CROP_WITH_DATA);
					}
				}
				break;
			case CROP_WITH_DATA:
				if(imageUri!=null){
					if(resultCode == Activity.RESULT_OK){
						//解析返回的图片Uri
						Bitmap photo = decodeUriAsBitmap(imageUri);
						//保存裁剪后的图片到本地,并返回路径。
						String filename =  System.currentTimeMillis()+".jpg";
						Constants.cutterimagesave(photo,filename);
						// The path is rebuilt from Constants.PHOTO_DIR and the same <millis>.jpg
						// name, so addImag gets the saved copy rather than the overwritable
						// temporary file.
						filename = Constants.PHOTO_DIR.getAbsolutePath()+"/"+filename;
						Log.i("Log_Info", filename);
						addImag(filename);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the session on every return to the screen, e.g. after LoginActivity, so the next
		// submit uses the current session.
		mSessionId = Constants.SESSION_ID;
	}
}
