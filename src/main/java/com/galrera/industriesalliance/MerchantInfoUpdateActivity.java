/*
 * Lets a merchant edit its stored profile. On creation, two worker threads fetch the industry list
 * and the company's current details for Constants.COMPANY_KEY. Each posts its result to the
 * main-thread handler, which fills the spinner and the text fields. Tapping the logo offers the
 * camera or the gallery; the chosen image is made round, saved under PHOTO_DIR, and its path is
 * kept in mLogoPath. Submitting starts a third thread that uploads that file as multipart form
 * data, then posts the edited fields with the returned logo URL and the selected industry key.
 * Worker threads and the handler share mStoreDetail, mTypeList and mToastString, each written
 * before the message that reads it is sent.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.StoreDetail;
import com.galrera.industriesalliance.widget.BitmapHelper;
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

public class MerchantInfoUpdateActivity extends Activity implements View.OnClickListener
{
	/**
	 * Folder where picked or cropped logos are saved under a timestamp name; mLogoPath is built
	 * from it so the upload reads the same file.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Camera output and crop target; both the camera result and the crop result are decoded from
	 * this same URI.
	 */
	private Uri imageUri;
	/**
	 * Message codes sent from the worker threads to handler; each selects one branch of
	 * handleMessage.
	 */
	private final int MSG_GET_INFO_FINISH = 1;
	private final int MSG_UPDATE_INFO_FINISH = 2;
	private final int MSG_GET_TYPE_LIST_FINISH = 3;
	private final String getStoreDetailUrl = "http://api.example/ecsp/mobile/getCompanyByKey";
	private final String updateMerchantInfoUrl = "http://api.example/ecsp/mobile/companyEdit";
	private final String getMerchantTypeListUrl = "http://api.example/ecsp/mobile/getIndustryList";
	private final String imageUploadUrl = "http://api.example/servlet/FileUpload";

	/**
	 * Company whose details are fetched; copied from Constants.COMPANY_KEY in onCreate before the
	 * fetch thread starts.
	 */
	private String companyKey="";
	private String mSessionId;
	private EditText store_modify_name, store_modify_adds,
			store_modify_phone, store_modify_description, store_modify_number;
	private ImageView store_modify_img;
	private Spinner store_modify_type;
	/**
	 * Result text for a submit, written by the submit thread or by updateStoreInfo from the server
	 * reply before MSG_UPDATE_INFO_FINISH is sent, then shown as a toast.
	 */
	private String mToastString = "";
	private ArrayAdapter<String> spnAdapter;
	private final String uploadType = "image";
	/**
	 * Starts at Constants.MERCHANT_LOGO_URL, which marks that no new logo was chosen;
	 * onActivityResult replaces it with the local path of a saved image.
	 */
	private String mLogoPath = Constants.MERCHANT_LOGO_URL;
	TextView tv = null;
	/**
	 * Created only by the two fetch runnables; updateStoreInfo reuses whichever instance they
	 * left, so submitting depends on a fetch thread having run first.
	 */
	private HttpConnect mConnect;
	private MyProgressDialog myProgressDialog;
	private StoreDetail mStoreDetail;
	
	/**
	 * Each entry is {industryKey, industryName}; the spinner shows the names in the same order, so
	 * a spinner position indexes straight into this list.
	 */
	private ArrayList<String[]> mTypeList = new ArrayList<String[]>();
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	private ImageView image_busin_return,imgShowLocation;
	private ImageButton imgBtnCommit;
	/**
	 * Built on the main thread during construction, so it runs on the main looper and is the place
	 * where worker results may touch views.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// If the detail fetch failed, getStoreDetailByKey returned null and the fields are
			// simply left empty.
			if (msg.what == MSG_GET_INFO_FINISH && mStoreDetail != null)
			{
				updateWidgetsContent();
			}else if (msg.what == MSG_UPDATE_INFO_FINISH)
			{
				// Every path of the submit thread ends with this message, so this is where the
				// progress dialog opened by onClick closes.
				openProDialog(false);
				Toast.makeText(getApplicationContext(), mToastString,
						Toast.LENGTH_SHORT).show();
				// The server reply text is checked for the login-required wording; on a match the
				// login screen is opened while this screen stays underneath.
				if (mToastString.contains("请先登录")) 
				{
					System.out.println("QQ=" + mToastString);
					Intent to_login = new Intent(MerchantInfoUpdateActivity.this,LoginActivity.class);
					startActivity(to_login);
				}
				// The early-return paths send an empty message without data, so getBoolean yields
				// false and the user stays on this screen to retry.
				Boolean isSucccess = msg.getData().getBoolean("isSucccess");
				if (isSucccess) 
				{
					Intent to_mer = new Intent(MerchantInfoUpdateActivity.this,MerchantCenterActivity.class);
					startActivity(to_mer);
					MerchantInfoUpdateActivity.this.finish();
				}
			}else if (msg.what == MSG_GET_TYPE_LIST_FINISH)
			{
				// Names are taken from index 1 of each entry in list order, keeping spinner
				// positions aligned with mTypeList; an empty list leaves the spinner with no
				// selection.
				ArrayList<String> typeNameList = new ArrayList<String>();
				for(String[] type : mTypeList)
				{
					typeNameList.add(type[1]);
				}
				spnAdapter = new ArrayAdapter<String>(MerchantInfoUpdateActivity.this.getApplicationContext(), R.layout.simple_spinner_item, typeNameList);
				store_modify_type.setAdapter(spnAdapter);
			}
		}
	};

	/**
	 * 商家数据请求线程
	 */
	Runnable runnableGetStoreDetail = new Runnable()
	{
		@Override
		public void run()
		{
			mConnect = new HttpConnect();
			// Runs the blocking HTTP call off the main thread; mStoreDetail may be null
			// afterwards, which the handler checks before using it.
			mStoreDetail = getStoreDetailByKey(companyKey);
			Message msg = new Message();
			msg.what = MSG_GET_INFO_FINISH;
			handler.sendMessage(msg);
		}
	};
	/**
	 * 商家数据上传线程
	 */
	Runnable runnableUpdateStoreInfo = new Runnable()
	{
		@Override
		public void run()
		{
			//传参
			String name = store_modify_name.getText().toString();
			String address = store_modify_adds.getText().toString();
			String phone = store_modify_number.getText().toString();//座机
			String contactPerson = store_modify_phone.getText().toString();;//联系人
			String intro = store_modify_description.getText().toString();
			// View contents are read once here, before the network calls, and those values are
			// what get sent.
			int index = store_modify_type.getSelectedItemPosition();
			// getSelectedItemPosition returns -1 when no adapter has been set or it is empty, for
			// example when the type list fetch failed.
			if (index < 0)
			{
				// 行业列表未加载或为空，没有选中项
				mToastString = "请选择行业";
				handler.sendEmptyMessage(MSG_UPDATE_INFO_FINISH);
				return;
			}
			String typeKey = mTypeList.get(index)[0];
			// The upload is attempted even when mLogoPath is still the default marker; its result
			// is then null or empty and is passed on as the logo value.
			String logoUrl = doUploadFile(mLogoPath,imageUploadUrl, Constants.ORG_KEY, uploadType);
			// Aborts only when a newly chosen image failed: mLogoPath ".../DCIM/Camera/123.jpg"
			// with result "" stops here, while the default marker with result null continues to
			// the update call.
			if ((logoUrl == null || logoUrl.equals("")) && !mLogoPath.equals(Constants.MERCHANT_LOGO_URL))
			{
				// 新选的头像上传失败，不提交
				mToastString = "图片上传失败";
				handler.sendEmptyMessage(MSG_UPDATE_INFO_FINISH);
				return;
			}
			//传参
			boolean isSucccess = updateStoreInfo(mSessionId, name, address, logoUrl, phone,typeKey, contactPerson, intro);
			Message msg = new Message();
			msg.what = MSG_UPDATE_INFO_FINISH;
			Bundle data = new Bundle();
			data.putBoolean("isSucccess", isSucccess);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
	/**
	 * 类型列表请求线程
	 */
	Runnable runnableGetMerchantTypeList = new Runnable()
	{
		@Override
		public void run()
		{
			mConnect = new HttpConnect();
			// Replaces the list wholesale; on failure the result is an empty list rather than
			// null, so the handler's loop simply adds nothing.
			mTypeList = getMerchantTypeList();
			Message msg = new Message();
			msg.what = MSG_GET_TYPE_LIST_FINISH;
			handler.sendMessage(msg);			
		}
	};
	
	//初始化dialog
		private void openProDialog(boolean flag)
		{
			// A new dialog is created on every open, and only the most recent one is referenced
			// for closing.
			if (flag) {
				myProgressDialog = new MyProgressDialog(this);
				myProgressDialog.showProgress("正在提交...");
			} else {
				if (myProgressDialog != null) {
					myProgressDialog.colseDialog();
				}
			}
		}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_modify_information);
		
		initUIWIdgets();
		
		// IMAGE_FILE_LOCATION is declared further down, but as an instance field initializer it is
		// already set before onCreate runs.
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		mSessionId = Constants.SESSION_ID;
		companyKey = Constants.COMPANY_KEY;
		// The two fetches run in parallel with no ordering between them; each posts its own
		// message when done.
		new Thread(runnableGetMerchantTypeList).start();
		new Thread(runnableGetStoreDetail).start();
	}
	
	private void initUIWIdgets()
	{
//		商户头像
		store_modify_img = (ImageView) findViewById(R.id.store_modify_img);
		store_modify_img.setOnClickListener(this);
//		商户名
		store_modify_name = (EditText) findViewById(R.id.store_modify_name);
//		商户地址
		store_modify_adds = (EditText) findViewById(R.id.store_modify_adds);
//		联系人
		store_modify_phone = (EditText) findViewById(R.id.store_modify_phone);
//		座机电话号码
		store_modify_number = (EditText) findViewById(R.id.store_modify_number);
//		商品简介
		store_modify_description = (EditText) findViewById(R.id.store_modify_description);
//		返回
		image_busin_return = (ImageView) findViewById(R.id.image_busin_return);
		image_busin_return.setOnClickListener(this);
//		显示地图
		imgShowLocation = (ImageView) findViewById(R.id.img_show_location);
		imgShowLocation.setOnClickListener(this);
//		提交按钮
		imgBtnCommit = (ImageButton) findViewById(R.id.imagebutton_submit);
		imgBtnCommit.setOnClickListener(this);
//		all类型 下拉列表
		store_modify_type = (Spinner) findViewById(R.id.store_modify_type);
		// Recolors the selected item's view, so the spinner row layout must be a TextView for the
		// cast to hold.
		store_modify_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				TextView tv = (TextView) view;
				tv.setTextColor(getResources().getColor(R.color.black_4));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

//	更新列表
	private void updateWidgetsContent()
	{
		// Called only from the handler after a successful fetch, so mStoreDetail is non-null here.
		store_modify_name.setText(""+mStoreDetail.getName());
		store_modify_adds.setText(""+mStoreDetail.getAddress());
		store_modify_phone.setText(mStoreDetail.getContactPerson());
		store_modify_number.setText(""+mStoreDetail.getTelNumber());
		store_modify_description.setText(""+mStoreDetail.getDescription());
		
		// Logo display is handed to Constants.setHeadImags with the fetched logo URL.
		Constants.setHeadImags(mStoreDetail.getLogoUrl(),store_modify_img);
	}
	/**
	 * 通过传入参数key获取对应商家详情
	 * @param companyKey
	 */
	//	访问HttpUrl接口获得数据
	private StoreDetail getStoreDetailByKey(String companyKey)
	{
		// Reads a positional reply. Element 2 of the response holds the company as a JSON array.
		// In that array, index 1 is the name, 7 the logo URL, 8 the address, 9 the description, 10
		// the contact person and 11 the phone. A missing index, a null response or a parse error
		// makes the method return null rather than a partly filled object.
		StoreDetail storeDetail = new StoreDetail();

		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("keyCode", companyKey);
		
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(getStoreDetailUrl,paramsHashMap, "UTF-8");
		try {
			JSONArray arrayStoreDetail = new JSONArray(responseArray.get(2).toString());
			storeDetail.setKey(companyKey);
			storeDetail.setName(arrayStoreDetail.getString(1));
			storeDetail.setLogoUrl(arrayStoreDetail.getString(7));
			storeDetail.setAddress(arrayStoreDetail.getString(8));
//			联系人
			storeDetail.setContactPerson(arrayStoreDetail.getString(10));
			storeDetail.setTelNumber(arrayStoreDetail.getString(11));
//			商品描述
			storeDetail.setDescription(arrayStoreDetail.getString(9));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return storeDetail;
	}
	/**
	 * 发送信息到服务器更新商家信息
	 * @param sessionId
	 * @param companyName
	 * @param address
	 * @param logoUrl
	 * @param phone
	 * @param typeKey
	 * @param contactPerson
	 * @param intro
	 */
//	商家信息上传到服务器
	private boolean updateStoreInfo(String sessionId,String companyName,String address,String logoUrl,String phone,String typeKey,String contactPerson,String intro)
	{
		// Reply is [resultCode, message, ...]; code 1 means success, and the message becomes the
		// toast text either way. If parsing fails, the flag stays false and mToastString keeps its
		// previous value.
		boolean isSuccess = false;

		Map<String, String> paramsHashMap = new HashMap<String, String>();
		paramsHashMap.put("sessionId", sessionId);
		paramsHashMap.put("name", companyName);
		//商家地址
		paramsHashMap.put("address", address);
		//商家头像
		paramsHashMap.put("logo", logoUrl);
		//座机
		paramsHashMap.put("phone", phone);
		//联系人
		paramsHashMap.put("linkman", contactPerson);
		//商家简介
		paramsHashMap.put("intro", intro);
		paramsHashMap.put("industrykey", typeKey);
		
		JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
				updateMerchantInfoUrl, paramsHashMap, "UTF-8");
		try
		{
			int result = responseArray.getInt(0);
			mToastString = responseArray.getString(1);

			if (result == 1)
			{
				isSuccess = true;
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * 服务器图片，文件上传
	 * @param srcPath
	 * @param uploadUrl
	 * @param orgKey
	 * @param fileType 目前存在值image
	 */
	public String doUploadFile(String srcPath, String uploadUrl, String orgKey,
			String fileType)
		{
			// Builds a multipart/form-data body by hand: each field part is "--" plus boundary, a
			// Content-Disposition header, a blank line, the value and CRLF, and the body ends with
			// "--" plus boundary plus "--".
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "******";
			StringBuilder orgKeySB = new StringBuilder();
			orgKeySB.append(twoHyphens);
			orgKeySB.append(boundary);
			orgKeySB.append(end);
			orgKeySB.append("Content-Disposition:form-data;name=\"orgKey\"\r\n\r\n");
			// The orgKey part is filled from Constants.ORG_KEY and the dir part from the
			// uploadType field.
			orgKeySB.append(Constants.ORG_KEY);
			orgKeySB.append(end);

			StringBuilder dir = new StringBuilder();
			dir.append(twoHyphens);
			dir.append(boundary);
			dir.append(end);
			dir.append("Content-Disposition:form-data;name=\"dir\"\r\n\r\n");
			dir.append(uploadType);
			dir.append(end);

			StringBuilder bitmapSB = new StringBuilder();
			bitmapSB.append(twoHyphens);
			bitmapSB.append(boundary);
			bitmapSB.append(end);
			// The file name sent is the part of srcPath after the last '/', so
			// "/sdcard/DCIM/Camera/123.jpg" gives "123.jpg"; a path with no '/' is sent whole,
			// since lastIndexOf returns -1.
			bitmapSB.append("Content-Disposition:form-data;name=\"image\";filename="
					+ srcPath.substring(srcPath.lastIndexOf("/") + 1) + "\r\n");

			String fileUrl = null;

			try
			{
				URL url = new URL(uploadUrl);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url
						.openConnection();
				// Only connecting is limited to 20 seconds; no read timeout is set.
				httpURLConnection.setConnectTimeout(20 * 1000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				DataOutputStream dos = new DataOutputStream(
						httpURLConnection.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + end);
				// orgKey
				dos.write(orgKeySB.toString().getBytes());
				// dir
				dos.write(dir.toString().getBytes());
				// photo(image)
				dos.write(bitmapSB.toString().getBytes());

				dos.writeBytes(end);
				// Streams the file in 8 KB chunks; a missing file throws FileNotFoundException,
				// which is caught below and gives null.
				FileInputStream fis = new FileInputStream(srcPath);
				byte[] buffer = new byte[8192]; // 8k
				int count = 0;
				while ((count = fis.read(buffer)) != -1)
				{
					try
					{
						dos.write(buffer, 0, count);
					} catch (OutOfMemoryError e)
					{
						e.printStackTrace();
						return null;
					}
				}
				fis.close();
				dos.writeBytes(end);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.flush();

				// 获取返回结果
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				// Only the first line of the reply is read and parsed as a JSON object.
				String result = br.readLine();
				dos.close();
				is.close();
				// Three outcomes: the uploaded URL when statusCode is "1", an empty string when
				// the server answers with another status, and null on any exception or an
				// out-of-memory error while writing. The submit thread treats null or empty as a
				// failed upload of a new image.
				fileUrl = "";
				JSONObject objectResponse = new JSONObject(result);
				if (objectResponse.getString("statusCode").equals("1"))
				{
					fileUrl = objectResponse.getString("url");
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				System.out.println("87");
				fileUrl = null;
			}
			return fileUrl;
		}
//	获取类型列表
		private ArrayList<String[]> getMerchantTypeList()
		{
			// Makes two requests. With parentKey -1, element 3 of the reply lists top-level
			// industries, and the key of its first row becomes the parent for a second request
			// whose rows fill the list. Each row is read as [key, name, ...], and only page 1 is
			// requested. A non-1 status or a parse error returns the list built so far, which is
			// empty unless the failure happens midway through the loop.
			ArrayList<String[]> typeList = new ArrayList<String[]>();

			Map<String, String> paramsHashMap = new HashMap<String, String>();
			paramsHashMap.put("pageNo", "1");
			paramsHashMap.put("parentKey", "-1");
			JSONArray responseArray = mConnect.getResponseJSONArrayByPost(getMerchantTypeListUrl,paramsHashMap, "UTF-8");
			try
			{
				int status = responseArray.getInt(0);
				if (status == 1)
				{
					JSONArray typeArray = responseArray.getJSONArray(3);
					String rootKey = typeArray.getJSONArray(0).getString(0);

					paramsHashMap.put("parentKey", rootKey);
					responseArray = mConnect.getResponseJSONArrayByPost(
							getMerchantTypeListUrl, paramsHashMap, "UTF-8");
					if (responseArray.getInt(0) == 1)
					{
						typeArray = responseArray.getJSONArray(3);
						for (int i = 0; i < typeArray.length(); i++)
						{
							String[] type =
							{ "", "" };
							type[0] = typeArray.getJSONArray(i).getString(0);
							type[1] = typeArray.getJSONArray(i).getString(1);
							typeList.add(type);
						}
						return typeList;
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return typeList;
		}

//	照相片
	private final String IMAGE_FILE_LOCATION = "file://"
			+ Environment.getExternalStorageDirectory().getPath()
			+ "/temps.jpg";
	/**
	 * Request codes passed to startActivityForResult; they only need to differ from each other so
	 * onActivityResult can tell the replies apart.
	 */
	private final int CAMERA_WITH_DATA = 3023;
	private final int PHOTO_PICKED_WITH_DATA = 3021;
	private final int CROP_WITH_DATA = 3024;

//	初始化照相功能
	private void doTakePhoto()
	{
		// The full-size photo is written to this file by the camera app rather than returned in
		// the result intent.
		imageUri = Uri.parse(IMAGE_FILE_LOCATION);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, CAMERA_WITH_DATA);
	}
	
	private void doPickPhotoAction()
	{
		Context dialogContext = new ContextThemeWrapper(this,
				android.R.style.Theme_Light);
		String cancel = "返回";
		String[] choices;
		choices = new String[2];
		choices[0] = "现在去拍照"; // 拍照
		choices[1] = "手机里选择"; // 从相册中选择
		ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
				android.R.layout.simple_list_item_1, choices);
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setTitle("添加照片");
		builder.setSingleChoiceItems(adapter, -1,
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Choice 0 is the camera, which needs mounted external storage for
				// IMAGE_FILE_LOCATION; choice 1 opens the gallery picker.
				switch (which)
				{
					case 0:
						String status = Environment.getExternalStorageState();
						if (status.equals(Environment.MEDIA_MOUNTED))
						{
							doTakePhoto(); // 用户点击了从照相机获取
						} else
						{
							showDialog("没有SD卡");
						}
						break;
					case 1:
						Intent i = new Intent(Intent.ACTION_PICK,
								android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(i, PHOTO_PICKED_WITH_DATA);
						break;
				}
			}
		});
		builder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDialog(String str)
	{
		new AlertDialog.Builder(MerchantInfoUpdateActivity.this).setMessage(str)
				.show();
	}

	public void onClick(View v) {
		// Only the submit branch starts work off the main thread; the progress dialog it opens is
		// closed by the handler.
		if (v==imgBtnCommit) 
		{
			openProDialog(true);
			Toast.makeText(getApplicationContext(), "商户资料上传中,请稍后", Toast.LENGTH_LONG).show();
			new Thread(runnableUpdateStoreInfo).start();
		}else if (v==image_busin_return) 
		{
			finish();
		}else if (v==imgShowLocation && mStoreDetail != null) 
		{
			Intent intent = new Intent();
			intent.putExtra("storeName", mStoreDetail.getName());
			intent.putExtra("storeAddress", mStoreDetail.getAddress());
			intent.putExtra("storePhone", mStoreDetail.getTelNumber());
			intent.putExtra("logoUrl", mStoreDetail.getLogoUrl());
			intent.setClass(getApplicationContext(), MerchantAddressActivity.class);
			startActivity(intent);
		}
		if (v == store_modify_img)
		{
			doPickPhotoAction();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, leaving mLogoPath and the shown image unchanged.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case PHOTO_PICKED_WITH_DATA:
					if (requestCode == PHOTO_PICKED_WITH_DATA && data != null)
					{
						Uri selectedImage = data.getData();
						String[] filePathColumn =
						{ MediaStore.Images.Media.DATA };
						// Resolves the gallery URI to a file path through the DATA column, reading
						// the first row.
						Cursor cursor = getContentResolver().query(
								selectedImage, filePathColumn, null, null, null);
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String picturePath = cursor.getString(columnIndex);
						cursor.close();
						Constants.diminish(picturePath, 2);
						String name = new StringBuilder(String.valueOf(
								System.currentTimeMillis()))
								.append(".jpg").toString();
						Bitmap bmp = BitmapFactory.decodeFile(picturePath);
						bmp = BitmapHelper.toRoundBitmap(bmp);
						Constants.cutterimagesave(bmp, name);
						// The upload later reads this path, so the name here must match the file
						// name given to Constants.cutterimagesave.
						mLogoPath = PHOTO_DIR.getAbsolutePath() + "/" + name;
						store_modify_img.setImageBitmap(bmp);
					}

					break;
				case CAMERA_WITH_DATA:
					if (imageUri != null && resultCode == Activity.RESULT_OK)
					{
						// The camera result goes straight to cropping at 400 by 500; the crop
						// reply arrives as CROP_WITH_DATA and is read back from imageUri.
						Constants.cropImageUri(this, imageUri, 400, 500,
								CROP_WITH_DATA);
					}
					break;
				case CROP_WITH_DATA:
					if (imageUri != null && resultCode == Activity.RESULT_OK)
					{
						// The cropped image is read from imageUri, the same file the camera wrote,
						// then rounded and saved under a new timestamp name as in the gallery
						// path.
						Bitmap bitmap = decodeUriAsBitmap(imageUri);
						String name = new StringBuilder(String.valueOf(
								System.currentTimeMillis()))
								.append(".jpg").toString();
						bitmap = BitmapHelper.toRoundBitmap(bitmap);
						Constants.cutterimagesave(bitmap, name);
						mLogoPath = PHOTO_DIR.getAbsolutePath() + "/" + name;
						store_modify_img.setImageBitmap(bitmap);
					}
					break;
			}
		}
	}

	private Bitmap decodeUriAsBitmap(Uri uri)
	{
		// Returns null when the URI can't be opened; BitmapFactory also yields null for data it
		// cannot decode.
		Bitmap bitmap = null;
		try
		{
			InputStream inputStream = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		return bitmap;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Re-reads the session on every return to the foreground, so a session set while another
		// screen was in front, such as the login screen the handler opens, is used on the next
		// submit.
		mSessionId = Constants.SESSION_ID;
	};
}
