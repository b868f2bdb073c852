/*
 * Holds process-wide session state in static fields and wraps the HTTP calls that screens make to
 * the API server. That state covers the user id, token, colours, activity timestamps and time
 * counted per context. Settings come from system properties or a flip.properties resource, and
 * they set the API base URL, the encryption parameters and the offline-token key when the class
 * loads. The get and post builders turn a JSONObject into query, form or multipart fields, and
 * most calls attach auth() with the current uid and token. An activity download runs on a pool
 * thread, then returns to the main thread to record the file and database rows and to notify the
 * current screen.
 */
package com.beldedex.flip.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.beldedex.flip.ActivityElement;
import com.beldedex.flip.BuildConfig;
import com.beldedex.flip.FlipActivity;
import com.beldedex.flip.FlipActivityFile;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Login;
import com.beldedex.flip.databases.DB_ActivityFile_Datasource;
import com.beldedex.flip.databases.DB_Activity_DataSource;
import com.beldedex.flip.databases.DB_ElementActivity_DataSource;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.items.Item_Video;
import com.beldedex.flip.utils.FlipActivityUtilities;
import com.beldedex.flip.utils.S3Config;
import com.beldedex.flip.utils.downloads.DownloadsManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import se.simbio.encryption.Encryption;

/**
 * Session state, settings and server calls shared by every screen.
 */
public class FAPI {
    /**
     * Cache of flip.properties, filled by the first setting() call that no system property
     * answers; null until then.
     */
    private static Properties properties;

