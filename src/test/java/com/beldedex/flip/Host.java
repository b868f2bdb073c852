package com.beldedex.flip;

import android.app.Activity;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.beldedex.flip.activities.Activity_Main;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.databases.DB_User_DataSource;
import com.beldedex.flip.stubserver.StubServer;
import com.beldedex.flip.utils.Broadcast_Time_In_App;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: the stub API server, starting the activities the app asks for, idling. */
public final class Host {
    private Host() {}

    private static int port;

    /** Starts the stub API server on a free port of this machine and points the app's url settings at it. */
    public static StubServer startServer() throws Exception {
        if (port == 0) {
            port = freePort(0);
            int graphPort = freePort(port); // Graph's /me has a port of its own (stubserver.SignIn)
            for (String name : new String[]{"api_url", "graph_url"}) {
                URI url = URI.create(FAPI.setting(name));
                System.setProperty("flip." + name, new URI(url.getScheme(), null, url.getHost(), name.equals("api_url") ? port : graphPort, url.getPath(), null, null).toString());
            }
            FAPI.API_URL = FAPI.setting("api_url");
        }
        return StubServer.start(port);
    }

    /**
     * A free port below the kernel's range of ephemeral ports, which it never hands to another process's connection or
     * bind(0): the servers bind it again at each start (each test) and no other process takes it in between.
     */
    private static int freePort(int other) throws Exception {
        int low = Integer.parseInt(Files.readAllLines(Path.of("/proc/sys/net/ipv4/ip_local_port_range")).get(0).trim().split("\\s+")[0]);
        while (true) {
            int candidate = low - 1 - new Random().nextInt(10000);
            if (candidate == other) continue;
            try (ServerSocket s = new ServerSocket(candidate, 50, InetAddress.getLoopbackAddress())) {
                return candidate;
            } catch (IOException inUse) {
                // another one
            }
        }
    }

    /**
     * Runs the main looper, a frame (16 ms of its clock) at a time, until no work has come due for a while, so that
     * answers from the app's background threads and layout passes are handled.
     */
    public static void settle() {
        long quietSince = System.currentTimeMillis(), end = quietSince + 60000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 400) {
            if (!shadowOf(Looper.getMainLooper()).isIdle() || busy(AndroidNetworking.executor) || busy(AsyncTask.THREAD_POOL_EXECUTOR))
                quietSince = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    private static boolean busy(Executor executor) {
        return ((ThreadPoolExecutor) executor).getActiveCount() > 0 || !((ThreadPoolExecutor) executor).getQueue().isEmpty();
    }

    private static Object booted;

    /** Creates the manifest's content providers, as Android does when the app's process starts. */
    @SuppressWarnings("unchecked")
    public static void boot() throws Exception {
        if (booted == RuntimeEnvironment.getApplication()) return;
        booted = RuntimeEnvironment.getApplication();
        PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo p : info.providers)
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) throws Exception {
        boot();
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        return activity;
    }

    /** The intent that follow() last started. */
    public static Intent followed;

