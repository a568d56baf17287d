/*
 * Shows one store's details for the company key passed in the launching intent. onCreate binds the
 * views, then starts a background thread that posts the key to the company lookup endpoint. That
 * thread parses the reply into mStoreDetail and sends message 1 to handler, which runs on the main
 * thread and fills the name, address, phone, description and logo views. mStoreDetail is the state
 * shared between the worker and the UI; it stays null until the worker finishes. The location icon
 * opens MerchantAddressActivity with the loaded fields.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.StoreDetail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class StoreDetailActivity extends Activity implements View.OnClickListener {
    private HttpConnect mConnect;
    /**
     * Read from the companyKey intent extra and sent as keyCode in the lookup request.
     */
    private String companyKey = "";
    private TextView store_name, store_address, store_phone;
    private ImageView store_user_img;
    private TextView store_content;
    private ImageView image_mail_return;// 返回图片
    private ImageView store_location; //显示商家位置

    private final String getStoreDetailUrl = "http://api.server.example/ecsp/mobile/getCompanyByKey";
    /**
     * Written by the worker thread and read by handler and onClick; null until the lookup
     * completes, which is why the location click ignores taps until then.
     */
    private StoreDetail mStoreDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);
        companyKey = getIntent().getStringExtra("companyKey");
        //初始化组建
        init();
        // The network call runs off the main thread; its result reaches the views only through
        // handler.
        new Thread(runnable).start();
    }

    private void init() {
        image_mail_return = (ImageView) findViewById(R.id.image_mail_return);
        image_mail_return.setOnClickListener(this);
        store_name = (TextView) findViewById(R.id.store_name);
        store_address = (TextView) findViewById(R.id.store_address);
        store_phone = (TextView) findViewById(R.id.store_phone);
        store_content = (TextView) findViewById(R.id.store_content);
        store_user_img = (ImageView) findViewById(R.id.store_user_img);
        store_user_img.setOnClickListener(this);
        store_location = (ImageView) findViewById(R.id.store_location);
        store_location.setOnClickListener(this);
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch views. Only what == 1
     * is acted on, and the bundle's value string is only logged.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                String val = bundle.getString("value");
                Log.i("mylog", "请求结果-->" + val);
                System.out.println(mStoreDetail.toString());
                // mStoreDetail is not null here, because getStoreDetailByKey always returns an
                // object, even when the server gave no reply.
                initTextView(mStoreDetail);
            }
        }
    };

    private void initTextView(StoreDetail storeDetail) {
        Constants.setHeadImags(storeDetail.getLogoUrl(), store_user_img);
        store_name.setText(storeDetail.getName());
        store_address.setText(storeDetail.getAddress());
        store_phone.setText(storeDetail.getTelNumber());
        // Four tab characters are prefixed to indent the start of the description.
        store_content.setText("\t\t\t\t" + storeDetail.getDescription());

    }

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            //在这里进行 http request.网络请求相关操作
            mConnect = new HttpConnect();
            mStoreDetail = getStoreDetailByKey(companyKey);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value", "请求结果");
            msg.setData(data);
            msg.what = 1;
            // Queues msg to the main thread's handler; this is the only point where the worker
            // hands off to the UI.
            handler.sendMessage(msg);
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_mail_return:
                finish();
                break;
            case R.id.store_location:
                if (mStoreDetail == null) break; //详情未加载完
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), MerchantAddressActivity.class);
                intent.putExtra("storeName",mStoreDetail.getName());
                intent.putExtra("storeAddress",mStoreDetail.getAddress());
                intent.putExtra("storePhone",mStoreDetail.getTelNumber());
                intent.putExtra("logoUrl",mStoreDetail.getLogoUrl());
                startActivity(intent);
                break;
        }
    }

    /**
     * 将对象返回给handler
     *
     * @param companyKey
     */
    private StoreDetail getStoreDetailByKey(String companyKey) {
        // 设置要返回的数据
        StoreDetail storeDetail = new StoreDetail();
        // 设置要提交的表单数据
        Map<String, String> paramsHashMap = new HashMap<String, String>();
        paramsHashMap.put("keyCode", companyKey);

        // 发送请求得到JSON数据
        JSONArray responseArray = mConnect.getResponseJSONArrayByPost(
                getStoreDetailUrl, paramsHashMap, "UTF-8");
        // Returns a StoreDetail with no fields set instead of null, so callers never receive null.
        if (responseArray == null) {//服务器无响应
            return storeDetail;
        }
        try {
            // Element 2 of the response holds the company record, re-parsed from its string form.
            // Its fields are positional: 1 name, 7 logo URL, 8 address, 9 description, 10 contact
            // person, 11 phone.
            JSONArray arrayStoreDetail = new JSONArray(responseArray.get(2)
                    .toString());
            // 解析JSONArray
            storeDetail.setName(arrayStoreDetail.getString(1));
            storeDetail.setLogoUrl(arrayStoreDetail.getString(7));
            storeDetail.setAddress(arrayStoreDetail.getString(8));
            storeDetail.setContactPerson(arrayStoreDetail.getString(10));
            storeDetail.setTelNumber(arrayStoreDetail.getString(11));
            storeDetail.setDescription(arrayStoreDetail.getString(9));

        } catch (JSONException e) {
            // A parse failure keeps the fields already set before the failing index, and the
            // partly filled object is still returned.
            e.printStackTrace();
        }

        return storeDetail;
    }
}
