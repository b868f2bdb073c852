/*
 * Base activity that uploads locally stored learning data to the server and shows alert screens.
 * onCreate builds one data source per content kind. syncData reads every pending record from those
 * sources, opening and closing each around its reads. It then posts them through FAPI and marks,
 * clears or deletes each record in the response listener once the server flags it valid. The
 * static currentActivity, set in onStart, is the shared target for alerts, so a subclass must have
 * been started before networkNotification or showMessage run.
 */
package com.beldedex.flip.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.databases.DB_Activity_DataSource;
import com.beldedex.flip.databases.DB_Podcasts_DataSource;
import com.beldedex.flip.databases.DB_Questionnaire_DataSource;
import com.beldedex.flip.databases.DB_Rating_DataSource;
import com.beldedex.flip.databases.DB_Support_DataSource;
import com.beldedex.flip.databases.DB_Videos_DataSource;

import io.reactivex.disposables.Disposable;

import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppCompatActivity_Ext extends AppCompatActivity_Flip {

    /**
     * Most recently started activity of this type, shared by every instance; alerts open on top of
     * it, whichever instance asks.
     */
    public static Activity currentActivity;

    /**
     * Network state read by networkNotification; it starts as true, and nothing in this class
     * changes it.
     */
    public static Boolean connected = true;

    /**
     * Local stores opened and closed around each use; they are created in onCreate, so no sync may
     * run before it.
     */
    protected DB_Videos_DataSource videosource;
    protected DB_Podcasts_DataSource podcastsource;
    protected DB_Questionnaire_DataSource questionnairesource;
    protected DB_Support_DataSource supportsource;
    protected DB_Rating_DataSource ratingsource;

    /**
     * Subscription held by the subclass and released in onDestroy; it may be null.
     */
    protected Disposable networkDisposable;

    /**
     * Static, so the network alert is shown at most once across all activities while it stays
     * true; nothing in this class sets it back to false.
     */
    protected static Boolean notificationShowed = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Recorded on every start so that alerts target whichever activity is currently visible.
        currentActivity = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videosource = new DB_Videos_DataSource(this);
        podcastsource = new DB_Podcasts_DataSource(this);
        questionnairesource = new DB_Questionnaire_DataSource(this);
        supportsource = new DB_Support_DataSource(this);
        ratingsource = new DB_Rating_DataSource(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the network subscription with the activity; a null value is skipped.
        safelyDispose(networkDisposable);
    }

    /**
     * Shows the no-network alert once when offline, and syncs pending data only when connected.
     */
    protected void networkNotification(){
        if(!notificationShowed && !connected && currentActivity != null){
            notificationShowed = true;
            Intent intent = new Intent(currentActivity, Activity_Alert.class);
            intent.putExtra("text", getString(R.string.no_network));
            // The alert is started for a result with FAPI.ALERT_NETWORK, so the activity that
            // receives the result is currentActivity, which need not be this one.
            currentActivity.startActivityForResult(intent, FAPI.ALERT_NETWORK);
            currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        }
        if(connected){
            syncData();
        }
    }

    /**
     * Collects all pending records before sending anything, so every open/close pair finishes
     * before the asynchronous requests start.
     */
    protected void syncData(){

            videosource.open();
            final JSONArray videoAnswers = videosource.answersNeedToBeUpdated();
            final JSONObject videoProgress = videosource.activitiesNeedToBeUpdated();
            videosource.close();

            podcastsource.open();
            final JSONArray podcastAnswers = podcastsource.answersNeedToBeUpdated();
            final JSONObject podcastProgress = podcastsource.activitiesNeedToBeUpdated();
            podcastsource.close();

            questionnairesource.open();
            final JSONArray questionnaireAnswers = questionnairesource.answersNeedToBeUpdated();
            final JSONObject questionnaireProgress = questionnairesource.activitiesNeedToBeUpdated();
            questionnairesource.close();

            ratingsource.open();
            // The second argument is the activity type code used throughout: 1 video, 0
            // questionnaire, 2 podcast.
            final JSONObject videoRatings = ratingsource.ratingNeedToSend(null, 1);
            final JSONObject questionnaireRatings = ratingsource.ratingNeedToSend(null, 0);
            final JSONObject podcastRatings = ratingsource.ratingNeedToSend(null, 2);
            ratingsource.close();

            supportsource.open();
            final JSONArray supportMessages = supportsource.supportNeedToSend();
            supportsource.close();

            // This runs before the rating loops below because it removes from the progress and
            // rating objects every entry it sends; only the ratings left over are sent on their
            // own afterwards, so no rating is posted twice.
            syncProgressAndRating(videosource, 1, "videos_syncvideo/", videoAnswers, videoProgress, videoRatings, "vcid");
            syncProgressAndRating(podcastsource, 2, "podcasts_syncpodcast/", podcastAnswers, podcastProgress, podcastRatings, "pcid");
            syncProgressAndRating(questionnairesource, 0, "questionnaires_syncquestionnaire/", questionnaireAnswers, questionnaireProgress, questionnaireRatings, "ccid");

            Iterator<String> vrkeys = videoRatings.keys();
            while(vrkeys.hasNext()){
                final String vcid = vrkeys.next();
                try {
                    JSONObject rating = videoRatings.getJSONObject(vcid);
                    // A rating with no pending answers or progress goes to the same sync endpoint,
                    // with null answers and progress.
                    syncActivity(videosource, "videos_syncvideo/", vcid, 1, null, null, ratingParams(rating), rating.getString("uid"), rating.getString("date") );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Iterator<String> qkeys = questionnaireRatings.keys();
            while(qkeys.hasNext()){
                final String ccid = qkeys.next();
                try {
                    JSONObject rating = questionnaireRatings.getJSONObject(ccid);
                    // Questionnaire ratings have their own endpoint instead of the questionnaire
                    // sync path.
                    syncRatingQuestionnaire(ccid, ratingParams(rating), rating.getString("uid"), rating.getString("date"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Iterator<String> pkeys = podcastRatings.keys();
            while(pkeys.hasNext()){
                final String pcid = pkeys.next();
                try {
                    JSONObject rating = podcastRatings.getJSONObject(pcid);
                    syncActivity(podcastsource, "podcasts_syncpodcast/", pcid, 2,null, null, ratingParams(rating), rating.getString("uid"), rating.getString("date"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            for(int i = 0; i < supportMessages.length(); i++){
                try{
                    // A malformed message is logged and skipped, and the loop goes on with the
                    // next one.
                    syncSupportMessages(supportMessages.getJSONObject(i));
                }catch(JSONException e){
                    e.printStackTrace();
                }
            }
    }

    // Groups consecutive answers by activity id and sends each group with its pending progress and rating
    private void syncProgressAndRating(final DB_Activity_DataSource dataSource, final Integer type, final String path ,JSONArray answers, JSONObject progresses, JSONObject ratings, final String acidString){
        // groupAnswers holds one group: the activity id plus a "data" object keyed by page id.
        // acid is the id of the current group, and "" means no group has been started yet.
        JSONObject groupAnswers = new JSONObject();
        String acid = "";
        for(int i = 0; i < answers.length(); i++){
            try {
                JSONObject ans = answers.getJSONObject(i);
                // Answers are grouped only while consecutive rows share the same id and user, so
                // rows must arrive ordered by that id. An id split across the array is sent in
                // several requests, each holding only part of its pages.
                if(!ans.getString(acidString).equals(acid) || i > 0 && !ans.getString("uid").equals(answers.getJSONObject(i - 1).getString("uid"))){
                    // Flushes the finished group, except before the first row. For example, rows
                    // (A,p1),(A,p2),(B,p1) flush A with pages p1 and p2 at index 2. Then B is
                    // flushed by the last-row branch.
                    if(!acid.equals("")){
                        JSONObject progress = null;
                        JSONObject rating = null;
                        if(progresses.has(acid)) {
                            progress = progressParams(progresses.getJSONObject(acid));
                            // Removed after use, so a later group with the same id (another user
                            // or a split run) is sent without progress or rating.
                            progresses.remove(acid);
                        }
                        if(ratings.has(acid)) {
                            rating = ratingParams(ratings.getJSONObject(acid));
                            ratings.remove(acid);
                        }
                        // The group ended with the previous row, whose user and date it is sent with.
                        syncActivity(dataSource, path, acid, type, answersParams(groupAnswers), progress, rating, answers.getJSONObject(i - 1).getString("uid"), answers.getJSONObject(i - 1).getString("date"));
                    }
                    acid = ans.getString(acidString);
                    groupAnswers = new JSONObject();
                    groupAnswers.put(acidString, ans.getString(acidString));
                    groupAnswers.put("data", new JSONObject());
                }
                // A row's data may be stored encrypted or as plain JSON; decryptOrNull returning
                // null selects the plain parse.
                String decrypted = FAPI.encryption.decryptOrNull(ans.getString("data"));
                JSONObject data = null;
                if(decrypted != null) data = new JSONObject(decrypted);
                else data = new JSONObject(ans.getString("data"));

                JSONObject answer = groupAnswers.getJSONObject("data");
                String pgid = ans.getString("pgid");
                // The row's data is itself keyed by its page id, so only that page's object is
                // copied. A repeated page id within a group overwrites the earlier one.
                answer.put(pgid, data.getJSONObject(pgid));
                groupAnswers.put("data", answer);
                // The last row also ends its group. With a single row, index 0 both starts and
                // sends the group. If that row throws, the final group is never sent.
                if(i == answers.length()-1){
                    JSONObject progress = null;
                    JSONObject rating = null;
                    if(progresses.has(acid)) {
                        progress = progressParams(progresses.getJSONObject(acid));
                        progresses.remove(acid);
                    }
                    if(ratings.has(acid)) {
                        rating = ratingParams(ratings.getJSONObject(acid));
                        ratings.remove(acid);
                    }
                    syncActivity(dataSource, path, acid, type, answersParams(groupAnswers), progress, rating, ans.getString("uid"), ans.getString("date"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Progress entries left here had no answers. They are sent alone, carrying their own uid
        // and a null date, so syncActivity dates the token now.
        Iterator<String> pkeys = progresses.keys();
        while(pkeys.hasNext()){
            String key = pkeys.next();
            try {
                JSONObject progress = progresses.getJSONObject(key);
                JSONObject rating = null;
                if(ratings.has(key)){
                    rating = ratingParams(ratings.getJSONObject(key));
                    ratings.remove(key);
                }
                // offline_views defaults to 0, which syncActivity leaves out of the request.
                syncActivity(dataSource, path , key, type, null, progressParams(progress), rating, progress.getString("uid"),null, progress.optInt("offline_views", 0) );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Builds one request from credentials plus the flattened keys of answers, progress and rating,
     * in that order, so a later source's key replaces an earlier one. On response, each part is
     * confirmed separately by its own flag. A failed request or an absent flag leaves the records
     * pending, and the next syncData sends them again.
     */
    protected void syncActivity(final DB_Activity_DataSource dataSource, String path , final String acid, final Integer activity_type, JSONObject answers, JSONObject progress, JSONObject rating, final String uid, String offlineDate, int offlineViews){
        try {
            JSONObject params = new JSONObject();

            if(uid != null) {
                // An offline token is signed over uid and date. Without a stored date,
                // FAPI.getOfflineTokenDateFormat supplies the current one.
                String date = (offlineDate != null) ? offlineDate : FAPI.getOfflineTokenDateFormat();
                JSONObject tokenParams = new JSONObject();
                tokenParams.put("uid", uid);
                tokenParams.put("date", date);
                params.put("user_id", uid).put("offline_date", date).put("offline_token", FAPI.getOfflineToken(tokenParams));
            }else {
                // With no uid, the logged-in user's session token is used instead of an offline
                // token.
                params.put("user_id", FAPI.getUID()).put("token", FAPI.getToken());
            }

            params.put("origin", 2);
            // Only positive counts are sent, so the nine-argument overload, which passes 0, never
            // includes offline_views.
            if(offlineViews > 0) params.put("offline_views", offlineViews);

            if(answers != null && answers.length() > 0){
                Iterator<String> keys = answers.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    Object data = answers.get(key);
                    params.put(key, data);
                }
            }

            if(progress != null && progress.length() > 0){
                Iterator<String> keys = progress.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    Object data = progress.get(key);
                    params.put(key, data);
                }
            }

            if(rating != null && rating.length() > 0){
                Iterator<String> keys = rating.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    Object data = rating.get(key);
                    params.put(key, data);
                }
            }

            FAPI.post(path + acid, params).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Each flag is checked with has() first, so a response without it is not
                        // an error. That step then stays pending.
                        if(response.has("a_valid") && response.getBoolean("a_valid")){
                            ContentValues vals = new ContentValues();
                            vals.put("sent", 1);
                            dataSource.open();
                            // Marks the user's answers for this activity as sent, with a null
                            // second argument, rather than deleting them.
                            dataSource.updateAnswer(acid, null, uid, vals);
                            dataSource.close();
                        }
                        if(response.has("p_valid") && response.getBoolean("p_valid")){
                            dataSource.open();
                            dataSource.changeUpdateStatus(acid, 0);
                            dataSource.close();
                        }
                        if(response.has("r_valid") && response.getBoolean("r_valid")){
                            ratingsource.open();
                            // Deletes the rating by activity, type and user, so each type's
                            // ratings are kept apart even under the same id.
                            ratingsource.delete(acid, activity_type, uid);
                            ratingsource.close();
                        }
                        if(response.has("v_valid") && response.getBoolean("v_valid")){
                            dataSource.open();
                            dataSource.clearOfflineViews(acid);
                            dataSource.close();
                        }
                    }catch(JSONException e){
                        Log.e("syncActivity", "json error: "+e.getLocalizedMessage() );
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ANError anError) {
                    Log.e("syncActivity", "request error: "+anError.getLocalizedMessage() );
                }
            });
        } catch (JSONException e) {
            Log.e("syncActivity", "json pre request error: "+e.getLocalizedMessage() );
            e.printStackTrace();
        }
    }
    /**
     * Convenience form with zero offline views.
     */
    protected void syncActivity(final DB_Activity_DataSource dataSource, String path , final String acid, final Integer activity_type, JSONObject answers, JSONObject progress, JSONObject rating, final String uid, String offlineDate){
        syncActivity(dataSource, path, acid, activity_type, answers, progress, rating, uid, offlineDate, 0);
    }
    /**
     * Posts one questionnaire rating to questionnaire_setrating; on a valid response it deletes
     * the local rating of type 0 for this user.
     */
    protected void syncRatingQuestionnaire(final String ccid, JSONObject rating, final String uid, final String date){
        try {
            JSONObject params = new JSONObject();

            // The offline token path is taken when either uid or date is present, unlike
            // syncActivity, which checks only uid.
            if(uid != null || date != null) {
                JSONObject tokenParams = new JSONObject();
                tokenParams.put("uid", uid);
                tokenParams.put("date", date);
                params.put("user_id", uid).put("offline_date", date).put("offline_token", FAPI.getOfflineToken(tokenParams));
            }else {
                params.put("user_id", FAPI.getUID()).put("token", FAPI.getToken());
            }

            if(rating != null && rating.length() > 0){
                Iterator<String> keys = rating.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    Object data = rating.get(key);
                    params.put(key, data);
                }
            }
            FAPI.post("questionnaire_setrating/" + ccid, params).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if(response.has("valid") && response.getBoolean("valid")){
                            ratingsource.open();
                            ratingsource.delete(ccid, 0, uid);
                            ratingsource.close();
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }

                // Request failures are ignored, and the rating stays stored for the next sync.
                @Override
                public void onError(ANError anError) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends one stored support report to report_error and deletes it by sid once the server
     * answers valid.
     */
    protected void syncSupportMessages(JSONObject support){
        try{
            // Each field is read with getString/getInt, so a record missing any of them throws
            // here and is skipped, and it stays in the store.
            final String sid = String.valueOf(support.getInt("sid"));
            String message = support.getString("data");
            String model = support.getString("model");
            String system = support.getString("system");
            final String uid = support.getString("uid");
            final String date = support.getString("date");

            JSONObject params = new JSONObject();
            if(uid != null || date != null) {
                JSONObject tokenParams = new JSONObject();
                tokenParams.put("uid", uid);
                tokenParams.put("date", date);
                params.put("user_id", uid).put("offline_date", date).put("offline_token", FAPI.getOfflineToken(tokenParams));
            }else {
                params.put("user_id", FAPI.getUID()).put("token", FAPI.getToken());
            }
            params.put("message", message).put("model", model).put("system", system);

            FAPI.post("report_error/", params).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // getBoolean throws when "valid" is absent; the exception is caught, and
                        // the message is kept for a later attempt.
                        if(response.getBoolean("valid")){
                            supportsource.open();
                            supportsource.delete(sid);
                            supportsource.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(ANError anError) {

                }
            });

        }catch(JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Keeps only the page map. Reading it with getString turns it into JSON text, and an error
     * yields an empty object, which syncActivity then skips.
     */
    private JSONObject answersParams(JSONObject answers){
        JSONObject params = new JSONObject();
        try {
            params.put("data", answers.getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
    /**
     * Reads current_time_ and duration and signs them. The token is the SHA-1 hash of
     * FAPI.getEcrtyk() + time + duration, concatenated in that order with the default charset. For
     * time "30" and duration "120", the hashed text is getEcrtyk() followed by "30120". Changing
     * that order or the charset changes the token.
     */
    private JSONObject progressParams(JSONObject progress){
        JSONObject params = new JSONObject();
        try {
            String time = progress.getString("current_time_");
            String duration = progress.getString("duration");
            params.put("time_token", FAPI.sha1().hashString(FAPI.getEcrtyk() + time + duration, Charset.defaultCharset())).put("time", time).put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
    /**
     * Renames the stored fields for the server: data becomes sugerencias, and stars becomes the
     * integer star. If a field is missing, the object returned is partial or empty.
     */
    private JSONObject ratingParams(JSONObject rating){
        JSONObject params = new JSONObject();
        try {
            params.put("sugerencias", rating.getString("data")).put("star", rating.getInt("stars"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Accepts any number of subscriptions; null and already disposed ones are passed over, so
     * repeated calls do no harm.
     */
    protected void safelyDispose(Disposable... disposables) {
        for (Disposable subscription : disposables) {
            if (subscription != null && !subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    /**
     * Opens the alert over currentActivity, not for a result, so some activity of this type must
     * already have passed onStart. The finish flag closes currentActivity, which need not be the
     * caller.
     */
    public static void showMessage(String message, boolean finishActivity){
        Intent intent = new Intent(currentActivity, Activity_Alert.class);
        intent.putExtra("text", message);
        currentActivity.startActivity(intent);
        currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
        if(finishActivity){
            currentActivity.finish();
        }
    }

}
