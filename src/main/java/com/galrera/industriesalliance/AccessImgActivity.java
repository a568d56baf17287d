/*
 * Lets the user pick images from the device's media store and hands their file paths back to the
 * caller. loadBuckets runs once in onCreate and groups every image into albums. The single grid
 * and adapter then show either the album list or one album's images, depending on whether
 * bucketSelected is null. Tapping an album enters it, back returns to the list, and tapping an
 * image flips its selected flag. Selections live on the BitmapItem objects, so they survive moving
 * between albums, and the send button gathers them from all albums before finishing with result
 * code 4.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.widget.BitmapBucket;
import com.galrera.industriesalliance.widget.BitmapItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 从相册选图片：先列出相册，点相册显示其图片，点图片选中/取消，发送返回选中图片的路径(resultCode 4, "datas")
 */
public class AccessImgActivity extends Activity {
	private GridView gridView;
	private TextView title;
	/**
	 * Filled once by loadBuckets. Positions in the album list index straight into it.
	 */
	private ArrayList<BitmapBucket> buckets = new ArrayList<BitmapBucket>();
	private BitmapBucket bucketSelected; // 为null时显示相册列表
	private ImageLoader imageLoader = ImageLoader.getInstance();
	// 本地图片不做磁盘缓存
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cloneFrom(Constants.options)
			.cacheOnDisc(false).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectimg);
		if (!imageLoader.isInited()) {
			// Initializes the shared loader with defaults only when no other screen has already
			// done so.
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		title = (TextView) findViewById(R.id.title);
		gridView = (GridView) findViewById(R.id.gridview);
		// Fills buckets before the adapter is attached, so the first getCount already sees every
		// album.
		loadBuckets();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (bucketSelected == null) {
					bucketSelected = buckets.get(position);
					title.setText(bucketSelected.bucketName);
					// Entering an album makes getCount and getView switch to that album's images.
					gridView.setAdapter(adapter);
				} else {
					BitmapItem item = bucketSelected.imageList.get(position);
					// Toggling stores the choice on the item itself; notifyDataSetChanged redraws
					// the marks without leaving the album.
					item.isSelected = !item.isSelected;
					adapter.notifyDataSetChanged();
				}
			}
		});
		findViewById(R.id.image_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.activity_selectimg_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paths come out album by album in bucket order and, within an album, newest
				// first. With nothing selected the list is empty and the caller still receives
				// code 4.
				ArrayList<String> paths = new ArrayList<String>();
				for (BitmapBucket bucket : buckets) {
					for (BitmapItem item : bucket.imageList) {
						if (item.isSelected) {
							paths.add(item.imagePath);
						}
					}
				}
				Intent intent = new Intent();
				intent.putStringArrayListExtra("datas", paths);
				setResult(4, intent);
				finish();
			}
		});
	}

	/**
	 * 读取手机图片，按相册分组
	 */
	private void loadBuckets() {
		// Sorted newest first by modification time, so each album's first image is its most recent
		// one and serves as its cover.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " desc");
		// Without a cursor the list stays empty and the grid shows nothing.
		if (cursor == null) {
			return;
		}
		// LinkedHashMap keeps albums in first-seen order, so the album holding the newest image
		// comes first, and images sharing a bucket name share one BitmapBucket. Example: rows A1,
		// B1, A2 give albums A [A1, A2] and B [B1].
		Map<String, BitmapBucket> bucketMap = new LinkedHashMap<String, BitmapBucket>();
		while (cursor.moveToNext()) {
			// Column indexes follow the projection order: 0 is _ID, 1 is DATA, 2 is
			// BUCKET_DISPLAY_NAME.
			String name = cursor.getString(2);
			BitmapBucket bucket = bucketMap.get(name);
			if (bucket == null) {
				bucket = new BitmapBucket();
				bucket.bucketName = name;
				bucket.imageList = new ArrayList<BitmapItem>();
				bucketMap.put(name, bucket);
			}
			BitmapItem item = new BitmapItem();
			item.imageId = cursor.getString(0);
			item.imagePath = cursor.getString(1);
			bucket.imageList.add(item);
			// count always equals imageList.size(), since both grow together here.
			bucket.count++;
		}
		cursor.close();
		buckets.addAll(bucketMap.values());
	}

	@Override
	public void onBackPressed() {
		// Back inside an album returns to the album list instead of closing the screen.
		if (bucketSelected != null) {
			bucketSelected = null;
			title.setText("相册");
			gridView.setAdapter(adapter);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 相册列表和相册内图片共用，setAdapter切换时清空复用的视图
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// getCount and getView read bucketSelected at call time, so the adapter's contents
			// change whenever that field does.
			return bucketSelected == null ? buckets.size() : bucketSelected.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (bucketSelected == null) {
				BitmapBucket bucket = buckets.get(position);
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.item_image_bucket, parent, false);
				}
				((TextView) view.findViewById(R.id.name)).setText(bucket.bucketName);
				((TextView) view.findViewById(R.id.count)).setText(bucket.count + "张");
				imageLoader.displayImage("file://" + bucket.imageList.get(0).imagePath,
						(ImageView) view.findViewById(R.id.image), options);
			} else {
				BitmapItem item = bucketSelected.imageList.get(position);
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.item_image_grid, parent, false);
				}
				// Visibility is set both ways on every bind, so a recycled cell never keeps
				// another image's mark.
				view.findViewById(R.id.isselected).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
				imageLoader.displayImage("file://" + item.imagePath, (ImageView) view.findViewById(R.id.image), options);
			}
			return view;
		}
	};
}
