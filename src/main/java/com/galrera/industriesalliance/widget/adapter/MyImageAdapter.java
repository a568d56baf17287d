/*
 * Feeds a grid of image URLs and sizes each cell from the screen dimensions in Constants. The
 * constructor keeps the URLs, or an empty array when given null, makes one load flag per position,
 * and sets up the shared ImageLoader singleton with a 30-thread pool and a 10 MB LRU memory cache.
 * getView inflates one of two cell layouts, then asks ImageLoader for the image unless that cell
 * already shows the loaded one. The listener callbacks flip the per-position flags as loads end.
 * After that, the URL count (1, 2, or 3 and more) and flag set the image size and the grid's
 * column count.
 */
package com.galrera.industriesalliance.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrera.industriesalliance.R;
import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.widget.MyGridView;

public class MyImageAdapter extends BaseAdapter {
    /**
     * Starts empty so a null path in the constructor leaves getCount at 0 instead of failing.
     */
    String[] imageUrls = new String[0];
    ImageLoader imageLoader = ImageLoader.getInstance();
    LayoutInflater layoutInflater;
    /**
     * Public and read on every getView: 1 picks the home cell layout, and any other value picks
     * the consume layout. It only takes effect for newly inflated cells, because a non-null
     * convertView is reused as it is.
     */
    public int typ = 1;
    Context context;
    MyGridView grid;
    /**
     * One entry per position. It is true only after a load completes, and while true, getView
     * issues no new request for that position into a cell already showing its image (the tag).
     */
    boolean[] loadedImageList;
    /**
     * Picks the sizing rule in getView. For one image, only 1 and 0 do anything. For two, any
     * other value leaves the layout params alone. For three or more, any value other than 1 takes
     * the second height.
     */
    int flag = 0;
    public MyImageAdapter(Context context, String[] path, MyGridView gridView, int flag) {
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        grid = gridView;
        this.flag = flag;
        if (path != null) {
            imageUrls = path;
        }
        // Sized from imageUrls after the null check, so the flag index and the adapter position
        // match one to one.
        this.loadedImageList = new boolean[imageUrls.length];
        for (int i = 0; i < loadedImageList.length; i++) {
            loadedImageList[i] = false;
        }
        // Both the LruMemoryCache and memoryCacheSize get 10 * 1024 * 1024 = 10,485,760 bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(30).memoryCache(
                new LruMemoryCache(10 * 1024 * 1024)).memoryCacheSize(
                10 * 1024 * 1024).build();
        imageLoader.init(config);
    }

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
    class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (typ == 1) {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.itme_home_gridview_images, null);
            }
        } else {
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.itme_consume_gridview_images, null);
            }

        }
        ImageView img = (ImageView) convertView.findViewById(R.id.item_gridview);
        final int index = position;
        // A reused cell still carries the tag of the URL it last showed. For example, a cell that
        // showed position 3 and is now bound to position 5 has a tag that differs, so a new
        // request goes out even if position 5 loaded earlier.
        if (!loadedImageList[index] || !imageUrls[position].equals(img.getTag())) {
            img.setTag(imageUrls[position]);// 复用的格子记下它显示的图片
            imageLoader.displayImage(imageUrls[position], img,
                    Constants.options, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri,
                                                     View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri,
                                                    View view, FailReason failReason) {
                            // Clearing the flag makes the next getView for this position request
                            // the image again.
                            loadedImageList[index] = false;
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            // Set through the captured index, so it marks the position the request
                            // was made for, even if the cell has since been reused.
                            loadedImageList[index] = true;
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                                       View view) {
                            loadedImageList[index] = false;
                        }
                    });
        }
        System.out.println("imageUrls.length=" + imageUrls.length);
        // With one image and Constants.width 800, flag 1 gives 500 wide by 500 * 0.6 = 300 high.
        // Flag 0 gives 500 wide by 20% of Constants.hight, with two grid columns.
        if (imageUrls.length  == 1) {
            System.out.println("flag=" + flag);
            if (flag ==  1) {
                System.out.println("flag=------" + flag);
                img.setVisibility(View.VISIBLE);
                System.out.println("Constants.width * (5.0 / 8)==" + Constants.width * (5.0 / 8));
                img.setLayoutParams(new RelativeLayout.LayoutParams((int) (Constants.width * (5.0 / 8)), (int) ((Constants.width * (5.0 / 8)) * 0.6)));
            }
            else if (flag ==  0)
            {
                System.out.println("我进来了，我是flag=" + flag);
                img.setVisibility(View.VISIBLE);
                img.setLayoutParams(new RelativeLayout.LayoutParams((int) (Constants.width * (5.0 / 8)), (int) (Constants.hight * 0.20)));
                grid.setNumColumns(2);
            }
        }
        // With two images, each is half the width. Height is 25% of Constants.hight for flag 1 or
        // 22.5% for flag 0, so a hight of 1280 gives 320 or 288.
        if (imageUrls.length == 2) {
            img.setVisibility(View.VISIBLE);
            System.out.println("imageUrls.length=2的时候宽度=" + Constants.width * 0.5);
            if (flag == 1)
               img.setLayoutParams(new RelativeLayout.LayoutParams((int)(Constants.width * 0.5), (int)(Constants.hight * 0.25)));
            else if (flag == 0)
               img.setLayoutParams(new RelativeLayout.LayoutParams((int)(Constants.width * 0.5), (int)(Constants.hight * 0.225)));
            grid.setNumColumns(2);
        }
        // With three or more images, each is a third of the width. With width 720 and hight 1280,
        // that is 240 wide and 1280 * 0.1625 = 208 high for flag 1, else 1280 * 0.14375 = 184.
        if (imageUrls.length >= 3) {
            grid.setVisibility(View.VISIBLE);
            img.setVisibility(View.VISIBLE);
            if (flag ==1)
                img.setLayoutParams(new RelativeLayout.LayoutParams((int) (Constants.width * (1.0 / 3)), (int) (Constants.hight * 0.1625)));
            else
                img.setLayoutParams(new RelativeLayout.LayoutParams((int) (Constants.width * (1.0 / 3)), (int) (Constants.hight * 0.14375)));
            // The column count is set on the grid from inside every getView call, not once per
            // adapter.
            grid.setNumColumns(3);
        }
        return convertView;
    }

}
