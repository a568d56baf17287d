/*
 * Lists every store in a business area and lets the user pick one to record a consumption event
 * for. onCreate reads businessAreaKey and starts a worker thread that requests the store list page
 * by page until a page comes back empty. The worker collects all pages into mStoreList, then sends
 * message 1 to handler. On the main thread, handler fills the list view through SearchAdapter and
 * feeds store names into the autocomplete box. The search button narrows the list to the store
 * whose name matches the typed text, tapping a row opens ConsumeEventUploadActivity with that
 * store's key, name and address, and the activity finishes whenever it is paused.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrera.industriesalliance.https.HttpConnect;
import com.galrera.industriesalliance.model.StoreDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class StoreSearchActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ListView search_listview;
    /**
     * Reassigned by the search button to show only the match. onItemClick reads from whichever
     * adapter is current, so positions match the visible rows.
     */
    private SearchAdapter adapter;
    private Button search_button;
    /**
     * Holds the last store matched by the search button.
     */
    StoreDetail foundStore;
    private ImageView image_mail_return;// 返回图片
    private HttpConnect mConnect;
    private String mBusniessAreaKey = "";
    private AutoCompleteTextView tv;

    private final String getStoreListUrl = "http://api.server.example/ecsp/mobile/companyListForClient";
    /**
     * Full store list filled by the worker thread. Searches never replace it, so every later
     * search still scans all stores.
     */
    private ArrayList<StoreDetail> mStoreList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_search);
        findViewById(R.id.imagebutton_return).setOnClickListener(this);

        tv = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
        search_button = (Button) findViewById(R.id.search_button);
        search_button.setOnClickListener(this);
        search_listview = (ListView) findViewById(R.id.search_listview);
        search_listview.setOnItemClickListener(this);
        image_mail_return = (ImageView) findViewById(R.id.imagebutton_return);
        image_mail_return.setOnClickListener(this);
        mBusniessAreaKey = getIntent().getStringExtra("businessAreaKey");
        new Thread(runnable).start();
    }

    private Handler handler = new Handler() {
        // Lives in the handler, and getData appends to it. The runnable is started once per
        // activity, so it receives each name once.
        List<String> storeNames = new ArrayList<String>();
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                String val = bundle.getString("value");
                Log.i("mylog", "请求结果-->" + val);
                // Runs on the main thread after all pages are fetched. Setting adapter here also
                // enables the search button, which does nothing while adapter is null.
                adapter = new SearchAdapter(StoreSearchActivity.this,mStoreList);
                //用这个可以显示下拉时候的下拉框
                ArrayAdapter av = new ArrayAdapter(StoreSearchActivity.this, android.R.layout.simple_dropdown_item_1line,getData(mStoreList));
                //将文本编辑框与适配器相关联
                tv.setAdapter(av);

                search_listview.setAdapter(adapter);
            }
        }

        // Copies each store name in list order; two stores with the same name both appear in the
        // dropdown.
        private List<String> getData(ArrayList<StoreDetail> mStoreList) {
            for (StoreDetail storeDetail : mStoreList) {
                storeNames.add(storeDetail.getName());
            }
            return storeNames;
        }

    };

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // 在这里进行 http request.网络请求相关操作
            mConnect = new HttpConnect();
            // 在这里进行 http request.网络请求相关操作
            int pageNo = 1;
            // Pages start at 1 and are fetched until one returns no stores. For example, pages of
            // 10, 10 and 3 stores followed by an empty page 4 give 23 stores in four requests. A
            // null server reply yields an empty page, which also ends the loop.
            mStoreList = new ArrayList<StoreDetail>();
            ArrayList<StoreDetail> storeList = new ArrayList<StoreDetail>();
            do {
                storeList = getStoreList(mBusniessAreaKey, pageNo);
                pageNo++;
                mStoreList.addAll(storeList);
            }while (storeList.size() != 0);
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("value", "请求结果");
            msg.setData(data);
            msg.what = 1;
            handler.sendMessage(msg);
        }

    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imagebutton_return:
                finish();
                break;
            // 搜索按钮
            case R.id.search_button:
                // adapter is null until handler builds it, so a search before loading finishes is
                // ignored.
                if (adapter == null) break; //商家列表未加载完
                //输入框的内容
                String key = tv.getText().toString();
                System.out.println("Size----" + mStoreList.size());

                for (int i = 0; i < mStoreList.size(); i++) {
                    // The match is exact and case-sensitive, with no trimming, and only the first
                    // store with that name is shown. With no match, the list is left as it was.
                    if (key.equals(mStoreList.get(i).getName())) {
                        foundStore = mStoreList.get(i);
                        //列表只显示要查询的商家，全部商家留在集合里
                        ArrayList<StoreDetail> found = new ArrayList<StoreDetail>();
                        found.add(foundStore);
                        //设置数据
                        adapter = new SearchAdapter(this, found);
                        search_listview.setAdapter(adapter);
                        break;
                    }
                }
                break;

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // position indexes the current adapter, which after a search is the one-item list, so this
        // resolves the row actually tapped.
        StoreDetail storeDetail = (StoreDetail) adapter.getItem(position);
        String storeName = storeDetail.getName();
        String storeKey = storeDetail.getKey();
        String address = storeDetail.getAddress();

        Intent intent = new Intent();
        intent.putExtra("storeKey", storeKey);
        intent.putExtra("storeName", storeName);
        intent.putExtra("address", address);
        intent.setClass(getApplicationContext(), ConsumeEventUploadActivity.class);
        startActivity(intent);

    }

    /**
     * Posts pageNo and businessAreaKey for one page. Element 3 of the response is an array of
     * store rows, read by position: 0 key, 1 name, 8 address. Returns an empty list on a null
     * reply; a JSONException stops parsing and returns the rows read so far.
     */
    private ArrayList<StoreDetail> getStoreList(String busniessAreaKey, int pageNo) {
        ArrayList<StoreDetail> arrayListStores = new ArrayList<StoreDetail>();
        Map<String, String> paramsHashMap = new HashMap<String, String>();
        paramsHashMap.put("pageNo", String.valueOf(pageNo));
        paramsHashMap.put("businessAreaKey", busniessAreaKey);

        JSONArray responseJSONArrayByPost = mConnect.getResponseJSONArrayByPost(
                getStoreListUrl, paramsHashMap, "UTF-8");
        if (responseJSONArrayByPost == null) {//服务器无响应
            return arrayListStores;
        }
        try {
            JSONArray arrayStoreList = responseJSONArrayByPost.getJSONArray(3);
            for (int i = 0; i < arrayStoreList.length(); i++) {
                StoreDetail storeDetail = new StoreDetail();
                JSONArray arrayStore = arrayStoreList.getJSONArray(i);
                storeDetail.setKey(arrayStore.getString(0));
                storeDetail.setName(arrayStore.getString(1));
                storeDetail.setAddress(arrayStore.getString(8));
                arrayListStores.add(storeDetail);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arrayListStores;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means that leaving this screen, including opening
        // ConsumeEventUploadActivity from a row tap, closes it, so it is not on the back stack
        // afterwards.
        finish();
    }

    /**
     * Adapter over a given store list that shows only each store's name; getItemId returns the
     * position itself.
     */
    private class SearchAdapter extends BaseAdapter {
        Context context;
        LayoutInflater layoutInflater;
        ArrayList<StoreDetail> arrayList;

        public SearchAdapter(Context context, ArrayList<StoreDetail> arrayList) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            this.arrayList = arrayList;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused; the ViewHolder kept in the tag avoids
            // repeating findViewById on recycled views.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.itme_search_listview_text,
                        null);
                holder.store_name = (TextView) convertView
                        .findViewById(R.id.item_search_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.store_name.setText(arrayList.get(position).getName());
            return convertView;
        }

        public class ViewHolder {
            TextView store_name;
        }
    }

}
