package com.beldedex.flip;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: the stub API server, starting the activities the app asks for, idling. */
public final class Host {
    private Host() {}

    private static int port;

    /** Starts the stub API server on a free port of this machine and points the app's url settings at it. */
    public static StubServer startServer() throws Exception {
        if (port == 0) {
            int graphPort; // Graph's /me has a port of its own (stubserver.SignIn)
            try (ServerSocket api = new ServerSocket(0); ServerSocket graph = new ServerSocket(0)) {
                port = api.getLocalPort();
                graphPort = graph.getLocalPort();
            }
            for (String name : new String[]{"api_url", "graph_url"}) {
                URI url = URI.create(FAPI.setting(name));
                System.setProperty("flip." + name, new URI(url.getScheme(), null, url.getHost(), name.equals("api_url") ? port : graphPort, url.getPath(), null, null).toString());
            }
            FAPI.API_URL = FAPI.setting("api_url");
        }
        return StubServer.start(port);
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
}
