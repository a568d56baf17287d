/*
 * Shows one reminder as a web page and sends a state update for it to the server. onCreate takes
 * title and noteid from the intent and configures the WebView, with JavaScript on, links opening
 * in place and downloads handed to the system. It then loads the reminder page while a worker
 * thread sends the update. When the page's file input asks for a file, mWebChromeClient calls
 * takePic, which offers the gallery or the camera. onActivityResult passes the chosen Uri, or
 * null, to the stored mUploadMessage and clears it.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpUtil;

import java.io.File;

public class NotificationAct extends Activity {
	private Button bt_back;
	private TextView tv_title;
	private ProgressBar pb;
	private WebView wv_content;
	
	
	
	private String title;
	private String noteid;
	
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Request codes that let onActivityResult tell a gallery pick from a camera capture.
	 */
	private final static int FILECHOOSER_REQUESTCODE = 1;
	/**
	 * 用来标识请求照相功能的activity
	 */
	private int TAKE_PHOTO = 2;

	/**
	 * 拍照文件路径
	 */
	private String photoFileName;

	/**
	 * SD卡目录
	 */
	public File sdcardDir = Environment.getExternalStorageDirectory();

	/**
	 * Rebuilds the storage root path from its parent and name, so a parent of "/storage/emulated"
	 * and a name of "0" give "/storage/emulated/0".
	 */
	public String localpath = sdcardDir.getParent() + "/" + sdcardDir.getName();
	/**
	 * Directory where the camera writes its photo; onActivityResult rebuilds the same path from
	 * dir and photoFileName.
	 */
	public String dir = localpath + File.separator + "DCIM/Camera/";// 文件路径
	public String tempdir = localpath + File.separator
			+ "DCIM/Camera/CarClientTemp";// 临时文件路径

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_notification);

		bt_back = (Button) this.findViewById(R.id.bt_daiban_back);
		tv_title = (TextView) this.findViewById(R.id.tv_daiban_title);
		pb = (ProgressBar) this.findViewById(R.id.pb_daiban);
		wv_content = (WebView) this.findViewById(R.id.wv_daiban);
		
		title = this.getIntent().getStringExtra("title");
		noteid = this.getIntent().getStringExtra("noteid");
		bt_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NotificationAct.this.finish();
			}
		});
		
		tv_title.setText(title);

		 wv_content.clearCache(true);
		 WebSettings webS = wv_content.getSettings();
		 webS.setJavaScriptEnabled(true);
		 webS.setPluginsEnabled(true);
		 webS.setPluginState(WebSettings.PluginState.ON);
		 webS.setBuiltInZoomControls(true);
		 webS.setRenderPriority(WebSettings.RenderPriority.HIGH);
		 wv_content.requestFocus();

		 // Taking focus on each touch lets the page's input fields get the keyboard, and returning
		 // false still lets the WebView handle the touch.
		 wv_content.setOnTouchListener(new View.OnTouchListener() {
		
		 @Override
		 public boolean onTouch(View v, MotionEvent event) {
		 wv_content.requestFocus();
		 return false;
		 }
		 });

		 wv_content.setWebViewClient(new WebViewClient() {
		
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url) {
		 view.loadUrl(url);
		 return true;
		 }
		
		 public void onPageFinished(WebView view, String url) {
		 super.onPageFinished(view, url);
		
		 pb.setVisibility(View.GONE);
		 }
		 });

		 // This anonymous subclass overrides the one-argument openFileChooser to open the gallery
		 // directly, without takePic.
		 wv_content.setWebChromeClient(new mWebChromeClient(){
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					 if (newProgress == 100) {
						 pb.setVisibility(View.GONE);
					 }
				}

				// For Android < 3.0: 直接打开图库
	            public void openFileChooser( ValueCallback<Uri> uploadMsg )   
	            {  
	                mUploadMessage = uploadMsg;
	                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	                i.addCategory(Intent.CATEGORY_OPENABLE);
	                i.setType("image/*");
	                NotificationAct.this.startActivityForResult(
	                		Intent.createChooser(i, "Image Browser"),
	                		FILECHOOSER_REQUESTCODE);
	            }            
			});

		/**
		 * 下载链接交给系统处理
		 */
		 wv_content.setDownloadListener(new DownloadListener() {
		
		 @Override
		 public void onDownloadStart(String url, String userAgent,
		 String contentDisposition, String mimetype, long contentLength) {
		
		 // Hands the download URL to whichever app handles ACTION_VIEW for it.
		 Uri uri = Uri.parse(url);
		 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		 startActivity(intent);
		 }
		 });
		 
		 // The reminder page is selected by the client id and the noteid taken from the intent.
		 wv_content.loadUrl(Constants.BASE_URL+"mv1remindhtml.txt?clientid="+Constants.CLIENTID+"&remindid="+noteid);

		 // Runs the request off the main thread, and its result is not used.
		 new Thread(new Runnable(){
				@Override
				public void run() {
					HttpUtil.getData(Constants.BASE_URL+"mv1setremindstate.txt?clientid="+Constants.CLIENTID+"&opera=1&remindid="+noteid);					
				}			
			}).start();
		
	}
	
	/**
	 * Offers the gallery or the camera. The callback is stored in mUploadMessage only once a
	 * choice is made, so onActivityResult can answer it.
	 */
	private void takePic(ValueCallback<Uri> uploadMsg) {

			final ValueCallback<Uri> tempUploadMsg = uploadMsg;

			final String[] choiceitems = { "打开图库", "打开照相机" };
			final AlertDialog.Builder b = new AlertDialog.Builder(
					NotificationAct.this);
			b.setTitle("选择您的方式");
			b.setSingleChoiceItems(choiceitems, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						mUploadMessage = tempUploadMsg;
						Intent i = new Intent(Intent.ACTION_GET_CONTENT);
						i.addCategory(Intent.CATEGORY_OPENABLE);
						i.setType("image/*");
						NotificationAct.this.startActivityForResult(Intent
								.createChooser(i, "完成操作需要使用"),
								FILECHOOSER_REQUESTCODE);
						dialog.dismiss();

					} else if (which == 1) {
						mUploadMessage = tempUploadMsg;
						dialog.dismiss();
						
												
						// Each level is created separately because mkdir creates only the last
						// element of a path.
						File dcimDir = new File(localpath + "/DCIM");
						if (!dcimDir.exists()) {
							dcimDir.mkdir();
						}
						File cameraDir = new File(localpath + "/DCIM/Camera");
						if (!cameraDir.exists()) {
							cameraDir.mkdir();
						}
						File cameraTempDir = new File(localpath
								+ "/DCIM/Camera/CarClientTemp");
						if (!cameraTempDir.exists()) {
							cameraTempDir.mkdir();
						}

						Intent getImageByCamera = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						// The file name comes from the current time in milliseconds, so 12345
						// gives "12345.jpg". It is kept so the result handler can rebuild the same
						// path.
						getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(dir, photoFileName = (System.currentTimeMillis() + ".jpg"))));

						startActivityForResult(
								getImageByCamera,
								TAKE_PHOTO);
						dialog.dismiss();
					}
				}				
			});
			// back or a tap outside answers the page with no file, so its file input can pick again
			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					tempUploadMsg.onReceiveValue(null);
				}
			});
			b.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		if (requestCode == FILECHOOSER_REQUESTCODE) {
			if (null == mUploadMessage){				
				return;
			}
			
			
			// A cancelled pick or missing data gives null, which still answers the page.
			Uri result = intent == null || resultCode != RESULT_OK ? null	: intent.getData();
			
			mUploadMessage.onReceiveValue(result);
			// Clearing the callback means each one is answered once, and later results with no
			// pending callback are ignored.
			mUploadMessage = null;
			
		} else if (requestCode == TAKE_PHOTO) {
			if (null == mUploadMessage)
				return;

			// The picture is written to the EXTRA_OUTPUT file, so its Uri is rebuilt from dir and
			// photoFileName instead of read from the result intent.
			Uri result = resultCode == RESULT_OK ? Uri.fromFile(new File(dir, photoFileName)) : null;
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;			
		}
	}
	
	private class mWebChromeClient extends WebChromeClient {
		// For Android  > 4.1.1  
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)   
        {  
			System.out.println("Android > 4.1.1");
			takePic(uploadMsg); 
        }  

		// For Android 3.0+  
        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType )   
        { 
        	System.out.println("Android 3.0 +");
			takePic(uploadMsg); 
            
        } 
        
		// For Android < 3.0  
        public void openFileChooser( ValueCallback<Uri> uploadMsg )   
        {  
        	System.out.println(" Android < 3.0 ");
			takePic(uploadMsg); 
            
        }   
	}
}
