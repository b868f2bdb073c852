/*
 * Adapts the shared player screen to videos: it supplies the rating and question screens and the
 * videos database source, and it builds Item_Video objects from either server JSON or locally
 * stored JSON. onPlayerError turns MediaPlayer error codes into a message and retries a failing
 * stream once through a proxy URL. sendProgress posts the watched time with a SHA-1 token to
 * video_setprogress/ followed by the video id. Shared state such as mediaPlayer, activity,
 * currentTime, duration and the waiting flags lives in Activity_BaseActivity.
 */
package com.beldedex.flip.activities;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.common.hash.HashCode;
import com.beldedex.flip.R;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Videos_DataSource;
import com.beldedex.flip.items.Item_PlayerActivity;
import com.beldedex.flip.items.Item_Video;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Video extends Activity_BaseActivity {

    @Override
    protected Class<?> getRatingClass() {
        return Activity_Rating_Video.class;
    }

    @Override
    protected Class<?> getQuestionClass() {
        return Activity_Video_Question.class;
    }

    @Override
    protected Item_PlayerActivity createActivityFromJSON(JSONObject object) {
        // Server JSON sends flags as the string 1; missing fields fall back to 0, empty text or
        // false, except has_feedback_alumno, which defaults to 1 and so to true. The last argument
        // is false for server data.
        return new Item_Video(
                object.optString("vcid", "0"),
                object.optString("titulo", ""),
                object.optString("source", ""),
                object.optString("url_video", ""),
                object.optString("progreso", "0"),
                object.optString("sent", "0").equals("1"),
                object.optString("encuesta", "0").equals("1"),
                object.optString("formativa", "0").equals("1"),
                object.optInt("duracion_segundos", 0),
                object.optInt("duracion_segmentos", 0),
                object.optString("data_segmentos", ""),
                object.optString("has_feedback", "0").equals("1"),
                object.optInt("has_feedback_alumno", 1) == 1,
                false
        );
    }

    @Override
    protected Item_PlayerActivity createActivityFromLocalJSON(JSONObject object) {
        // Local records use other key names (name, realSource, filename, percent, poll) and store
        // flags as integers, so optInt values are compared instead of strings; the last argument
        // is true here.
        return new Item_Video(
                object.optString("vcid", "0"),
                object.optString("name", ""),
                object.optString("realSource", ""),
                object.optString("filename", ""),
                object.optString("percent", "0"),
                object.optInt("sent", 0) == 1,
                object.optInt("poll", 0) == 1,
                object.optInt("formativa", 0) == 1,
                object.optInt("duracion_segundos", 0),
                object.optInt("duracion_segmentos", 0),
                object.optString("data_segmentos", ""),
                object.optInt("has_feedback", 0) == 1,
                object.optInt("has_feedback_alumno", 1) == 1,
                true
        );
    }

    @Override
    protected void createDataSource() {
        datasource = new DB_Videos_DataSource(Activity_Video.this);
    }

    @Override
    protected void mediaPlayerConfig() {
        // Scales the video to fill the surface, cropping the edges instead of letterboxing.
        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
    }

    @Override
    protected void onPlayerError(MediaPlayer mp, int what, int extra) {
        Item_Video v = (Item_Video) activity;
        String errorText = "";
        // what holds the general error class and extra holds the detail. The extra switch runs
        // afterwards, so a detail code matched there overrides errorText set here; a retry through
        // the proxy returns before it, so no message is shown.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e("DEBUG", "unknown media playback error");
                // isUrlEncoded blocks a second proxy attempt, so a video that also fails through
                // the proxy ends with the MEDIA_ERROR_UNKNOWN message.
                if (!isUrlEncoded && v.hasUrlEncoded()) {
                    // retry once through the streaming proxy
                    Log.i("DEBUG", "reintentando video con posible copyright");
                    isUrlEncoded = true;
                    streamURLReady("https://media-host.example/tools/stream_youtube/?url=" + v.getUrlEncoded());
                    return;
                } else {
                    errorText = "MEDIA_ERROR_UNKNOWN";
                }
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e("DEBUG", "server connection died");
                errorText = "MEDIA_ERROR_SERVER_DIED";
            default:
                Log.e("DEBUG", "generic audio playback error");
                break;
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e("DEBUG", "IO media error");
                errorText = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e("DEBUG", "media error, malformed");
                errorText = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e("DEBUG", "unsupported media content");
                errorText = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e("DEBUG", "media timeout error");
                errorText = "MEDIA_ERROR_TIMED_OUT";
                break;
            default:
                Log.e("DEBUG", "unknown playback error");
                break;
        }

        // An empty errorText means no listed code matched, and then no message is shown.
        if (!errorText.isEmpty()) {
            showMessage(String.format(getString(R.string.error_video_play), errorText), true);
        }
    }

    @Override
    protected void sendProgress() {
        if (mediaPlayer != null) {

            // At 100 percent the loading overlay stays up until the request finishes, and the time
            // sent is forced to the full duration, so time and duration match.
            if (activity.getProgressAsInt() == 100) {
                waitingForRetryFlag = true;
                loadingPlayerText.setText(getString(R.string.sending_information_to_server));
                loadingPlayer.setVisibility(View.VISIBLE);

                currentTime = duration;
            }

            try {
                // Integer division drops the fraction: 125400 and 300000 become 125 and 300.
                String current = String.valueOf(currentTime / 1000);
                String durationTime = String.valueOf(duration / 1000);
                // The token is the SHA-1 of FAPI.getEcrtyk() followed by the two numbers as text,
                // for example the key then 125300; the same strings are sent as time and duration,
                // so the token covers exactly the values posted.
                String stringToEncrypt = FAPI.getEcrtyk() + current + durationTime;
                HashCode hash = FAPI.sha1().hashString(stringToEncrypt, Charset.defaultCharset());

                // The HashCode object is put as it is; JSONObject writes its toString form,
                // Guava's lowercase hex, when the body is serialized.
                JSONObject json = new JSONObject()
                        .put("user_id", FAPI.getUID())
                        .put("token", FAPI.getToken())
                        .put("time_token", hash)
                        .put("time", current)
                        .put("duration", durationTime)
                        .put("origin", 2);

                if (activity instanceof Item_Video) {
                    FAPI.post("video_setprogress/" + ((Item_Video) activity).getVcid(), json)
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        // new_retry is set only when valid is true and rvid_retry
                                        // is present as a string; it is never cleared here.
                                        if (!response.isNull("valid") && response.getBoolean("valid"))
                                            if (response.has("rvid_retry") && (response.get("rvid_retry") instanceof String))
                                                new_retry = true;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The response, error and JSON failure paths all clear the
                                    // waiting flag, hide the overlay and, if a return to the
                                    // course was requested while sending, carry it out now.
                                    waitingForRetryFlag = false;
                                    loadingPlayer.setVisibility(View.GONE);
                                    if (postCallToBackToCourse) {
                                        postCallToBackToCourse = false;
                                        finishActivity();
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    waitingForRetryFlag = false;
                                    loadingPlayer.setVisibility(View.GONE);
                                    if (postCallToBackToCourse) {
                                        postCallToBackToCourse = false;
                                        finishActivity();
                                    }
                                }
                            });
                }
            } catch (JSONException e) {
                waitingForRetryFlag = false;
                loadingPlayer.setVisibility(View.GONE);
                if (postCallToBackToCourse) {
                    postCallToBackToCourse = false;
                    finishActivity();
                }
                e.printStackTrace();
            }
        }
    }

    @Override
    protected String getActivityType() {
        return "video";
    }

    @Override
    protected int getVideoType() {
        return 1;
    }

}
