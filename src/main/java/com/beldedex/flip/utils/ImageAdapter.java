/*
 * Shows a fixed array of remote images in a ViewPager, one ANImageView per page. A page's view is
 * built the first time the pager asks for that position, starts loading its URL, and is kept in a
 * cache indexed by position. destroyItem only detaches the view from the container, so scrolling
 * back to a page re-adds the cached view instead of building and loading it again.
 */
package com.beldedex.flip.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.androidnetworking.widget.ANImageView;
import com.beldedex.flip.R;
import com.beldedex.flip.items.Item_Post_File;

public class ImageAdapter extends PagerAdapter {
    private ANImageView []imageViews;
    private Context context;
    private Item_Post_File[] images;
    public ImageAdapter(Context context, Item_Post_File[] images){
        this.context = context;
        this.images = images;
        // One cache slot per image; a null slot means that page has not been built yet.
        imageViews = new ANImageView[images.length];
        for(int i=0; i<imageViews.length;i++){
            imageViews[i] = null;
        }
    }
    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ANImageView imageView = imageViews[position];

        if(imageView == null){
            imageView = new ANImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The default drawable shows until the URL loads, and the error drawable replaces it
            // if the load fails.
            imageView.setDefaultImageResId(R.drawable.picker_file_background);
            imageView.setErrorImageResId(R.drawable.download_red);
            imageView.setImageUrl(images[position].getUrl());

            imageViews[position] = imageView;
        }

        container.addView(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ANImageView) object);
    }
}
