/*
 * Shows a list of EventInfo entries as rows, each with a fixed head image, name, description,
 * date, and a horizontal strip of thumbnails. Each thumbnail URL gets its own ImageView, filled
 * through the shared ImageLoader singleton. Tapping the head image or the description calls
 * intentTo with the row's position. intentTo shows a toast and opens the store detail screen.
 */
package com.galrera.industriesalliance.widget.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.galrera.industriesalliance.R;
import com.galrera.industriesalliance.StoreDetailActivity;
import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.model.EventInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StoreDetailAdapter extends BaseAdapter {
    ImageLoader imageLoader = ImageLoader.getInstance();
    LayoutInflater layoutInflater;
    Context context;
    /**
     * Read directly by getCount and getView, so it must not be null. Changes show only after the
     * list view asks the adapter again.
     */
    List<EventInfo> list;


    public StoreDetailAdapter(Context context, List<EventInfo> list) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the entry's string form, not the EventInfo itself.
        return list.get(position).toString();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.activity_event_detail, null);
        }
        // Copied into a final local so the anonymous click listeners can capture the position.
        final int index = position;
        ImageView img_head_portrait = (ImageView) convertView.findViewById(R.id.img_head_portrait);
        // Set again on every bind, replacing the listener a reused row had, so taps go to the
        // row's current position.
        img_head_portrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentTo(index);
            }
        });
        // Every row gets the same drawable as background; nothing per entry is loaded here.
        img_head_portrait.setBackgroundResource(R.drawable.store_img);
        TextView shopName = (TextView) convertView.findViewById(R.id.text_shop_name);
        shopName.setText(list.get(position).getInfoName());

        TextView text_sinfo_description = (TextView) convertView.findViewById(R.id.text_sinfo_description);
        text_sinfo_description.setText(list.get(position).getInfoDescription());
        text_sinfo_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentTo(index);
            }
        });


        TextView text_info_date = (TextView) convertView.findViewById(R.id.text_info_date);
        text_info_date.setText(dateFormate(list.get(position).getInfoDate()));
        // A reused row drops the previous entry's strip.
        ((LinearLayout) convertView.findViewById(R.id.img_layout)).removeAllViews();
        String[] imgs = list.get(position).getInfoImage();
        if (imgs != null) {
            // One params object of 80 by 80 pixels with 1-pixel margins is shared by every
            // thumbnail in the strip.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(80, 80));
            layoutParams.setMargins(1, 1, 1, 1);
            LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.img_layout);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            int imgSize = imgs.length;
            for (int i = 0; i < imgSize; i++) {
                // A new ImageView is created for each URL on every bind, since the strip was
                // emptied above.
                ImageView imageView = new ImageView(context);
                imageLoader.displayImage(list.get(position).getInfoImage()[i], imageView,
                        Constants.options);
                layout.addView(imageView, layoutParams);
            }
        }
        return convertView;
    }

    /**
     * Formats with a new SimpleDateFormat on each call, using the default locale and time zone, as
     * year-month-day with four, two and two digits.
     */
    private String dateFormate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * Toasts the tapped entry's name, then starts StoreDetailActivity with the entry's shop key under
     * the extra key "companyKey".
     */
    private void intentTo(int position) {
        String name = list.get(position).getInfoName();
        Toast.makeText(context.getApplicationContext(), name, 200).show();
        Intent intent = new Intent(context.getApplicationContext(), StoreDetailActivity.class);
        intent.putExtra("companyKey", list.get(position).getShopKey());
        context.startActivity(intent);
    }
}