    /** flip.properties (class path), overridden by the system property flip.NAME. */
    public static String setting(String name) {
        // A system property is checked first, so -Dflip.api_url=... overrides the file entry for
        // api_url.
        String value = System.getProperty("flip." + name);
        if (value != null) return value;
        // Loaded at most once: a missing resource (in == null) or an IOException still caches an
        // empty Properties, so later lookups return null instead of retrying the load.
        if (properties == null) {
            Properties p = new Properties();
            try (InputStream in = FAPI.class.getClassLoader().getResourceAsStream("flip.properties")) {
                if (in != null) p.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            properties = p;
        }
        return properties.getProperty(name);
    }

    /**
     * Falls back to the build-time BuildConfig.API_URL when no setting names api_url. Every get,
     * form post and relative multipart url is prefixed with this.
     */
    public static String API_URL = setting("api_url") != null ? setting("api_url") : BuildConfig.API_URL;

    public static final int ALERT_NETWORK = 100, GOOGLE_SIGN_IN = 101, GOOGLE_ACCOUNT_SELECTED = 102,
            MICROSOFT_ACCOUNT_SELECTED = 103, ALERT_LOG_OUT = 104;
    /**
     * One minute after the last setActiveUser call, during which getActiveUser reports the user as
     * active.
     */
    private static final long ACTIVE_WINDOW_MS = 60000;

    /**
     * Built once at class initialisation from the encryption_key, encryption_salt and
     * encryption_iv settings, with the IV taken as its UTF-8 bytes.
     */
    public static Encryption encryption = Encryption.getDefault(setting("encryption_key"), setting("encryption_salt"),
            setting("encryption_iv").getBytes(StandardCharsets.UTF_8));
    public static S3Config s3Config;
    /**
     * Keys of the form type_aid, such as "video_42". download adds the key before work starts, and
     * downloadEnded removes it on success and on failure.
     */
    public static final Set<String> active_downloads = new HashSet<>();
    public static String context = "app";
    /**
     * Seconds per context name; nothing in this class adds to it, and updateTimeOnPlatform swaps
     * it for a fresh object when sending.
     */
    public static JSONObject timeInContext = new JSONObject();

    /**
     * uid and token start as "" rather than null, because updateTimeOnPlatform compares uid with
     * "" and auth() sends both as they are.
     */
    private static String uid = "", token = "", deviceToken, backgroundColor, foregroundColor;
    private static boolean watchVideo;
    /**
     * Starts at 0, so getActiveUser is false until setActiveUser or setWatchVideo(true) is called.
     */
    private static long lastTouch;

    public interface YoutubeResponse {
        void onSuccess(String url);

        void onFail(String reason);
    }

    // Session

    public static String getUID() { return uid; }

    public static void setUID(String id) { uid = id; }

    public static String getToken() { return token; }

    public static void setToken(String t) { token = t; }

    public static String getDeviceToken() { return deviceToken; }

    public static void setDeviceToken(String t) { deviceToken = t; }

    public static void sendDeviceToken(String device) {
        // A null device token is ignored; otherwise the id, token, device token and platform
        // "android" are posted, and the answer is only logged.
        if (device == null) return;
        try {
            post("device_token", auth().put("device_token", device).put("platform", "android")).getAsJSONObject(LOG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logOut(Activity activity) {
        DB_User_DataSource users = new DB_User_DataSource(activity);
        users.open();
        users.delete(uid);
        users.close();
        uid = "";
        token = "";
        backgroundColor = null;
        foregroundColor = null;
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        Intent intent = new Intent(activity, Activity_Login.class);
        // NEW_TASK with CLEAR_TASK starts login in a fresh task, dropping the signed-in screens
        // behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static boolean getActiveUser() {
        // E.g. a touch 45 s ago gives 45000 < 60000, so true; 61 s ago gives false unless
        // watchVideo is set.
        return watchVideo || System.currentTimeMillis() - lastTouch < ACTIVE_WINDOW_MS;
    }

    public static void setActiveUser() { lastTouch = System.currentTimeMillis(); }

    public static void setWatchVideo(boolean watching) { watchVideo = watching; }

    public static void setContext(String c) { context = c; }

    /** Sends the seconds counted per context ("app" or a course cid) and starts counting afresh. */
    public static void updateTimeOnPlatform() {
        // Nothing is sent while signed out (uid "") or when no context has counted time.
        if (uid.equals("") || timeInContext.length() == 0) return;
        // The counts are detached before posting, so time recorded from here on goes into the
        // fresh object. The sent object is not kept afterwards.
        JSONObject times = timeInContext;
        timeInContext = new JSONObject();
        try {
            post("time_in_app", auth().put("times", times)).getAsJSONObject(LOG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Colours, units, language, URLs

    public static String getBackgroundColor() { return backgroundColor; }

    public static void setBackgroundColor(String color) { backgroundColor = color; }

    public static String getForegroundColor() { return foregroundColor; }

    public static void setForegroundColor(String color) { foregroundColor = color; }

    public static boolean hasForegroundColor() { return foregroundColor != null; }

    public static int getProgressBarColor(Context c, int percent) {
        // At 100 or more percent the correct-answer colour is used. Otherwise the server-set
        // background colour is parsed, falling back to colorPrimary when none is set.
        if (percent >= 100) return c.getColor(R.color.answerCorrect);
        return backgroundColor != null ? Color.parseColor(backgroundColor) : c.getColor(R.color.colorPrimary);
    }

    public static float convertDpToPixel(float dp) {
        // Uses the system display metrics rather than a given context's; e.g. density 2.0 turns 16
        // dp into 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float convertSpToPixels(float sp) {
        // Unlike dp, sp also scales with the user's font size setting.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static void changeLanguage(Context c, String language) {
        // "english" maps to en and "portuguese" to pt; any other value, null included, maps to es.
        Locale locale = new Locale("english".equals(language) ? "en" : "portuguese".equals(language) ? "pt" : "es");
        Locale.setDefault(locale);
        // Both the given context's and the application's resources get the locale, so strings
        // loaded through either follow it.
        for (Resources res : new Resources[]{c.getResources(), c.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static void OpenURL(Context c, String url, int errorRes) {
        // A null or empty url does nothing.
        if (url == null || url.isEmpty()) return;
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Intent alert = new Intent(c, Activity_Alert.class);
            alert.putExtra("text", c.getString(errorRes));
            c.startActivity(alert);
        }
    }

    // Networking

    private static final JSONObjectRequestListener LOG = new JSONObjectRequestListener() {
        @Override
        public void onResponse(JSONObject response) {
            Log.i("FAPI", response.toString());
        }

        @Override
        public void onError(ANError anError) {
            // String.valueOf turns a null error message into the text "null" for the log.
            Log.e("FAPI", String.valueOf(anError.getMessage()));
        }
    };

    private static JSONObject auth() throws JSONException {
        // A new object on each call, so callers can put extra fields into it without touching
        // shared state.
        return new JSONObject().put("user_id", uid).put("token", token);
    }

    /** GET API_URL+path, each param one query parameter. */
    public static ANRequest get(String path, JSONObject params) throws JSONException {
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(API_URL + path);
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Values go through String.valueOf, so {"user_id":"7","n":3} becomes ?user_id=7&n=3,
            // and nested objects are sent as their JSON text.
            builder.addQueryParameter(key, String.valueOf(params.get(key)));
        }
        // Only built: nothing is sent until the caller runs getAsJSONObject, executeForJSONObject
        // or a similar method on it.
        return builder.build();
    }

    /** Form POST to API_URL+path: each top-level key one field, objects and arrays as their JSON text. */
    public static ANRequest post(String path, JSONObject params) throws JSONException {
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(API_URL + path);
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // E.g. updateTimeOnPlatform's times object is sent as a single field holding its JSON
            // text.
            builder.addBodyParameter(key, String.valueOf(params.get(key)));
        }
        return builder.build();
    }

    public static ANRequest post(String url, JSONObject fields, File file, String partName) throws JSONException {
        return post(url, fields, new File[]{file}, partName);
    }

    /** Multipart POST; an url starting with http is used as is, else it is a path under API_URL. */
    public static ANRequest post(String url, JSONObject fields, File[] files, String partName) throws JSONException {
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(url.startsWith("http") ? url : API_URL + url);
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            builder.addMultipartParameter(key, String.valueOf(fields.get(key)));
        }
        for (File file : files)
            if (file != null) builder.addMultipartFile(partName, file);
        return builder.build();
    }

    public static void checkS3Config() {
        // Once s3Config is set, later calls return at once. An invalid or failed answer leaves it
        // null, so the next call asks again.
        if (s3Config != null) return;
        try {
            get("s3_config", auth()).getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject r) {
                    // Only a true "valid" flag creates the config; missing fields become ""
                    // through optString.
                    if (r.optBoolean("valid"))
                        s3Config = new S3Config(r.optString("actionurl"), r.optString("accesskey"),
                                r.optString("base64Policy"), r.optString("signature"), r.optString("path"));
                }

                @Override
                public void onError(ANError anError) {
                    Log.e("FAPI", "s3_config: " + anError.getMessage());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** The answer of infoUrl is a JSON body with "url" or a url-encoded form with a "url=" parameter. */
    public static void youtubeDirectStreamURL(final String infoUrl, final YoutubeResponse cb) {
        AndroidNetworking.get(infoUrl).build().getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String body) {
                String url = null;
                try {
                    // JSON is tried first; a body that is not a JSON object throws and falls
                    // through to form parsing.
                    JSONObject json = new JSONObject(body);
                    // A JSON body whose url is absent or null leaves url null, which ends in
                    // onFail.
                    if (!json.isNull("url")) url = json.getString("url");
                } catch (JSONException e) {
                    for (String pair : body.split("&"))
                        if (pair.startsWith("url=")) url = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
                }
                // An empty url fails just like a missing one, and the callback is told which
                // infoUrl gave no url.
                if (url == null || url.isEmpty()) cb.onFail("no url in the answer of " + infoUrl);
                else cb.onSuccess(url);
            }

            @Override
            public void onError(ANError anError) {
                cb.onFail(anError.getMessage());
            }
        });
    }

    // Hashes, offline tokens

    public static HashFunction sha1() { return Hashing.sha1(); }

    public static String getEcrtyk() { return setting("ecrtyk"); }

    public static String getOfflineTokenDateFormat() {
        // Local time on a 24-hour clock; Locale.US keeps the digits ASCII whatever the default
        // locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** sha1 hex of getEcrtyk() + uid + date (UTF-8), as time_token. */
    public static String getOfflineToken(JSONObject params) throws JSONException {
        // params must hold "uid" and "date", since getString throws JSONException otherwise. The
        // result is SHA-1 as 40 hex characters.
        return sha1().hashString(getEcrtyk() + params.getString("uid") + params.getString("date"), StandardCharsets.UTF_8).toString();
    }

    // Downloads and DB helpers

    public static String[] concatArrays(String[] a, String[] b) {
        // E.g. {"a","b"} and {"c"} give {"a","b","c"}: copyOf pads with nulls, which arraycopy
        // then overwrites.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    public static String getActivityCourseId(String type) {
        // Name of the course-id column for each activity type; unknown types give null.
        switch (type) {
            case "video": return "vcid";
            case "podcast": return "pcid";
            case "questionnaire": return "ccid";
            case "action": return "accid";
            case "file": return "fs3cid";
            default: return null;
        }
    }

    public static String getDownloadDirectory(String type) {
        // Folder under the app's files directory. Any type not listed, including questionnaire and
        // action, falls into "cuestionarios".
        switch (type) {
            case "video": return "videos";
            case "podcast": return "podcasts";
            case "file": return "file_activities";
            default: return "cuestionarios";
        }
    }

    /** Stores the activity's questions (and its media, or a file holding the questions) for offline use. */
    public static void downloadActivity(final FlipActivity a, final DB_Activity_DataSource ds) {
        // Only player activities fetch media from their video url. Others pass a null url, so
        // download saves the question data as aid.json.
        download(a, a.isPlayer() ? nz(a.getUrlVideo()) : null, true, ds, new Rows() {
            @Override
            public void store(String data, String filename) {
                // Runs on the main thread inside download, while ds is open, as the master row
                // described by Rows.
                ds.create(Integer.parseInt(a.getAid()), a.getCid(), data, nz(a.getDate()), 0, filename, nz(a.getImage()),
                        nz(a.getTitle()), nz(a.getPostTitle()), nz(a.getDescription()), nz(a.getPercent()),
                        a.getPreActivities().toString(), nz(a.getSource()), a.getSent() ? 1 : 0, nz(a.getSource()), 0,
                        nz(a.getUrlVideo()), nz(a.getTags()), nz(a.getDuration()), a.getHasCert(), a.getNumRetries(),
                        a.getRealCurrRetry(), a.getPorcReq(), 1, "", bit(a.getPoll()), bit(a.getFormativa()), a.getOrder(),
                        a.getDuracionSegmentos(), nz(a.getDataSegmentos()), bit(a.hasFeedBack()), bit(a.hasOpenQuestions()),
                        a.getEvaluation(), bit(a.hasFeedBackAlumno()));
            }
        });
    }

    public static void downloadFileActivity(final FlipActivityFile f, final DB_ActivityFile_Datasource ds) {
        // File activities skip the question data (withData false), so store receives null data and
        // only the file is written.
        download(f, fullUrl(f.getUrl()), false, ds, new Rows() {
            @Override
            public void store(String data, String filename) {
                // Counted before the row is written, so getDownloads already includes this
                // download.
                f.addDownload();
                ds.create(f.getFs3id(), f.getAid(), f.getCid(), 0, filename, nz(f.getImage()), nz(f.getTitle()),
                        nz(f.getDescription()), 0, nz(f.getTags()), 1, "", f.getOrder(), f.getDownloads(), nz(f.getUrl()),
                        fileOf("file", filename).length());
            }
        });
    }

    public static void deleteDownload(String type, DB_ElementActivity_DataSource ds, String aid) {
        ds.open();
        JSONObject row = ds.activityAsJSONObject(aid);
        // A row without a filename skips the file cleanup below.
        String filename = row.optString("filename", null);
        ds.delete(aid);
        // The file and its file row go only when no other row still uses that filename, so a
        // shared file stays until its last user is deleted.
        if (filename != null && ds.countFileUses(filename) == 0) {
            fileOf(type, filename).delete();
            ds.deleteFile(filename);
        }
        ds.close();
        // Only the two course screens are told of the removed row; any other current screen is
        // left alone.
        Activity screen = AppCompatActivity_Ext.currentActivity;
        if (screen instanceof Activity_Course_Recycle) ((Activity_Course_Recycle) screen).deleteDownload(type, row);
        else if (screen instanceof Activity_Courses_Recycle) ((Activity_Courses_Recycle) screen).deleteDownload(type, row);
    }

    /** Writes the master row (master = 1, uid "") while ds is open; copyMaster then gives the user a copy. */
    private interface Rows {
        /**
         * data is the questions JSON array as text, or null when the download ran without
         * withData.
         */
        void store(String data, String filename);
    }

    private static void download(final ActivityElement e, final String url, final boolean withData,
                                 final DB_ElementActivity_DataSource ds, final Rows rows) {
        // key uses the same type_aid form as active_downloads and downloadEnded.
        final String type = e.getType(), aid = e.getAid(), key = type + "_" + aid;
        final String filename = url == null ? aid + ".json" : aid + "_" + url.split("[?#]")[0].replaceAll(".*/", "");
        final File file = fileOf(type, filename);
        // Registered on the caller's thread before the work is queued, so screens can see the
        // download right away.
        active_downloads.add(key);
        DownloadsManager.AddActivity(filename, e.getDownloadType(), aid);
        // Network and disk work runs on AsyncTask's shared pool, while database writes and screen
        // updates are posted back to the main looper.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = null;
                    if (withData) {
                        ANResponse<JSONObject> r = get(FlipActivityUtilities.getActivityDataEndpoint(type, aid), auth()).executeForJSONObject();
                        // A failed request rethrows its ANError and an answer without valid true
                        // becomes an IOException; both reach the catch below.
                        if (!r.isSuccess()) throw r.getError();
                        if (!r.getResult().optBoolean("valid")) throw new IOException("invalid answer: " + r.getResult());
                        // The "preguntas" array under the type-specific key, kept as JSON text.
                        data = r.getResult().getJSONObject(FlipActivityUtilities.getActivityDataName(type)).getJSONArray("preguntas").toString();
                    }
                    // Creates the type folder on first use.
                    file.getParentFile().mkdirs();
                    // Only downloadActivity passes a null url, always with withData true, so data
                    // is set in this branch.
                    if (url == null) {
                        try (OutputStream out = new FileOutputStream(file)) {
                            out.write(data.getBytes(StandardCharsets.UTF_8));
                        }
                    } else fetch(e instanceof FlipActivity ? mediaUrl((FlipActivity) e) : fullUrl(url), file, type, filename);
                    final String rowData = data;
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            ds.open();
                            // The file row is removed and recreated with the size now on disk.
                            ds.deleteFile(filename);
                            ds.createFile(filename, (int) file.length());
                            // Order: file row, then master row through store, then copyMaster,
                            // then the downloading flag cleared, all while ds is open.
                            // downloadEnded runs after close.
                            rows.store(rowData, filename);
                            ds.copyMaster(aid);
                            ds.changeDownloadingStatus(aid, 0);
                            ds.close();
                            downloadEnded(e, filename, true);
                        }
                    });
                } catch (Exception ex) {
                    // Logs with the stack trace, then on the main thread deletes any partial file
                    // and ends the download as failed.
                    Log.e("FAPI", "download " + key + " failed", ex);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            file.delete();
                            downloadEnded(e, filename, false);
                        }
                    });
                }
            }
        });
    }

    /**
     * The media url as the player resolves it: a youtube id through video/data, or the youtube_info_url it answers; a
     * vimeo id's best quality in its player page; a Drive file id's download.
     */
    private static String mediaUrl(FlipActivity a) throws Exception {
        // vimeo: loads the player page for the id and picks its best quality through Item_Video;
        // an empty choice throws.
        if ("vimeo".equals(a.getSource())) {
            String page;
            try (InputStream in = new URL("https://player.vimeo.com/video/" + a.getUrlVideo()).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String best = Item_Video.vimeoBestURL(Item_Video.vimeoDecodeResponse(page));
            if (best.isEmpty()) throw new IOException("no known quality for vimeo id " + a.getUrlVideo());
            return best;
        }
        // A Drive file id becomes its direct download link.
        if ("gdrive".equals(a.getSource())) return String.format("https://drive.google.com/uc?export=download&id=%s", a.getUrlVideo());
        // Any other source that is not youtube is a plain address, made absolute when it is
        // protocol-relative.
        if (!"youtube".equals(a.getSource())) return fullUrl(a.getUrlVideo());
        // youtube: the API's video/data endpoint is asked first. Its url is used when present,
        // else the youtube_info_url it returns is resolved.
        ANResponse<JSONObject> r = get("video/data", new JSONObject().put("youtube", a.getUrlVideo())).executeForJSONObject();
        if (!r.isSuccess()) throw r.getError();
        if (!r.getResult().isNull("url")) return r.getResult().getString("url");
        // A one-element array lets the anonymous callback hand its result back to this thread.
        final String[] url = {null};
        final CountDownLatch answered = new CountDownLatch(1);
        // The lookup is asynchronous, and both onSuccess and onFail count the latch down, so this
        // pool thread blocks until one of them runs.
        youtubeDirectStreamURL(r.getResult().getString("youtube_info_url"), new YoutubeResponse() {
            @Override
            public void onSuccess(String found) {
                url[0] = found;
                answered.countDown();
            }

            @Override
            public void onFail(String reason) {
                answered.countDown();
            }
        });
        // Waits at most 60 s; after a timeout or onFail, url[0] stays null and the download fails
        // with an IOException.
        answered.await(60, TimeUnit.SECONDS);
        if (url[0] == null) throw new IOException("no media url for youtube id " + a.getUrlVideo());
        return url[0];
    }

    private static void fetch(String url, File file, final String type, final String filename) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 ends the download with an IOException naming the code and url.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
        // total is -1 when the server sends no length, and progress then stays at 0%.
        long total = connection.getContentLengthLong(), done = 0;
        int last = -1;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // E.g. 4,096,000 of 8,192,000 bytes gives 50; multiplying first keeps whole
                // percents, and long arithmetic avoids int overflow on large files.
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Progress is posted only when the whole percent changes, so at most 101 posts per
                // file instead of one per 8 KB buffer.
                if (percent != last) {
                    last = percent;
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            // Only the single-course screen shows progress, using the ids
                            // DownloadsManager holds for this filename.
                            if (AppCompatActivity_Ext.currentActivity instanceof Activity_Course_Recycle)
                                ((Activity_Course_Recycle) AppCompatActivity_Ext.currentActivity)
                                        .updateDownload(type, DownloadsManager.GetIds(filename), String.valueOf(percent));
                        }
                    });
                }
            }
        } finally {
            // Runs whether the copy finished or threw, after try-with-resources has closed both
            // streams.
            connection.disconnect();
        }
    }

    /**
     * Common end of every download, always run on the main thread: it unregisters the download,
     * clears the flag and records the local file on success. It then tells the current screen.
     */
    private static void downloadEnded(ActivityElement e, String filename, boolean ok) {
        String type = e.getType(), aid = e.getAid();
        DownloadsManager.RemoveActivity(filename, aid);
        active_downloads.remove(type + "_" + aid);
        e.setDownloading(false);
        if (ok) e.setLocal(filename);
        Activity screen = AppCompatActivity_Ext.currentActivity;
        if (screen instanceof Activity_Course_Recycle) {
            if (ok) ((Activity_Course_Recycle) screen).completeDownload(type, aid, filename);
            else ((Activity_Course_Recycle) screen).errorDownload(type, new String[]{aid});
        } else if (ok && screen instanceof Activity_Courses_Recycle)
            ((Activity_Courses_Recycle) screen).completeDownload(type, aid, filename);
    }

    private static File fileOf(String type, String filename) {
        // Files live at filesDir/<type folder>/<filename>, taken from the current activity.
        return new File(new File(AppCompatActivity_Ext.currentActivity.getFilesDir(), getDownloadDirectory(type)), filename);
    }

    private static String fullUrl(String url) {
        return url != null && url.startsWith("//") ? "https:" + url : nz(url);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /**
     * Null counts as false.
     */
    private static int bit(Boolean b) { return b != null && b ? 1 : 0; }

    /**
     * Posts r to the UI thread to run later, never inline, using a new Handler each call.
     */
    private static void onMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }
}
