/*
 * Podcast activity that resolves where its audio comes from before playback. getUrlStream either
 * hands the stored URL straight to the activity for "flip" sources, or, for local items, builds
 * the downloaded file's path. Before playing a local file, it checks the file's length against the
 * size recorded in DB_Podcasts_DataSource. Results reach the activity either through
 * streamURLReady or as an error through showMessage.
 */
package com.beldedex.flip.items;

import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_BaseActivity;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_Podcasts_DataSource;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Item_Podcast extends Item_PlayerActivity {
    private String pcid;

    public Item_Podcast(String pcid,
                        String title,
                        String source,
                        String url,
                        String progress,
                        Boolean sent,
                        Boolean poll,
                        Boolean formativa,
                        Integer duracion,
                        Integer duracion_segmentos,
                        String segmentos,
                        Boolean has_feedback,
                        Boolean has_feedback_alumno,
                        Boolean is_local) {
        super(title, source, url, progress, sent, poll, formativa, duracion, duracion_segmentos, segmentos,  has_feedback, has_feedback_alumno, is_local);
        this.pcid = pcid;

    }

    public String getAcid() {
        return getPcid();
    }

    /**
     * Local items take priority over the source. Among remote sources only "flip" is handled, and
     * any other source value makes no callback at all.
     */
    public void getUrlStream(Activity_BaseActivity playPodcastActivity) {
        if (isLocal()) {
            localSource(playPodcastActivity);
        } else if (source.equals("flip"))
            flipURL(playPodcastActivity);
    }

    private void flipURL(Activity_BaseActivity playPodcastActivity) {
        playPodcastActivity.streamURLReady(this.url);
    }

    /**
     * The file name is the url field itself, under filesDir/<podcast download directory>/. For
     * example, url "ep1.mp3" maps to <filesDir>/<dirpath>/ep1.mp3.
     */
    private void localSource(Activity_BaseActivity playPodcastActivity) {
        String filename = url;
        String dirpath = FAPI.getDownloadDirectory("podcast");

        // The path and the database use AppCompatActivity_Ext.currentActivity rather than the
        // activity passed in, so that static must be set when this runs.
        String urlPodcast = String.format("%s/%s/%s", AppCompatActivity_Ext.currentActivity.getFilesDir().getPath(),
                                                      dirpath,
                                                      filename);

        File f = new File(urlPodcast);
        if (f.exists()) {
            DB_Podcasts_DataSource dsource = new DB_Podcasts_DataSource(AppCompatActivity_Ext.currentActivity);
            dsource.open();

            // The connection is closed straight after the lookup and reopened only if the record
            // has to be deleted below.
            JSONObject podcast = dsource.getFile(filename);
            dsource.close();

            // A record with no "size" key skips the integrity check and plays the file as it is.
            if (podcast.has("size")) {
                try {
                    long fileSize = podcast.getLong("size");

                    // An exact byte-count match is needed. Any other length deletes both the file
                    // and its database record, so the next attempt reports the file as missing
                    // instead of replaying a partial copy.
                    if (f.length() == fileSize) {
                        playPodcastActivity.streamURLReady(urlPodcast);
                    } else {
                        f.delete();
                        dsource.open();
                        dsource.deleteFile(filename);
                        dsource.close();
                        playPodcastActivity.showMessage(playPodcastActivity.getString(R.string.file_corrupt), true);
                    }
                } catch (JSONException e) {
                    // If the size can't be read as a long, nothing is sent to the activity, so no
                    // playback and no message follow.
                    e.printStackTrace();
                }
            } else {
                playPodcastActivity.streamURLReady(urlPodcast);
            }
        } else
            playPodcastActivity.showMessage(playPodcastActivity.getString(R.string.file_no_exists), true);
    }

    public String getPcid() { return this.pcid; }

    public String getActivityType() {
        return "podcast";
    }

    public String getIDColumn(){
        return "pcid";
    }
}
