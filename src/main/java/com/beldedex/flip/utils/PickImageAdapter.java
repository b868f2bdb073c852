/*
 * Shows images the user picked, held as Uris, in a ViewPager, each page inflated from a layout
 * that has the image and a delete button. ImagePage pairs each Uri with the view and container
 * created for it, and getItemPosition uses that link to map a view back to its current index. A
 * delete tap does not remove the page directly: it finds the page's index and passes it to the
 * activity's removeSelectedImage. RemoveImage(int) and AddImage call notifyDataSetChanged so the
 * pager asks getItemPosition again and drops or moves pages.
 */
package com.beldedex.flip.utils;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_New_Post;

import java.util.ArrayList;

public class PickImageAdapter extends PagerAdapter {
    private Activity_New_Post activity;
    public class ImagePage {
        public Uri uri;
        /**
         * object and container stay null until the pager first instantiates this page.
         */
        public Object object = null;
        public ViewGroup container = null;

        public ImagePage(Uri uri_){
            uri = uri_;
        }

        public void setObject(Object object_, ViewGroup container_){
            object = object_;
            container = container_;
        }
    }

    private ArrayList<ImagePage> imagenes = new ArrayList<>();

    public PickImageAdapter (Activity_New_Post activity_){
        activity = activity_;
    }

    public void AddImage(Uri uri){
        imagenes.add(new ImagePage(uri));
        this.notifyDataSetChanged();
    }

    public void RemoveImage(int index){
        ImagePage page = imagenes.get(index);
        // The page leaves the list before the pager is notified, so getItemPosition no longer
        // finds its view and returns POSITION_NONE, and every later page shifts down one index.
        imagenes.remove(index);
        destroyItem(page.container, index, page.object);
        this.notifyDataSetChanged();
    }

    public void RemoveImage(ImagePage imagePage){
        // ImagePage does not override equals, so indexOf matches this exact instance.
        int index = imagenes.indexOf(imagePage);
        if(index>=0){
            activity.removeSelectedImage(index);
        } else {
            Log.i("PickImageAdapter","Error removing image from URI.");
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    @Override
    public int getItemPosition(Object object) {
        for(int i=0;i<imagenes.size();i++){
            // Compared by identity against the view stored at instantiation, so a page that was
            // never instantiated never matches.
            if(object == imagenes.get(i).object){
                return i;
            }
        }
        // POSITION_NONE tells the pager this view's item is gone; kept views report their current
        // index, which moves after a removal earlier in the list.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return imagenes.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        final ImagePage imagePage = imagenes.get(position);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.picker_image_item, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.pickerImage);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageURI(imagePage.uri);

        Button deleteButton = (Button) view.findViewById(R.id.pickerDeleteImageButton);

        deleteButton.setOnClickListener(new OnClickDeleteListener(this, imagePage));

        container.addView(view);
        // Records the view and container so getItemPosition and RemoveImage(int) can find this
        // page later.
        imagePage.setObject(view, container);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public class OnClickDeleteListener implements View.OnClickListener {
        private ImagePage image;
        private PickImageAdapter adapter;
        public OnClickDeleteListener(PickImageAdapter adapter_, ImagePage image_){
            adapter = adapter_;
            image = image_;
        }
        @Override
        public void onClick(View v) {
            adapter.RemoveImage(image);
        }
    }
}
