/*
 * Plays a podcast inside the shared player screen of Activity_BaseActivity. This class supplies
 * the podcast parts: parsing the item from server or local JSON, the podcast datasource, the
 * rating and question screens, audio stream setup and the progress upload. While the audio plays
 * in mediaPlayer, a second, looping MediaPlayer, backgroundPlayer, draws the raw
 * podcast_background clip onto the TextureView surface. backgroundPlayer is built in onCreate,
 * attached to the surface in onSurfaceTextureAvailable, released together with the main player in
 * releaseMediaPlayer, and rebuilt in onStart when it has been released.
 */
package com.beldedex.flip.activities;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.common.hash.HashCode;
import com.beldedex.flip.R;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Podcasts_DataSource;
import com.beldedex.flip.items.Item_PlayerActivity;
import com.beldedex.flip.items.Item_Podcast;

import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_Podcast extends Activity_BaseActivity implements TextureView.SurfaceTextureListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener{
    // --- Services ---
    public MediaPlayer backgroundPlayer;

    /**
     * MediaPlayer.create returns a prepared player for the raw resource, so start can follow
     * directly; looping repeats the clip until the player is released.
     */
    private void startBackgroundVideo(){
        backgroundPlayer = MediaPlayer.create(this, R.raw.podcast_background);
        backgroundPlayer.setLooping(true);
        backgroundPlayer.start();
    }

    @Override
    protected void onStart(){
        super.onStart();

        // releaseMediaPlayer sets backgroundPlayer to null, and in that case the clip is rebuilt
        // and put back on the current surface. On the first start onCreate has already built it,
        // so this block is skipped.
        if(backgroundPlayer == null){
            startBackgroundVideo();
            backgroundPlayer.setSurface(surfacePlayer);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.resizeTexture = false;
        // Built here so that onStart's null check skips a second build on the first start.
        startBackgroundVideo();
    }

    @Override
    protected Class<?> getRatingClass() {
        return Activity_Rating_Podcast.class;
    }

    @Override
    protected Class<?> getQuestionClass() {
        return Activity_Podcast_Question.class;
    }

    @Override
    protected Item_PlayerActivity createActivityFromJSON(JSONObject data) {
        // Maps the server's keys to an Item_Podcast. Flags arrive as strings and are true only
        // when equal to "1", has_feedback_alumno defaults to 1 and so to true, and the last
        // argument is false. For example "encuesta": "1" gives true, and a missing "sent" defaults
        // to "0" and gives false.
        return new Item_Podcast(data.optString("pcid", "0"), data.optString("titulo", ""), data.optString("source", ""), data.optString("url_podcast", ""), data.optString("progreso", "0"), data.optString("sent", "0").equals("1"), data.optString("encuesta", "0").equals("1"), data.optString("formativa", "0").equals("1"), data.optInt("duracion_segundos", 0), data.optInt("duracion_segmentos", 0), data.optString("data_segmentos", ""), data.optString("has_feedback", "0").equals("1"), data.optInt("has_feedback_alumno", 1)==1, false);
    }

    @Override
    protected Item_PlayerActivity createActivityFromLocalJSON(JSONObject data) {
        // Reads the same fields from the local copy under other keys (name, realSource, filename,
        // percent, poll). Flags here are ints compared with 1, and the last argument is true.
        return new Item_Podcast(data.optString("pcid", "0"), data.optString("name", ""), data.optString("realSource", ""), data.optString("filename", ""), data.optString("percent", "0"), data.optInt("sent", 0)==1, data.optInt("poll", 0)==1, data.optInt("formativa", 0)==1, data.optInt("duracion_segundos", 0), data.optInt("duracion_segmentos", 0), data.optString("data_segmentos", ""), data.optInt("has_feedback", 0)==1, data.optInt("has_feedback_alumno", 1)==1, true);
    }

    @Override
    protected void createDataSource() {
        datasource = new DB_Podcasts_DataSource(this);
    }

    @Override
    protected void releaseMediaPlayer(){
        super.releaseMediaPlayer();

        // Also releases the looping background clip and sets it to null, which is what onStart
        // checks before rebuilding it.
        if (backgroundPlayer != null) {
            backgroundPlayer.release();
            backgroundPlayer = null;
        }
    }

    @Override
    protected void mediaPlayerConfig(){
        // Sends the podcast audio to the music stream; mediaPlayerStart calls this before
        // setDataSource.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void mediaPlayerStart(){
        // The steps run in order: the data source is set, then the listeners, then prepareAsync,
        // so prepare and error events reach this activity. prepareAsync returns at once.
        if (mediaPlayer != null) {
            try {
                mediaPlayerConfig();

                // An IOException here closes the player with a message.
                mediaPlayer.setDataSource(streamURL);

                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnInfoListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);

                mediaPlayer.prepareAsync();
            }
            catch (IOException e) {
                e.printStackTrace();
                // getActivityType supplies "podcast" as the message's format argument.
                showMessage(String.format(getString(R.string.activity_fail_url), getActivityType()), true);
            }
        }
    }

    @Override
    protected void onPlayerError(MediaPlayer mp, int what, int extra) {
        String error = "";

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e("DEBUG", "unknown media playback error");
                error = "MEDIA_ERROR_UNKNOWN";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e("DEBUG", "server connection died");
                error = "MEDIA_ERROR_SERVER_DIED";
                // falls through
            default:
                Log.e("DEBUG", "generic audio playback error");
                break;
        }

        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e("DEBUG", "IO media error");
                error = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e("DEBUG", "media error, malformed");
                error = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e("DEBUG", "media timeout error");
                error = "MEDIA_ERROR_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e("DEBUG", "unsupported media content");
                error = "MEDIA_ERROR_UNSUPPORTED";
                break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM: // (-2147483648)
                Log.e("DEBUG", "low-level system error");
                break;
            default:
                Log.e("DEBUG", "unknown playback error");
                break;
        }

        // error stays empty when neither code matched a named case, and then nothing is shown.
        if (!error.isEmpty()) {
            Log.e("DEBUG", streamURL);
            showMessage(String.format(getString(R.string.error_podcast_play), error), true);
        }
    }

    @Override
    protected void sendProgress() {
        if(mediaPlayer != null){
            if(activity.getProgressAsInt()==100){
                waitingForRetryFlag = true;
                loadingPlayerText.setText(getString(R.string.sending_information_to_server));
                loadingPlayer.setVisibility(View.VISIBLE);

                currentTime = duration;
            }

            try {
                // Times are sent in whole seconds; for example currentTime 65500 ms and duration
                // 180000 ms give "65" and "180".
                String time = String.valueOf(currentTime/1000);
                String durationTime = String.valueOf(duration/1000);
                // The hashed string is FAPI.getEcrtyk() followed directly by the time and the
                // duration with no separator; with the numbers above it ends in "65180".
                String string = FAPI.getEcrtyk() + time + durationTime;
                // The hash uses the platform's default charset.
                HashCode hash = FAPI.sha1().hashString(string, Charset.defaultCharset());

                JSONObject data = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken())
                    .put("time_token", hash)
                    .put("time", time)
                    .put("duration", durationTime)
                    .put("origin", 2);

                // The pcid is read only from an Item_Podcast, so the upload is sent only for that
                // type.
                if(activity instanceof Item_Podcast) {
                    String pcid = ((Item_Podcast) activity).getPcid();

                    FAPI.post("podcast_setprogress/" + pcid, data).getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A "rpid_retry" string in a valid response sets new_retry; a
                                // response that is invalid or fails to parse only reaches the
                                // cleanup below.
                                if (!response.isNull("valid") && response.getBoolean("valid")) {
                                    // No hay problema guardando el progreso
                                    if (response.has("rpid_retry") && response.get("rpid_retry") instanceof String) {
                                        // Se mandó a encolar el progreso
                                        new_retry = true;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The response, the request error and a JSON error before sending all
                            // clear the overlay. If postCallToBackToCourse was set, they also
                            // reset it and call finishActivity, so leaving the screen waits for
                            // this upload.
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
            }
            catch (JSONException e) {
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
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the texture in a Surface; onStart reuses this surfacePlayer when it rebuilds the
        // background clip.
        surfacePlayer = new Surface(surface);
        int orientation = getResources().getConfiguration().orientation;

        // In landscape the sides are swapped, so the stored sizes always describe the portrait
        // layout.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){ // Portrait
            this.maxWidth = width;
            this.maxHeight = height;
            windowWidth = width;
            windowHeight = height;
        }
        else{ // Landscape
            this.maxWidth = height;
            this.maxHeight = width;
            windowWidth = height;
            windowHeight = width;
        }

        // Lays out the UI from the portrait-based sizes above, then fits the background clip to
        // its own video size.
        setUISizePosition();

        if (backgroundPlayer != null) {
            backgroundPlayer.setSurface(surfacePlayer);
            setNewVideoSize(backgroundPlayer.getVideoWidth(), backgroundPlayer.getVideoHeight(), false);
        }
    }

    @Override
    protected String getActivityType() {
        // Used as the format argument of the failed-URL message.
        return "podcast";
    }

    @Override
    protected int getVideoType() {
        return 2; // Podcast
    }
}
