// Stand-in for Fast Android Networking's AndroidNetworking (not served by any registry): entry point handing out
// request builders; holds the shared OkHttp client and background executor used by ANRequest and ANImageView.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    public static final OkHttpClient client = new OkHttpClient();
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    public static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }

    public static ANRequest.MultiPartBuilder upload(String url) {
        return new ANRequest.MultiPartBuilder(url);
    }
}
