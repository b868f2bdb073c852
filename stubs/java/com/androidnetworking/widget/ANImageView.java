// Stand-in for Fast Android Networking's ANImageView (not served by any registry): an ImageView that shows a default
// image, fetches its url in the background and shows the decoded bitmap, or the error image on failure.
package com.androidnetworking.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.androidnetworking.AndroidNetworking;

import okhttp3.Request;
import okhttp3.Response;

public class ANImageView extends ImageView {
    private int defaultImageResId;
    private int errorImageResId;
    private String url;
    private boolean loaded;

    public ANImageView(Context context) {
        super(context);
    }

    public ANImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ANImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDefaultImageResId(int resId) {
        defaultImageResId = resId;
        if (!loaded) setImageResource(resId);
    }

    public void setErrorImageResId(int resId) {
        errorImageResId = resId;
    }

    public void setImageUrl(String imageUrl) {
        url = imageUrl;
        loaded = false;
        setImageResource(defaultImageResId);
        if (imageUrl == null || imageUrl.isEmpty()) return;
        // Each call fetches the url again through OkHttp, with no bitmap cache and no cancelling
        // of an earlier fetch. The library's view loads through ANImageLoader, which caches
        // bitmaps and cancels the previous request.
        AndroidNetworking.executor.execute(() -> {
            Bitmap bitmap = null;
            try (Response response = AndroidNetworking.client.newCall(new Request.Builder().url(imageUrl).build()).execute()) {
                if (response.isSuccessful()) bitmap = BitmapFactory.decodeStream(response.body().byteStream());
            } catch (Exception ignored) {
            }
            Bitmap result = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!imageUrl.equals(url)) return;
                if (result != null) {
                    loaded = true;
                    setImageBitmap(result);
                } else if (errorImageResId != 0) {
                    setImageResource(errorImageResId);
                }
            });
        });
    }
}
