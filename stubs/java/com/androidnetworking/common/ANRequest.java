// Stand-in for Fast Android Networking's ANRequest (not served by any registry): a GET, form POST or multipart
// request run through OkHttp, asynchronously (listeners called on the main thread) or synchronously.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ANRequest {
    private final String url;
    private final List<String[]> query = new ArrayList<>();
    private FormBody.Builder form;
    private MultipartBody.Builder multipart;

    private ANRequest(String url) {
        this.url = url;
    }

    public static class GetRequestBuilder {
        private final ANRequest request;

        public GetRequestBuilder(String url) {
            request = new ANRequest(url);
        }

        public GetRequestBuilder addQueryParameter(String key, String value) {
            request.query.add(new String[]{key, value});
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class PostRequestBuilder {
        private final ANRequest request;

        public PostRequestBuilder(String url) {
            request = new ANRequest(url);
            request.form = new FormBody.Builder();
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            request.form.add(key, value);
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    public static class MultiPartBuilder {
        private final ANRequest request;

        public MultiPartBuilder(String url) {
            request = new ANRequest(url);
            request.multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            request.multipart.addFormDataPart(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            request.multipart.addFormDataPart(key, file.getName(),
                    RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    /**
     * Each call hands the request straight to the shared cached pool, and the listener runs once
     * the main looper next handles its messages. The stub offers no tag, priority or cancellation,
     * which the library's builders and AndroidNetworking.cancel provide.
     */
    public void getAsJSONObject(JSONObjectRequestListener listener) {
        AndroidNetworking.executor.execute(() -> {
            try {
                JSONObject result = json();
                onMain(() -> listener.onResponse(result));
            } catch (ANError e) {
                onMain(() -> listener.onError(e));
            }
        });
    }

    public void getAsString(StringRequestListener listener) {
        AndroidNetworking.executor.execute(() -> {
            try {
                String result = text();
                onMain(() -> listener.onResponse(result));
            } catch (ANError e) {
                onMain(() -> listener.onError(e));
            }
        });
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        try {
            return new ANResponse<>(json(), null);
        } catch (ANError e) {
            return new ANResponse<>(null, e);
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private JSONObject json() throws ANError {
        String body = text();
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ANError(0, body, "Unparsable JSON from " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * HTTP failures and network failures both surface as ANError: a non-2xx answer keeps its
     * status code and body, while a failure to connect gets code 0 and no body.
     */
    private String text() throws ANError {
        try {
            HttpUrl.Builder u = HttpUrl.get(url).newBuilder();
            for (String[] q : query) u.addQueryParameter(q[0], q[1]);
            Request.Builder r = new Request.Builder().url(u.build());
            if (form != null) r.post(form.build());
            if (multipart != null) r.post(multipart.build());
            try (Response response = AndroidNetworking.client.newCall(r.build()).execute()) {
                String body = response.body().string();
                if (!response.isSuccessful())
                    throw new ANError(response.code(), body, "HTTP " + response.code() + " from " + url, null);
                return body;
            }
        } catch (ANError e) {
            throw e;
        } catch (Exception e) {
            throw new ANError(0, null, "Request to " + url + " failed: " + e, e);
        }
    }
}
