/*
 * Full-screen viewer that pages through a set of image URLs with a Gallery. onCreate reads the
 * URLs and the starting position from the intent extras, makes sure the shared image loader is
 * initialized, and jumps to that position. Each page shows a spinner while its image loads and
 * hides it on success, failure or cancellation, with a toast on failure.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galrera.industriesalliance.config.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

/**
 * 查看大图，左右滑动翻页
 */
public class ImagePagerActivity extends Activity {
	private String[] imageUrls;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);
		// The IMAGES extra is required, since getCount reads its length.
		imageUrls = getIntent().getStringArrayExtra(Constants.Extra.IMAGES);
		int pagerPosition = getIntent().getIntExtra(Constants.Extra.IMAGE_POSITION, 0);
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		}
		Gallery pager = (Gallery) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// The position defaults to 0, the first image, when the extra is absent.
		pager.setSelection(pagerPosition);
	}

	private class ImagePagerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return imageUrls[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused; each bind starts a new load into the same ImageView, and
			// the spinner reference is captured per call so the callbacks hide the right one.
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_pager_image, parent, false);
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.loading);
			imageLoader.displayImage(imageUrls[position], imageView, Constants.options, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					spinner.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					spinner.setVisibility(View.GONE);
					Toast.makeText(ImagePagerActivity.this, "图片加载失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					spinner.setVisibility(View.GONE);
				}
			});
			return view;
		}
	}
}
