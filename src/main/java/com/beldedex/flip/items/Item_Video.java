/*
 * Resolves a playable stream address for a video activity and hands it to the calling screen.
 * getUrlStream picks a path from the local flag or the source field. The paths report back through
 * streamURLReady with the address or showMessage with a failure text on the same context; the
 * YouTube and Vimeo paths do so asynchronously after a network reply. The YouTube path also saves
 * an optional encoded URL from the reply into url_encoded. vimeoDecodeResponse and vimeoBestURL
 * are static, so the Vimeo page parsing and quality choice work without an instance.
 */
package com.beldedex.flip.items;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_BaseActivity;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Videos_DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Item_Video extends Item_PlayerActivity {

    /**
     * Identifier returned by getAcid and stored under the "vcid" column named by getIDColumn.
     */
    private String vcid;

    /**
     * Starts empty, so hasUrlEncoded is false until a YouTube reply supplies a non-empty value.
     */
    private String url_encoded = "";

    public Item_Video(String vcid, String title, String source, String url, String progress, Boolean sent, Boolean poll, Boolean formativa, Integer duracion, Integer duracion_segmentos, String segmentos, Boolean has_feedback, Boolean has_feedback_alumno, Boolean is_local) {
        super(title, source, url, progress, sent, poll, formativa, duracion, duracion_segmentos, segmentos, has_feedback, has_feedback_alumno, is_local);

        this.vcid = vcid;
    }

    public String getVcid() {
        return vcid;
    }

    @Override
    public String getAcid() {
        return this.getVcid();
    }

    public boolean hasUrlEncoded() { return url_encoded.length() > 0; }

    public String getUrlEncoded() {
        return url_encoded;
    }

    public void setUrlEncoded(String url_encoded) {
        this.url_encoded = url_encoded;
    }

    /**
     * The local flag takes precedence over source. Any source other than the four handled names
     * falls to default, so neither streamURLReady nor showMessage is called and the caller gets no
     * answer.
     */
    @Override
    public void getUrlStream(Activity_BaseActivity context) {
        if (isLocal()) {
            localSource(context);
        } else {
            switch (this.source) {
                case "youtube":
                    youtubeStreamURL(context);
                    break;
                case "vimeo":
                    vimeoStreamURL(context);
                    break;
                case "flip":
                    flipURL(context);
                    break;
                case "gdrive":
                    gdriveUrl(context);
                    break;
                default:
                    break;
            }
        }
    }

    private void youtubeStreamURL(final Activity_BaseActivity context) {
        // For any other source this returns with no callback at all.
        if (!this.source.equals("youtube")) {
            return;
        }

        // Sends the url field as the youtube query parameter to the app's own API, which may
        // answer with a direct stream or with a second address to try.
        AndroidNetworking.get(FAPI.API_URL + "video/data")
                .addQueryParameter("youtube", this.url)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // error stays true unless a branch hands off an address; decode_error only
                        // feeds the log line at the end.
                        boolean error = true;
                        String decode_error = "";
                        if (response.has("url")) {
                            // A "url" key that is present but null means the API gave no stream. A
                            // non-null youtube_info_url then starts the direct fallback.
                            if (response.isNull("url")) {
                                decode_error = "Invalid video ID: " + url;
                                if (response.has("youtube_info_url") && !response.isNull("youtube_info_url")) {
                                    try {
                                        String yt_info_url = response.getString("youtube_info_url");
                                        Log.i("FLIP VIDEO", "Intentando reproduccion directa con youtube");
                                        // This is cleared only after getString succeeds, so a
                                        // JSONException here still ends in the failure message.
                                        // Once the fallback starts, its own onSuccess or onFail
                                        // reports the outcome.
                                        error = false;
                                        FAPI.youtubeDirectStreamURL(yt_info_url, new FAPI.YoutubeResponse() {
                                            @Override
                                            public void onSuccess(String url) {
                                                context.streamURLReady(url);
                                            }

                                            @Override
                                            public void onFail(String reason) {
                                                Log.e("FLIP VIDEO", "Error: " + reason);
                                                context.showMessage(context.getString(R.string.video_fail_url), true);
                                            }
                                        });
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    decode_error += ". response has no youtube info url";
                                }
                            } else {
                                try {
                                    String videoURL = response.getString("url");
                                    // An empty string counts as failure, just like a missing key.
                                    if (videoURL.length() > 0) {
                                        error = false;
                                        context.streamURLReady(videoURL);
                                    } else {
                                        decode_error = "Invalid video URL";
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    decode_error = "JSON ERROR: " + e.getLocalizedMessage();
                                }
                            }
                        } else
                            decode_error = "Video has no URL";


                        // This is read whatever the url outcome, even on failure. It is stored
                        // only when non-empty, so otherwise an earlier value is kept.
                        if (response.has("urlencoded") && !response.isNull("urlencoded")) {
                            try {
                                String videoURL = response.getString("urlencoded");
                                if (videoURL.length() > 0) {
                                    setUrlEncoded(videoURL);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("FLIP VIDEO", "Error getting urlencoded: " + e.getLocalizedMessage());
                            }
                        }

                        // All synchronous failures end here in one user message; the reason goes
                        // only to the log.
                        if (error) {
                            Log.e("FLIP VIDEO", "Error: " + decode_error);
                            context.showMessage(context.getString(R.string.video_fail_url), true);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Log.e("FLIP VIDEO", anError.getLocalizedMessage());
                        context.showMessage(context.getString(R.string.video_fail_url), true);
                    }
                });
    }

    /***
     *
     * @param context The activity that receives the stream url of the video or shows the error message.
     */
    private void vimeoStreamURL(final Activity_BaseActivity context) {
        if (!this.source.equals("vimeo")) {
            return;
        }

        String videoURL = "https://player.vimeo.com/video/" + url;
        AndroidNetworking.get(videoURL)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        Map<String, String> videoURLs = vimeoDecodeResponse(response);

                        // Finding no files at all gives the same message as finding no preferred
                        // quality.
                        if (!videoURLs.isEmpty()) {
                            String defaultUrl = vimeoBestURL(videoURLs);

                            if (!defaultUrl.equals("")) {
                                context.streamURLReady(defaultUrl);
                            } else {
                                context.showMessage(context.getString(R.string.video_fail_url), true);
                            }
                        } else {
                            context.showMessage(context.getString(R.string.video_fail_url), true);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        context.showMessage(context.getString(R.string.video_fail_url), true);
                    }
                });

    }

    /**
     * Picks the highest listed quality, "" if none. Qualities outside this list are never chosen,
     * so a map holding only those still ends in the failure message. Downloads pick the same.
     */
    public static String vimeoBestURL(Map<String, String> videoURLs) {
        String defaultUrl = "";
        // Qualities are checked from highest to lowest and the first key present wins, e.g. a map
        // with 720p and 360p returns the 720p URL.
        if (videoURLs.containsKey("1080p"))
            defaultUrl = videoURLs.get("1080p");
        else if (videoURLs.containsKey("720p"))
            defaultUrl = videoURLs.get("720p");
        else if (videoURLs.containsKey("540p"))
            defaultUrl = videoURLs.get("540p");
        else if (videoURLs.containsKey("480p"))
            defaultUrl = videoURLs.get("480p");
        else if (videoURLs.containsKey("360p"))
            defaultUrl = videoURLs.get("360p");
        else if (videoURLs.containsKey("270p"))
            defaultUrl = videoURLs.get("270p");
        return defaultUrl;
    }

    /**
     *
     * @param json The output JSON Response from vimeo player
     * @return A Map with the URLs of the video files and has key the quality of each file.
     */
    public static Map<String, String> vimeoDecodeResponse (String json) {

        // Keys are the quality labels as found in the page, and a later file with the same label
        // replaces the earlier one.
        Map<String, String> videoURLs = new HashMap<>();

        Pattern MY_PATTERN = Pattern.compile("\"url\":\"https://[^}]*");
        List<String> listMatches = new ArrayList<String>();
        Matcher m = MY_PATTERN.matcher(json);
        while (m.find()) {
            listMatches.add(m.group());
        }

        if(listMatches.toArray().length > 0) {
            Object[] matches = listMatches.toArray();
            for (Object match : matches) {
                String value = match.toString();
                value = "{" + value + "}";
                try {
                    JSONObject obj = new JSONObject(value);
                    // Entries that lack either key, or whose address does not contain .mp4, are
                    // dropped.
                    if (obj.has("url") && obj.has("quality")) {
                        String url = obj.getString("url");
                        String quality = obj.getString("quality");
                        if (url.contains(".mp4?") || url.contains(".mp4")) {
                            videoURLs.put(quality, url );
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return videoURLs;
    }

    private void flipURL(final Activity_BaseActivity context) {
        // The url field is scheme-relative, so only "https:" is prefixed. Unlike
        // Item_Post_File.getUrl, nothing is encoded, and no request is made.
        String videoURL = String.format("https:%s", url);
        context.streamURLReady(videoURL);
    }

    /**
     * The url field holds a file name, resolved under the app files directory and the folder FAPI
     * gives for "video".
     */
    private void localSource (final Activity_BaseActivity context) {
        String filename = this.url;
        String dirpath = FAPI.getDownloadDirectory("video");
        String path = String.format("%s/%s/%s", AppCompatActivity_Ext.currentActivity.getFilesDir().getPath(), dirpath, filename);
        File localfile = new File(path);
        // A missing file shows file_no_exists without touching the database.
        if (localfile.exists()) {
            DB_Videos_DataSource dataSource = new DB_Videos_DataSource(AppCompatActivity_Ext.currentActivity);
            // The data source is opened only for the size lookup and closed before any callback
            // runs.
            dataSource.open();
            JSONObject info = dataSource.getFile(filename);
            dataSource.close();

            // With a recorded size, the file plays only if its length matches; a mismatch deletes
            // both the file and its database row. Without a recorded size, the file plays
            // unchecked.
            if (info.has("size")) {
                try {
                    long file_size = info.getLong("size");
                    if (localfile.length() == file_size) {
                        context.streamURLReady(path);
                    } else {
                        //Archivo corrupto
                        localfile.delete();
                        // The source was closed after the lookup, so it is reopened for the
                        // delete.
                        dataSource.open();
                        dataSource.deleteFile(filename);
                        dataSource.close();
                        context.showMessage(context.getString(R.string.file_corrupt), true);
                    }
                } catch (JSONException e) {
                    // An unreadable size is only printed, and neither callback runs.
                    e.printStackTrace();
                }
            } else {
                context.streamURLReady(path);
            }

        } else {
            //No existe el archivo. Error.
            context.showMessage(context.getString(R.string.file_no_exists), true);
        }
    }

    private void gdriveUrl(final Activity_BaseActivity context) {
        // The url field is a Drive file id placed in the download link; no request is made here.
        String videoURL = String.format("https://drive.google.com/uc?export=download&id=%s", this.url);
        context.streamURLReady(videoURL);
    }

    @Override
    public String getActivityType() {
        return "video";
    }

    /**
     * Names the column that holds the same id getAcid returns.
     */
    @Override
    public String getIDColumn() {
        return "vcid";
    }
}
