/*
 * Shows one consume event fetched by its key and the current session id, and optionally lets the
 * user dispatch a gift for it or deny it. onCreate reads the key and the isGift flag, binds the
 * views, then starts a worker that fetches the record. The worker stores the parsed ConsumeInfo
 * and the server's message in fields, then posts MSG_GET_EVENT_DETAIL_FINISH. The handler, on the
 * main thread, shows the message and either sends the user to login or fills the widgets. Denying
 * runs on a second worker and posts MSG_EVENT_DENY_FINISH; on success this screen returns result
 * code 2 and closes. mConsumeInfo and mToastString are written by the workers and read only by the
 * handler after the matching message arrives.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.ConsumeInfo;
import com.galrera.industriesalliance.widget.MyGridView;
import com.galrera.industriesalliance.widget.adapter.MyImageAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ConsumeEventDetailActivity extends Activity implements View.OnClickListener {
	ImageView image_busin_return;
	private TextView consume_event_context, consume_event_date, consume_event_name;
    private MyGridView consume_event_gridview;
    Button giftGrant, cancel ;

    private HttpConnect mConnect;
	/**
	 * Sent as keyCode when fetching and keyCodes when denying, and passed to GiftDispatchActivity
	 * as consumeKey.
	 */
	private String mKey = ""; // 消费事件的主键
    private ConsumeInfo mConsumeInfo = new ConsumeInfo();
    private final String getConsumeDetailUrl =
        "http://api.backend.example/portal/mobile/getConsumeLogByKey";
    private final String denyConsumeEventUrl = "http://api.backend.example/portal/mobile/denyConsumeLog";

    /**
     * These codes select the handler branch; each worker sends exactly one of them when it
     * finishes.
     */
    private final int MSG_GET_EVENT_DETAIL_FINISH = 1;
    private final int MSG_EVENT_DENY_FINISH = 2;

    private MyImageAdapter imageAdapter = null;
    /**
     * Set from the "isGift" extra (default false); the gift and ignore buttons are visible only
     * when it is true.
     */
    private boolean isGiftGrant = false;
    /**
     * Copied from Constants.SESSION_ID in onCreate and read again in every onResume, so later
     * requests use the value current at that point.
     */
    private String mSessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        System.out.println("onCreate");
		setContentView(R.layout.activity_consume_event_detail);

		// 接受其他Activity传递过来的intent
		Intent intent = getIntent();
		mKey = intent.getStringExtra("key");
        isGiftGrant = intent.getBooleanExtra("isGift",false);
        mSessionId = Constants.SESSION_ID;
		init();

        new Thread(runnableGetConsumeEventDetail).start();
	}

	private void init() {

		// 从activity_consume_event_detail.xml中加载
		image_busin_return = (ImageView) findViewById(R.id.image_busin_return);
		image_busin_return.setOnClickListener(this);
        giftGrant = (Button) findViewById(R.id.consume_gift);

        // The listener returns true, so it consumes every touch on this button. The gift screen
        // opens and this activity finishes as soon as ACTION_DOWN arrives; ACTION_UP only restores
        // the normal colours.
        giftGrant.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        giftGrant.setTextColor(ConsumeEventDetailActivity.this.getResources().getColor(R.color.font_color));
                        giftGrant.setBackgroundResource(R.drawable.cancel_gift_pressed);
                        Intent intent = new Intent(getApplicationContext(),GiftDispatchActivity.class);
                        intent.putExtra("consumeKey",mKey);
                        startActivity(intent);
                        finish();
                        break;
                    case MotionEvent.ACTION_UP:
                        giftGrant.setTextColor(ConsumeEventDetailActivity.this.getResources().getColor(android.R.color.white));
                        giftGrant.setBackgroundResource(R.drawable.consume_gift_normal);
                        break;
                    default:
                        break;
                }

                return true;
            }
        });
        cancel = (Button) findViewById(R.id.ignore_gift);

        if(isGiftGrant){
            giftGrant.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
        }else{
            giftGrant.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
        }

		consume_event_context = (TextView) findViewById(R.id.consume_event_context);
		consume_event_date = (TextView) findViewById(R.id.consume_event_date);
		consume_event_name = (TextView) findViewById(R.id.consume_event_name);
        consume_event_gridview = (MyGridView) findViewById(R.id.consume_event_gridview);

	}

	/**
	 * The image array decides the grid: an empty array hides the grid, and any other array shows
	 * it with an adapter and a tap handler.
	 */
	private void updateWidgetValue(ConsumeInfo Info) {

		consume_event_context.setText(Info.getDescription());
		consume_event_name.setText(Info.getStoreName());
		// The date shown is the record generation time (column 6), not the consume date.
		consume_event_date.setText(Constants.dateFormate(Info.getRecordGenTime()));

        final String []path = Info.getImages();

        if(path.length == 0){
            consume_event_gridview.setVisibility(View.GONE);
        }else{
            consume_event_gridview.setVisibility(View.VISIBLE);
            imageAdapter = new MyImageAdapter(this, path, consume_event_gridview, 1);
            imageAdapter.typ = 2;
            consume_event_gridview.setAdapter(imageAdapter);
            // path is final so the listener can use it; a tap opens the pager over the whole
            // array, starting at the tapped index.
            consume_event_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    startImagePagerActivity(path, position);
                }
            });
        }
	}

    private void startImagePagerActivity(String[] imagePaths, int position) {
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra(Constants.Extra.IMAGES, imagePaths);
        intent.putExtra(Constants.Extra.IMAGE_POSITION, position);
        startActivity(intent);
    }

	// 一个点击事件的监听方法实现，结束此界面
	@Override
	public void onClick(View v) {
		if (v == image_busin_return) {
			finish();
		}

	}

    /**
     * Dispatches on the view id. consume_gift opens gift dispatch with the key and closes this
     * screen, while ignore_gift starts the deny worker; any other id does nothing.
     */
    public void grantGift(View v){
        switch (v.getId()){
            case R.id.consume_gift:
                Intent intent = new Intent(this,GiftDispatchActivity.class);
                intent.putExtra("consumeKey",mKey);
                startActivity(intent);
                finish();
                break;
            case R.id.ignore_gift:
                new Thread(runnableDenyConsumeEvent).start();
                break;
        }
    }

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// A record without a key is treated as not logged in, and the user is sent to
			// LoginActivity. getConsumeEventDetail returns a fresh ConsumeInfo on a null response
			// or any parse failure, so those cases also land here.
			if (msg.what == MSG_GET_EVENT_DETAIL_FINISH) {
				String val = msg.getData().getString("value");
				Log.i("mylog", "请求结果-->" + val);
				System.out.println(mConsumeInfo.toString());

				System.out.println("wu===="+mToastString);
				Toast.makeText(ConsumeEventDetailActivity.this, mToastString, Toast.LENGTH_SHORT).show();

				if(mConsumeInfo.getKey() == null){
					//请先登录
					Intent to_login = new Intent(ConsumeEventDetailActivity.this,LoginActivity.class);
					startActivity(to_login);
					finish();
				}else{
					//更新界面
					if(mToastString.contains("请先登录")){
						//先登录 去登陆activity
						Intent to_login = new Intent(ConsumeEventDetailActivity.this,LoginActivity.class);
						startActivity(to_login);
					}
					updateWidgetValue(mConsumeInfo);
				}
			}else if(msg.what == MSG_EVENT_DENY_FINISH){
                Toast.makeText(ConsumeEventDetailActivity.this, mToastString, Toast.LENGTH_SHORT).show();

                // A login prompt opens LoginActivity and finishes. Success is then read from the
                // bundle, and result code 2 tells the caller that the event was denied.
                if(mToastString.contains("请先登录")){
                    //先登录 去登陆activity
                    Intent to_login = new Intent(ConsumeEventDetailActivity.this,LoginActivity.class);
                    startActivity(to_login);
                    finish();
                }
                boolean isSuccess = msg.getData().getBoolean("isSuccess");
                if(isSuccess){
                    Intent returnIntent = new Intent();
                    setResult(2,returnIntent);
                    finish();
                }
            }
		}
	};

	private Runnable runnableGetConsumeEventDetail = new Runnable() {
		@Override
		public void run() {
			// 在这里进行 http请求.网络请求相关操作

			mConnect = new HttpConnect();

            // The field is assigned before the message is sent, so the handler reads the new
            // record.
            mConsumeInfo = getConsumeEventDetail(mKey,mSessionId);

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", "请求结果");
			msg.setData(data);
            msg.what = MSG_GET_EVENT_DETAIL_FINISH;
			handler.sendMessage(msg);
		}
	};

    private Runnable runnableDenyConsumeEvent = new Runnable() {
        @Override
        public void run() {
            // 在这里进行 http请求.网络请求相关操作
            boolean isSuccess = denyConsumeEvent(mKey,mSessionId);

            Message msg = new Message();
            Bundle data = new Bundle();
            data.putBoolean("isSuccess", isSuccess);
            msg.setData(data);
            msg.what = MSG_EVENT_DENY_FINISH;
            handler.sendMessage(msg);
        }
    };


    /**
     * Holds the last server message, taken from response element 1 by either worker. It stays at
     * its previous value, initially empty, when a request returns null before reaching that
     * element.
     */
    String mToastString = "";

    /**
     * Expects element 1 to be a message and element 2 a record array: 0 key, 1 store name, 2
     * consume date, 3 description, 4 consumer name, 5 images, 6 generation time. Both dates must
     * match "yyyy-MM-dd HH:mm:ss".
     */
    private ConsumeInfo getConsumeEventDetail(String key,String sessionId) {

        ConsumeInfo consumeInfo = new ConsumeInfo();
        Map<String, String> paramsHashMap = new HashMap<String, String>();
        paramsHashMap.put("pageNo", "1");
        paramsHashMap.put("keyCode", key);
        paramsHashMap.put("sessionId", sessionId);
        JSONArray responseArray = mConnect.getResponseJSONArrayByPost(getConsumeDetailUrl,
                paramsHashMap,"UTF-8");
        if (responseArray == null) {
            return consumeInfo;
        }
        try {
            // The message is stored before the record is parsed, so the handler can show it even
            // when parsing later fails.
            mToastString = responseArray.getString(1);

            JSONArray consumeEventArray = responseArray.getJSONArray(2);
            consumeInfo.setKey(consumeEventArray.getString(0));
            consumeInfo.setStoreName(consumeEventArray.getString(1));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault());
            // A date that does not match the pattern throws ParseException, which discards the
            // whole record.
            consumeInfo.setConsumeDate(sdf.parse(consumeEventArray.getString(2)));
            consumeInfo.setDescription(consumeEventArray.getString(3));
            consumeInfo.setConsumerName(consumeEventArray.getString(4));
            consumeInfo.setRecordGenTime(sdf.parse(consumeEventArray.getString(6)));
            //图片列表的处理
            JSONArray arrayImages = new JSONArray(consumeEventArray.getString(5));
            //新建存放string的数组
            String[] strImages = new String[arrayImages.length()];
            for (int i = 0; i < arrayImages.length(); i++) {
                strImages[i] = arrayImages.getString(i);
            }
            consumeInfo.setImages(strImages);
            return consumeInfo;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Any JSON or date failure returns an empty record instead of the partly filled one.
        return new ConsumeInfo(); // 不完整的记录不显示
    }

    /**
     * Returns true only when response element 0 equals 1. A null response, any other code, or a
     * JSON error yields false; element 1 is stored as the message whenever it can be read.
     */
    private boolean denyConsumeEvent(String key,String sessionId) {

        int result ;
        Map<String, String> paramsHashMap = new HashMap<String, String>();
        paramsHashMap.put("keyCodes",key);
        paramsHashMap.put("sessionId", sessionId);

        JSONArray responseArray = mConnect.getResponseJSONArrayByPost(denyConsumeEventUrl, paramsHashMap,
                "UTF-8");
        if (responseArray == null) {
            return false;
        }
        try {
            result = responseArray.getInt(0);
            mToastString = responseArray.getString(1);

            if(result == 1){
                return true;
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause closes this screen, including the ones caused by opening the image pager or
        // LoginActivity.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSessionId = Constants.SESSION_ID;
    }
}
