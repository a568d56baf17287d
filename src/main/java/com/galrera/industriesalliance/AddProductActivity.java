/*
 * Lets a user compose a product post with a text description and up to nine pictures, then
 * publishes it in the background. Pictures come from a camera capture that is cropped and saved,
 * or from a multi-pick screen. Each path goes into imagePathsLocal, and a scaled bitmap is
 * inserted ahead of the trailing add-picture tile in bitmaps, which the grid adapter displays.
 * Commit shows a progress dialog and runs runnable on a new thread, which uploads each file with
 * doUploadFile, joins the returned URLs and posts the fields with doEventPublish. The worker
 * stores the server message in mToastString and signals handler, which closes the dialog, shows
 * the message and routes the user.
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
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.widget.MyGridView;
import com.galrera.industriesalliance.widget.MyProgressDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddProductActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private final String eventPubUrl = "http://api.example/ecsp/mobile/setProduct";
	private final String imageUploadUrl = "http://api.example/servlet/FileUpload";
	private final String uploadType = "image";

	private LinearLayout upload_layout;// 展示图片LAYOUT
	private MyGridView upload_add_img;// 图片网格
	private ImageButton uploadCommit;// 上传按钮
	private ImageView image_return;// 返回按钮
	private EditText my_product_content;// 图片描述
	private HttpConnect mConnect;
	private MyProgressDialog myProgressDialog; // 发布进度提示窗口
	private String mSessionId;

	private Uri imageUri;
	/**
	 * Request codes let onActivityResult tell a camera capture, a multi-pick and a crop apart;
	 * MSG_EVENT_PUB_FINISH is the only message the handler acts on.
	 */
	private final int CAMERA_WITH_DATA = 3023;
	private final int PHOTO_PICKED_WITH_DATA = 3021;
	private final int CROP_WITH_DATA = 3024;
	private final int MSG_EVENT_PUB_FINISH = 1;
	/**
	 * Fixed file URI on external storage that the camera writes to and the crop step reads back,
	 * so each new capture overwrites the previous one.
	 */
	private final String IMAGE_FILE_LOCATION = "file://"
			+ Environment.getExternalStorageDirectory().getPath() + "/temps.jpg";
	/**
	 * Written on the worker thread, either the server's reply text or the upload failure text,
	 * before the message is sent, and read by handler afterwards.
	 */
	private String mToastString = "";
	/**
	 * Local file paths in selection order; addImag caps the list at nine entries and the worker
	 * uploads them in this order.
	 */
	private ArrayList<String> imagePathsLocal = new ArrayList<>();

	/**
	 * Opening always creates a new dialog and replaces the reference, so closing only affects the
	 * most recent one and does nothing if none was ever opened.
	 */
	private void openProDialog(boolean isOpen) {
		if (isOpen) {
			myProgressDialog = new MyProgressDialog(this);
			myProgressDialog.showProgress("正在提交...");
		} else {
			if (myProgressDialog != null) {
				myProgressDialog.colseDialog();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_product);
		// Set here as well as in doTakePhoto so camera and crop results always have a target URI.
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		mSessionId = Constants.SESSION_ID;
		initUIWidget();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so a session obtained through LoginActivity is used when the
		// user returns and submits again.
		mSessionId = Constants.SESSION_ID;
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and toasts that
	 * the worker thread must not.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_EVENT_PUB_FINISH:
				openProDialog(false);// 进度条
				// On the upload-failure path the message is empty, so this bundle holds nothing
				// and getBoolean below returns false, keeping the screen open.
				Bundle bundle = msg.getData();

				Toast.makeText(getApplicationContext(), mToastString, Toast.LENGTH_SHORT).show();
				System.out.println("jajaj=" + mToastString);
				// When the server text contains the fixed login phrase the login screen is opened
				// instead of checking success, leaving this activity underneath for a resubmit.
				if (mToastString.contains("请先登录")) {
					System.out.println("QQ=" + mToastString);

					Intent it = new Intent(AddProductActivity.this,
							LoginActivity.class);
					startActivity(it);
				} else {
					// The key, spelled "isSucccess", must match the one written in runnable or the
					// result always reads as false.
					if (bundle.getBoolean("isSucccess")) {
						finish();
					}

				}

			}
		}
	};

	GridViewAdapter adapter;
	private void initUIWidget() {
		upload_add_img = (MyGridView) findViewById(R.id.upload_add_imgs);
		upload_add_img.setSelector(R.color.transparent);
		upload_add_img.setOnItemClickListener(this); // 添加图片事件
		upload_layout = (LinearLayout) findViewById(R.id.upload_layout);
		upload_layout.setVisibility(View.VISIBLE);

		uploadCommit = (ImageButton) findViewById(R.id.upload_commit_button);
		uploadCommit.setOnClickListener(this);

		image_return = (ImageView) findViewById(R.id.image_upload_return);
		image_return.setOnClickListener(this);

		my_product_content = (EditText) findViewById(R.id.my_product_content);
		my_product_content.setOnClickListener(this);

		// The add-picture tile sets the width and height used for every grid cell; as the first
		// element added it stays last, because addImag always inserts at index 0.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.up_load_img_pressed);
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		bitmaps.add(bitmap);
		setGridViewApater();
	}
	

	/**
	 * Displays the activity's own bitmaps list by reference, so additions made by addImag appear
	 * after notifyDataSetChanged.
	 */
	class GridViewAdapter extends BaseAdapter {

		LayoutInflater layoutInflater;
		Context context;
		ArrayList<Bitmap> bitmaps;

		public GridViewAdapter(Context context, ArrayList<Bitmap> bitmaps) {
			this.layoutInflater = LayoutInflater.from(context);
			this.bitmaps = bitmaps;
		}

		@Override
		public int getCount() {
			return bitmaps.size();
		}

		@Override
		public Object getItem(int position) {
			return bitmaps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(
						R.layout.upload_gridview_images, null);
			}
			ImageView im = (ImageView) convertView.findViewById(R.id.upload);
			// Every cell, including the add tile, gets the placeholder's fixed size whatever the
			// picture's dimensions.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			im.setLayoutParams(layoutParams);
			im.setImageBitmap(bitmaps.get(position));
			return convertView;
		}

	}

	/**
	 * Defaults only; initUIWidget replaces them with the placeholder size before the adapter is
	 * created.
	 */
	int width = 95;
	int height = 95;
	ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The last position is always the add tile: with two pictures bitmaps holds 3 entries, so
		// position 2 opens the picker and positions 0 and 1 show a preview.
		if (position + 1 == bitmaps.size()) {
			doPickPhotoAction();
		} else {
			Constants.showBitmap(this, bitmaps.get(position), Constants.hight);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.image_upload_return:// 返回符
			finish();
			break;
		case R.id.upload_commit_button:// 提交
			openProDialog(true);// 进度条
			new Thread(runnable).start();
			break;

		case R.id.upload_add_img:// 添加图片
			doPickPhotoAction();
			break;
		default:
			break;
		}
	}

	/**
	 * Any single failed upload stops the whole publish, so the post is never sent with only some
	 * of its pictures.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			mConnect = new HttpConnect();
			String userName = Constants.USER_NICK_NAME;
			// An empty nick name is replaced by a fixed default so the name field is never empty.
			if (userName.equals("")) {
				userName = "小肥羊";
			}
			String eventName = userName;
			String eventIntroduce = my_product_content.getText().toString();
			String imagePathsServer = "";
			// URLs are joined with commas without a trailing separator: uploads returning a and b
			// give "a,b"; with no pictures the content field is an empty string.
			if (imagePathsLocal.size() != 0) {
				for (String localPath : imagePathsLocal) {
					String imageurl = doUploadFile(localPath, imageUploadUrl,
							Constants.ORG_KEY, uploadType);
					// doUploadFile returns null after an exception and an empty string for a
					// non-success status; both abort here before anything is published.
					if (imageurl == null || imageurl.equals("")) {
						// 图片上传失败，不发布
						mToastString = "图片上传失败";
						handler.sendEmptyMessage(MSG_EVENT_PUB_FINISH);
						return;
					}
					if (!imagePathsServer.equals("")) {
						imagePathsServer += "," + imageurl;
					} else {
						imagePathsServer += imageurl;
					}
				}
			}
			boolean isSuccess = doEventPublish(eventName, eventIntroduce,
					imagePathsServer, mSessionId);
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isSucccess", isSuccess);
			msg.setData(bundle);
			msg.what = MSG_EVENT_PUB_FINISH; // 结束
			handler.sendMessage(msg);
		}
	};

	/**
	 * Pairs the form field names with the values by index and posts them. The reply is read as a
	 * JSON array whose element 0 is the result code and element 1 the message text, and only code
	 * 1 counts as success. If the array is null or too short the exception is caught, leaving
	 * isSuccess false and mToastString as it was.
	 */
	private boolean doEventPublish(String name, String summary, String pic,
			String sessionId) {
		boolean isSuccess = false;
		// 字段必须要与服务器的一致
		String[] nameList = { "name", "intro", "content", "sessionId" };
		String[] valueList = { name, summary, pic, sessionId };
		Map<String, String> paramsHashMap = new HashMap<String, String>();
		for (int i = 0; i < nameList.length; i++) {
			paramsHashMap.put(nameList[i], valueList[i]);
		}
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				eventPubUrl, paramsHashMap, "UTF-8");
		int resultCode;
		try {
			resultCode = responseArray.getInt(0);
			this.mToastString = responseArray.getString(1);
			if (resultCode == 1) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Builds a multipart/form-data POST by hand, with parts for orgKey, dir and the image file
	 * separated by the boundary line, then parses the first response line as JSON. Returns the url
	 * field when statusCode is "1", an empty string for any other status, and null on any
	 * exception or on running out of memory while writing.
	 */
	public String doUploadFile(String srcPath, String uploadUrl, String orgKey,
			String type) {
		String result = null;
		String end = "\r\n";
		String twoHyphens = "--";
		String boundary = "******";
		StringBuilder orgKeySB = new StringBuilder();
		orgKeySB.append(twoHyphens);
		orgKeySB.append(boundary);
		orgKeySB.append(end);
		orgKeySB
				.append("Content-Disposition:form-data;name=\"orgKey\"\r\n\r\n");
		orgKeySB.append(Constants.ORG_KEY);
		orgKeySB.append(end);
		// 添加文件类型
		StringBuilder dirSB = new StringBuilder();
		dirSB.append(twoHyphens);
		dirSB.append(boundary);
		dirSB.append(end);
		dirSB
				.append("Content-Disposition:form-data;name=\"dir\"\r\n\r\n");
		dirSB.append(uploadType);
		dirSB.append(end);
		// 向服务器发送图片当做字节数组
		StringBuilder imageSB = new StringBuilder();
		imageSB.append(twoHyphens);
		imageSB.append(boundary);
		imageSB.append(end);

		// The filename is the text after the last slash, so "/sdcard/a/123.jpg" gives "123.jpg";
		// the extra writeBytes(end) after this header supplies the blank line that separates it
		// from the file bytes.
		imageSB
				.append("Content-Disposition:form-data;name=\"image\";filename="
						+ srcPath.substring(srcPath.lastIndexOf("/") + 1)
						+ "\r\n");
		try {
			// 获取url组成http对象
			URL url = new URL(uploadUrl);
			// 建立连接
			HttpURLConnection httpURLConnection = (HttpURLConnection) url
					.openConnection();
			// 延迟连接时间
			httpURLConnection.setConnectTimeout(20000);
			// 设置可输入
			httpURLConnection.setDoInput(true);
			// 设置可输出
			httpURLConnection.setDoOutput(true);
			// 设置不能缓存数据
			httpURLConnection.setUseCaches(false);
			// 设置POST请求
			httpURLConnection.setRequestMethod("POST");
			// 设置长连接
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			// 设置字符集
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			// 设置类型
			httpURLConnection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			// 获取请求输出流
			DataOutputStream dataOutputStream = new DataOutputStream(
					httpURLConnection.getOutputStream());
			// 写入请求头文件
			dataOutputStream.writeBytes(twoHyphens + boundary + end);
			dataOutputStream.write(orgKeySB.toString().getBytes());
			dataOutputStream.write(dirSB.toString().getBytes());
			dataOutputStream.write(imageSB.toString().getBytes());
			dataOutputStream.writeBytes(end);
			// 设置图片写入流
			FileInputStream fileInputStream = new FileInputStream(srcPath);
			// The file is copied in 8192-byte chunks, so it is never held in memory as a whole.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = fileInputStream.read(buffer)) != -1) {
				try {
					dataOutputStream.write(buffer, 0, count);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					return null;
				}
			}
			// 关闭文件输入流
			fileInputStream.close();
			// The boundary followed by two hyphens closes the multipart body; the server needs it
			// to know the file part is complete.
			dataOutputStream.writeBytes(end);
			dataOutputStream
					.writeBytes(twoHyphens + boundary + twoHyphens + end);
			// 非必要，flush只能保证缓冲区的字节写入到流中，但不能保证写入到目的地
			dataOutputStream.flush();
			// 获取服务器返回信息
			InputStream inputStream = httpURLConnection.getInputStream();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, "utf-8");
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			// Only the first line of the response is read, so the server's JSON must arrive on a
			// single line.
			String temp = bufferedReader.readLine();
			// 处理请求结果
			dataOutputStream.close();
			inputStream.close();
			// Reset to empty before parsing so a reply with any other statusCode yields "" rather
			// than null.
			result = "";
			JSONObject objectResponse = new JSONObject(temp);
			if (objectResponse.getString("statusCode").equals("1")) {
				result = objectResponse.getString("url");
			}

		} catch (Exception e) {
			// 输出异常消息,直接选择文件(上传图片)但图片不是手机存在图片则出现异常
			e.printStackTrace();
			System.out.println("87");
			result = null;
		}
		return result;
	}

	/**
	 * Item 0 starts a camera capture only when external storage is mounted, because the capture is
	 * written there; item 1 opens AccessImgActivity for a multi-pick. Both report back through
	 * onActivityResult under their request codes.
	 */
	private void doPickPhotoAction() {
		// 添加照片
		Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);

		final String cancel = "返回";

		String[] choices = { "现在去拍照", "手机里选择" }; // 创建item
		final ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);
		final AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("添加照片");
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:
							// 调用摄像头拍照
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								doTakePhoto();// 用户点击了从照相机获取
							} else {
								showDialog("没有SD卡");
							}
							break;

						case 1:
							Intent it = new Intent(AddProductActivity.this, AccessImgActivity.class);
							startActivityForResult(it, PHOTO_PICKED_WITH_DATA);
							break;

						default:
							break;
						}
					}
				});
		builder.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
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

	/**
	 * The camera writes the full image to imageUri; its CAMERA_WITH_DATA result then triggers the
	 * crop step.
	 */
	private void doTakePhoto() {
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}

	/**
	 * The nine-picture cap is checked against imagePathsLocal, so a tenth add only shows a toast.
	 * The grid shows the newest picture first, while uploads follow imagePathsLocal from oldest to
	 * newest.
	 */
	private void addImag(String path) {
		if (imagePathsLocal.size() < 9) {
			Bitmap b = Constants.diminish(path, 4);
			bitmaps.add(0, b);
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.MATRIX);
			iv.setImageBitmap(b);
			imagePathsLocal.add(path);
			setGridViewApater();
		} else {
			Toast.makeText(this, "最多上传9张图片", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Cropped images are looked up here under the name that was passed to
	 * Constants.cutterimagesave.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");

	/**
	 * Creates the adapter once; later calls only notify, since the adapter already holds the same
	 * list.
	 */
	private void setGridViewApater() {

		if (adapter == null) {
			adapter = new GridViewAdapter(this, bitmaps);
			upload_add_img.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Returns null if the URI cannot be opened or read, and the caller passes that result on to
	 * cutterimagesave unchecked.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream inputStream = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * A camera capture leads to a crop, and the crop result is decoded, saved under a new name and
	 * added to the grid.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA:
			// AccessImgActivity signals a finished pick with result code 4 and sends the chosen
			// paths under "datas"; each path is added through addImag, so the nine-picture cap
			// still applies.
			if (resultCode == 4) {
				System.out.println("CAO~");
				ArrayList<String> datas = data
						.getStringArrayListExtra("datas");
				for (String path : datas) { // 返回图片地址集合
					System.out.println("Activitydatas--" + path);

					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 4;
					BitmapFactory.decodeFile(path, opts);
					System.out.println("pirture----" + path);
					Log.i("Log_Info", path);
					addImag(path);
				}
				break;
			}
			// 其他结果码继续按拍照结果处理
		case CAMERA_WITH_DATA:
			if (imageUri != null) {
				if (resultCode == Activity.RESULT_OK) {
					// Starts the crop of the captured file, whose result arrives under
					// CROP_WITH_DATA.
					Constants.cropImageUri(this, imageUri, 400, 500, CROP_WITH_DATA);
				}
			}

			break;
		case CROP_WITH_DATA:
			if (imageUri != null) {
				if (resultCode == Activity.RESULT_OK) {
					Bitmap bmp = decodeUriAsBitmap(imageUri);
					// A millisecond timestamp gives a new name per crop, so a time of 123456 gives
					// 123456.jpg and earlier crops are not overwritten.
					String name = System.currentTimeMillis() + ".jpg";
					Constants.cutterimagesave(bmp, name);
					String picPath = PHOTO_DIR.getAbsolutePath() + "/" + name;
					Log.i("Log_Info", picPath);
					addImag(picPath);
				}
			}
			break;
		default:
			break;
		}

	}

}
