/*
 * Shows a single store on a map. It reads the store's name, address, phone and logo URL from the
 * launching intent, centres the map on a fixed point at zoom 14 and pins a popup with the store's
 * details at that point. Tapping the popup or its phone text opens the dialer with the store's
 * number, and touching the map shows the popup again and refills the header fields. The map
 * manager is set up before the layout holding the MapView is inflated, and the MapView is released
 * in onDestroy.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.galrera.industriesalliance.config.Constants;

public class MerchantAddressActivity extends Activity implements View.OnClickListener{
	private BMapManager mBMapManager = null;
	private MapView mMapView = null; 
	private TextView txtStoreName;
	private TextView txtPhone;
	private TextView txtAddress;
	private TextView popStoreName,popPhone,popAddress;
	private ImageView imgLogo;
	private ImageView imgReturn;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The field is always null in a fresh instance, so a new manager is created on every
		// onCreate. If init fails, only a toast is shown and the rest of setup still runs.
		if (mBMapManager == null){
			mBMapManager = new BMapManager(getApplicationContext());
		}
		if (!mBMapManager.init(null)){
			Toast.makeText(getApplicationContext(), 
				"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
		setContentView(R.layout.activity_merchant_address);
		System.out.println("onCreate");
		mMapView = (MapView)findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件
		MapController mMapController = mMapView.getController();// 得到mMapView的控制权,可以用它控制和驱动平移和缩放
		// The same point is captured by the popup call below and by the touch listener, so the
		// popup always reappears where the map was first centred.
		GeoPoint point = new GeoPoint(34229104, 108961952);// 用给定的经纬度构造GeoPoint，单位是微度 (度 * 1E6)
		mMapController.setCenter(point);// 设置地图中心点
		mMapController.setZoom(14.0F);// 设置地图zoom级别
		
		ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);  //获取根View
		// The root is passed only so the popup gets layout params; attachToRoot is false, so the
		// view is not added to the window and is handed to PopupOverlay instead.
		final View popview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.merchant_address_pop, rootView, false);  
		 
		Intent intent = getIntent();
		// These extras are final so that the anonymous listeners below can read them after
		// onCreate returns.
		final String name = intent.getStringExtra("storeName");
		final String address = intent.getStringExtra("storeAddress");
		final String phone = intent.getStringExtra("storePhone");
		String logoUrl = intent.getStringExtra("logoUrl");
	 
		// The popup index argument is ignored. ACTION_DIAL only opens the dialer with the number
		// filled in and does not place the call.
		final PopupOverlay pop = new PopupOverlay(mMapView, new PopupClickListener() {

			@Override
			public void onClickedPopup(int arg0) {
				Uri uri = Uri.parse("tel:" + phone);
				Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(intent);
			}
		});
		pop.showPopup(popview, point, 32);
		txtAddress = (TextView)findViewById(R.id.text_store_address);
		txtStoreName = (TextView)findViewById(R.id.text_store_name);
		txtPhone = (TextView)findViewById(R.id.text_store_phone);
		
		txtAddress.setText(address);
		txtStoreName.setText(name);
		txtPhone.setText(phone);
		// On ACTION_DOWN the popup is shown again and the header views are found and filled again.
		// Returning false lets the MapView still handle the touch for panning and zooming.
		mMapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					MerchantAddressActivity.this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
					pop.showPopup(popview, point, 32);
					txtAddress = (TextView)findViewById(R.id.text_store_address);
					txtStoreName = (TextView)findViewById(R.id.text_store_name);
					txtPhone = (TextView)findViewById(R.id.text_store_phone);
					
					txtAddress.setText(address);
					txtStoreName.setText(name);
					txtPhone.setText(phone);
					break;
				default:
					break;
				}
				return false;
			}
		});
		 
		// The popup was already shown above, but it shows this same view object, so the text and
		// listener set from here on appear in it.
		popAddress = (TextView)popview.findViewById(R.id.text_merchant_address);
		popStoreName = (TextView)popview.findViewById(R.id.text_merchant_name);
		popPhone = (TextView)popview.findViewById(R.id.text_merchant_phone);
		
		 
		popPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Uri uri = Uri.parse("tel:" + phone);
				 Intent intent = new Intent(Intent.ACTION_DIAL, uri);
				 startActivity(intent);
				
			}
		});
		popAddress.setText(address);
		popStoreName.setText(name);
		// Wrapping the number in u tags makes Html.fromHtml render it underlined, which marks it
		// as the tappable dial target.
		popPhone.setText(Html.fromHtml("<u>" + phone + "</u>"));
		imgLogo = (ImageView)popview.findViewById(R.id.img_head_portrait);
		Constants.setHeadImag(this, logoUrl, imgLogo);
		
		imgReturn = (ImageView)findViewById(R.id.image_busin_return);
		imgReturn.setOnClickListener(this);
		
	}

	 
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.image_busin_return:
			finish();
		break;
		default:
			break;
		}
		
	}


	@Override
	protected void onPause() {
		super.onPause();
	 
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// The MapView is destroyed after super.onDestroy, so the map's resources are released when
		// the screen closes.
		mMapView.destroy();		
	}
}
