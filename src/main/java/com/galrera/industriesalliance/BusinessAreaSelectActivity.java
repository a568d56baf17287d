/*
 * Lets the user pick a business area from a grid, then either returns its key to the caller or
 * opens store search with it. onCreate reads the mode and wires the views, then starts a worker
 * thread. The worker makes two POSTs to the list endpoint: the first finds a root area's key, and
 * the second fetches that root's child areas. The worker assigns the parsed list to
 * mBusinessAreaList and sends message 1. The handler, on the main thread, then builds the grid
 * adapter over that same list, so grid positions and list indexes line up.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.BusinessArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BusinessAreaSelectActivity extends Activity implements View.OnClickListener{

	private ImageView image_busin_return;
    private GridView gridView;
	private HttpConnect mConnect;
	private final String getBusinessAreaListUrl = "http://api.backend.example/portal/mobile/getBusinessAearList";
	/**
	 * Replaced wholesale by the worker's result; both the click listener and the adapter index
	 * into this list by grid position.
	 */
	private ArrayList<BusinessArea> mBusinessAreaList = new ArrayList<BusinessArea>();
    private BusinessAreaAdapter businAdapter;
    /**
     * Taken from the "operationType" extra. 0, which is also the default when the extra is absent,
     * means return the key as a result; any other value means open StoreSearchActivity.
     */
    private int mOperationType = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_area_select);
		
		mOperationType = getIntent().getIntExtra("operationType", 0);

		//返回键的实现，结束此activity
		image_busin_return = (ImageView) this.findViewById(R.id.image_busin_return);
		image_busin_return.setOnClickListener(this);
        gridView = (GridView) findViewById(R.id.business_area_select_gridview);
        gridView.setSelector(R.color.transparent);


		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long arg3) {

				 
				//默认position是当前选中的视图，获取这个视图的值
				BusinessArea businessArea = mBusinessAreaList.get(position);
				// position indexes mBusinessAreaList directly, which matches the grid only because
				// the adapter was built over this same list.
				String name = businessArea.getName();
                String businessAreaKey = businessArea.getKey();
				Toast.makeText(BusinessAreaSelectActivity.this, name, Toast.LENGTH_SHORT).show();
                // In mode 0 the key goes back through setResult and this screen closes; otherwise
                // this screen stays and StoreSearchActivity is pushed with the key.
                if(mOperationType == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("businessAreaKey",businessAreaKey);
                    setResult(RESULT_OK,intent);
                    finish();
                } else{
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),StoreSearchActivity.class);
                    intent.putExtra("businessAreaKey",businessAreaKey);
                    startActivity(intent);
                }
			}
		});
		//发送一个子线程获取商圈列表
		new Thread(runnable).start();

	}

	//一个点击事件的监听方法实现，结束此界面
	@Override
	public void onClick(View v) {
		if(v==image_busin_return){
			finish();
		}
		
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch the grid; the "value"
	 * string is only logged, and the adapter is built only after the worker has assigned the list.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				String val = msg.getData().getString("value");
				Log.i("mylog", "请求结果-->" + val);
                businAdapter = new BusinessAreaAdapter(BusinessAreaSelectActivity.this,mBusinessAreaList);
                gridView.setAdapter(businAdapter);
			}
		}
	};
	

	//初始化商圈的列表
	private Runnable runnable = new Runnable(){

		@Override
		public void run() {
			//在这里进行 http请求.网络请求相关操作

			mConnect = new HttpConnect();
			// The network calls run here, off the main thread; the list is assigned before the
			// message is sent, so the handler always sees the new list.
			mBusinessAreaList = getBusinessAreaList();

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", "请求结果");
			msg.setData(data);
			msg.what = 1;
			handler.sendMessage(msg);          	
		}

	};

    // 先以parentKey为-1查询顶级商圈，取其主键后再查询其下的商圈列表
    private ArrayList<BusinessArea> getBusinessAreaList(){
        // Always returns a list and never null: it is empty on a null response, and on a
        // JSONException it keeps the rows parsed before the failure.
        ArrayList<BusinessArea> businessAreaList = new ArrayList<BusinessArea>();
        BusinessArea businessArea;
        Map<String, String> paramsHashMap = new HashMap<String, String>();
        paramsHashMap.put("pageNo","1");
        paramsHashMap.put("parentKey","-1");
        JSONArray responseArray = mConnect.getResponseJSONArrayByPost(getBusinessAreaListUrl, paramsHashMap, "UTF-8");
        if (responseArray == null) {
            return businessAreaList;
        }
        try{
            // Element 3 of the response holds the rows, re-parsed from its string form; element 0
            // of the first row is taken as the root key, e.g. a first row of ["k1", ...] gives
            // parentKey "k1" for the second request.
            JSONArray arrayRootArea = new JSONArray(responseArray.get(3).toString());
            JSONArray rootAreaArray = new JSONArray(arrayRootArea.get(0).toString());
            String rootKey = rootAreaArray.getString(0);
            // The same map is reused, so pageNo stays "1" and only the first page of children is
            // fetched.
            paramsHashMap.put("parentKey",rootKey);
            responseArray = mConnect.getResponseJSONArrayByPost(getBusinessAreaListUrl, paramsHashMap, "UTF-8");
            if (responseArray == null) {
                return businessAreaList;
            }
            JSONArray businessAreaListArray = new JSONArray(responseArray.get(3).toString());
            for(int i = 0 ; i<businessAreaListArray.length();i++){
                // Rows are positional: 0 key, 1 name, 2 parent key, 3 parent name.
                JSONArray businessAreaArray = new JSONArray(businessAreaListArray.get(i).toString());
                businessArea = new BusinessArea();
                businessArea.setKey(businessAreaArray.get(0).toString());
                businessArea.setName(businessAreaArray.get(1).toString());
                businessArea.setParentKey(businessAreaArray.get(2).toString());
                businessArea.setParentName(businessAreaArray.get(3).toString());
                businessAreaList.add(businessArea);
            }
            return businessAreaList;
        }catch (JSONException e){
            e.printStackTrace();
        }
        return businessAreaList;
    }
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause closes this screen, including the one caused by opening StoreSearchActivity in
		// the non-zero mode.
		this.finish();
	}

    /**
     * Keeps the reference it is given rather than a copy, so it shows whatever that list holds;
     * the item id is simply the position.
     */
    private class BusinessAreaAdapter extends BaseAdapter {
        Activity context;
        ArrayList<BusinessArea> list;
        LayoutInflater layoutInflater;

        public BusinessAreaAdapter(Activity activity,ArrayList<BusinessArea> list) {
            this.context = activity;
            this.layoutInflater = LayoutInflater.from(activity);
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the recycled view when one is supplied, and otherwise inflates the cell with
            // no parent.
            if (view == null) {
                view = layoutInflater.inflate(
                        R.layout.itme_business_gridview_images, null);
            }
            TextView titleTextView = (TextView) view.findViewById(R.id.item_busin_gridview);
            titleTextView.setText(list.get(position).getName());
            return view;
        }
    }
}