    /** Starts the app's activity of the next intent that was started, as the system would; null if none. */
    @SuppressWarnings("unchecked")
    public static Activity follow() throws Exception {
        Intent next = nextStarted();
        if (next == null || next.getComponent() == null) return null;
        followed = next;
        return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** Hands the result of a finished activity, started by follow() for a result, back to the one that asked. */
    public static void returnResult(Activity child, Intent request, Activity parent) {
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The next intent the app started, waiting (settling) up to 20 s for one; null if none came. */
    public static Intent nextStarted() {
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null && System.currentTimeMillis() < end)
            settle();
        return next;
    }

    /** The texts a person sees on the screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static Object documentsFor;

    /** The system's document picker: a document of that name and text, as a content Uri its provider names and the
     *  content resolver opens. */
    public static Uri document(String name, String text) {
        if (documentsFor != RuntimeEnvironment.getApplication()) {
            documentsFor = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(Documents.class, "host.documents");
        }
        Uri uri = Uri.parse("content://host.documents/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{uri.getLastPathSegment()});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }

        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }

        @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    }

    /** Creates and starts the service of the app's next startService call, as Android does; null if none. */
    public static <T extends Service> ServiceController<T> startService(Class<T> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return next == null ? null : Robolectric.buildService(cls, next).create().startCommand(0, 1);
    }

    /** The device's connectivity drops or comes back, reported as Android does to the registered network callbacks. */
    public static void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks()))
            if (up) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        settle();
    }

    /** A finger drags down over the view from its top, as a pull to refresh. */
    public static void pull(Activity activity, View view) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        for (float[] step : new float[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_MOVE, 400},
                {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}})
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) step[1], (int) step[0], x, y + step[1], 0));
        // The spinner's animation ends (Robolectric draws no frames to end it), at which the layout starts the refresh.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
                if (((ViewGroup) v).getChildAt(i).getAnimation() != null) {
                    Method end = View.class.getDeclaredMethod("onAnimationEnd");
                    end.setAccessible(true);
                    end.invoke(((ViewGroup) v).getChildAt(i));
                }
        settle();
    }

    /** A document as document(name, text) with content of any kind (a picture, say). */
    public static Uri document(String name, byte[] content) {
        Uri uri = document(name, "");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        return uri;
    }

    /**
     * The camera app the app asked for a photo: takes it for the request's EXTRA_OUTPUT Uri (what the content resolver
     * then reads there; a provider's file descriptors do not close under this JVM) and answers OK.
     */
    public static Intent camera(Activity asker, byte[] photo) {
        Intent capture = nextStarted();
        shadowOf(asker.getContentResolver()).registerInputStreamSupplier(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT),
                () -> new ByteArrayInputStream(photo));
        shadowOf(asker).receiveResult(capture, Activity.RESULT_OK, null);
        settle();
        return capture;
    }

    /** The system's picker, opened by the activity's last started intent, hands back the documents picked (as clip
     *  data, as a picker allowing several does); returns the picker's intent. */
    public static Intent pick(Activity activity, Uri... picked) {
        Intent request = nextStarted(), result = new Intent();
        ClipData clip = ClipData.newRawUri(null, picked[0]);
        for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        settle();
        return request;
    }

    /** A new process of the app: its static state as it starts. */
    public static void newProcess() throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache"); // FileProvider reads its (new) files dir again
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        FAPI.setUID("");
        FAPI.setToken("");
        FAPI.s3Config = null;
        FAPI.timeInContext = new JSONObject();
        AppCompatActivity_Ext.connected = true;
        for (Object[] f : new Object[][]{{AppCompatActivity_Ext.class, "notificationShowed", false}, {FAPI.class, "lastTouch", 0L},
                {Broadcast_Time_In_App.class, "current_seconds", 0}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, f[2]);
        }
    }

    /** From the start, logs in with username and password; the screen that opens then. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T logIn(String username, String password) throws Exception {
        launch(Activity_Main.class, new Intent(Intent.ACTION_MAIN));
        Activity login = follow();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(login, R.id.email_sign_in_button);
        return (T) follow();
    }

    /** The shown button with the text. */
    static Button button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button && v.isShown()) return (Button) v;
        throw new AssertionError("no button " + text);
    }

    /** The row of a list showing the text, scrolled into view. */
    public static View row(Activity activity, int list, String text) {
        RecyclerView rv = activity.findViewById(list);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            settle();
            ArrayList<View> found = new ArrayList<>();
            rv.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                View v = found.get(0);
                while (v.getParent() != rv) v = (View) v.getParent();
                return v;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The device's media player as Robolectric's MediaPlayer needs it: each data source's length, read from the
     *  movie header (mvhd) of the MP4 it names: a url, the app's raw resource or a file. One it cannot open (a refused
     *  stream) fails as the player starts, with the error a device's player gives. */
    public static void mediaPlayer() {
        mediaPlayer(MediaPlayer.MEDIA_ERROR_SYSTEM);
    }

    /** As mediaPlayer(), a refused stream failing with that detail (extra) code. */
    public static void mediaPlayer(int extra) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field f = DataSource.class.getDeclaredField("dataSource");
                f.setAccessible(true);
                String name = (String) f.get(source);
                byte[] mp4;
                try (InputStream in = name.startsWith("android.resource:")
                        ? RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(name.substring(name.lastIndexOf('/') + 1)))
                        : name.matches("https?:.*") ? new URL(name).openStream() : new FileInputStream(name)) {
                    mp4 = in.readAllBytes();
                } catch (IOException refused) {
                    ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
                    failing.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
                    return failing;
                }
                ByteBuffer b = ByteBuffer.wrap(mp4);
                for (int i = 0; i + 24 <= mp4.length; i++)
                    if (new String(mp4, i, 4, StandardCharsets.US_ASCII).equals("mvhd"))
                        return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(i + 20) * 1000L / b.getInt(i + 16)), 0);
                return null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Runs the main looper ms of its clock, 20 ms a step, while a player lives: its tick re-posts itself at once, so
     * settle() would never end. Before each step it waits for the app's background work; it stops early once the app
     * starts an activity. Requests get a new thread each (no idle one to hand over to), so a request just made already
     * counts as busy.
     */
    public static void play(long ms) {
        ((ThreadPoolExecutor) AndroidNetworking.executor).setKeepAliveTime(0, TimeUnit.MILLISECONDS);
        for (long t = 0; t < ms && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; t += 20) {
            while (busy(AndroidNetworking.executor) || busy(AsyncTask.THREAD_POOL_EXECUTOR))
                try { Thread.sleep(2); } catch (InterruptedException e) { return; }
            for (int i = 0; i < 20 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
            dropLoopCopies();
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
    }

    /** Robolectric's looping MediaPlayer schedules its next loop twice a loop (the loop's restart and its handler),
     *  doubling the events each loop, where a device has one: the copies are dropped, one event kept at each of its
     *  times (a player that seeks as it starts has its completion queued from 0 and from the seek position). */
    private static void dropLoopCopies() {
        try {
            Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            Set<List<Object>> times = new LinkedHashSet<>(); // each event at each of its times
            Set<Object> copied = new HashSet<>();
            for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
                if (m.obj instanceof ShadowMediaPlayer.MediaEvent && !times.add(List.of(m.getTarget(), m.obj, m.getWhen()))) copied.add(m.obj);
            times.removeIf(key -> !copied.contains(key.get(1)));
            for (List<Object> key : times) ((Handler) key.get(0)).removeMessages(1, key.get(1));
            for (List<Object> key : times) ((Handler) key.get(0)).sendMessageAtTime(((Handler) key.get(0)).obtainMessage(1, key.get(1)), (Long) key.get(2));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As follow(), for the player and the screens over it: started and shown without idling, then played 2 s. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> followPlaying() throws Exception {
        boot();
        followed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(followed.getComponent().getClassName()), followed)
                .create().start().postCreate(null).resume().postResume();
        c.get().getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION; // as visible() does
        Field decor = Activity.class.getDeclaredField("mDecor");
        decor.setAccessible(true);
        decor.set(c.get(), c.get().getWindow().getDecorView());
        Method visible = Activity.class.getDeclaredMethod("makeVisible");
        visible.setAccessible(true);
        visible.invoke(c.get());
        play(2000);
        return c;
    }

    /** The first view of the class in the tree under root; null if none. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    /** The `user` row the app stored (its session). */
    public static JSONObject storedUser(Activity activity) {
        DB_User_DataSource users = new DB_User_DataSource(activity);
        users.open();
        JSONObject row = users.userAsJSONObject();
        users.close();
        return row;
    }
}
