package com.beldedex.flip.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.beldedex.flip.api.FAPI;

import org.json.JSONException;

public class Broadcast_Time_In_App extends Service {

    private final int INTERVAL = 1000;
    private final int INTERVAL_TO_SEND = 30;
    private static int current_seconds = 0;
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (FAPI.getActiveUser()) {

                if (FAPI.timeInContext.has(FAPI.context)) {
                    try {
                        int current_time = FAPI.timeInContext.getInt(FAPI.context);
                        FAPI.timeInContext.put(FAPI.context, (current_time+1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        FAPI.timeInContext.put(FAPI.context, 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            current_seconds++;

            if (current_seconds >= INTERVAL_TO_SEND) {
                current_seconds = 0;
                FAPI.updateTimeOnPlatform();
            }
            // Post to the handler an instruction to run the Runnable after 1 second
            handler.postDelayed(runnable, INTERVAL);
        }
    };

    // This method does any setup that is required each time the service
    // is started.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Launch our task using the Handler
        handler.postDelayed(runnable, INTERVAL);

        // Indicate how to handle the service if it is killed and restarted
        return Service.START_REDELIVER_INTENT;
    }

    // This method is used to do any cleanup in case the service is killed
    @Override
    public void onDestroy() {
        // Stop the Handler from launching the Runnable
        handler.removeCallbacks(runnable);
    }

    // Binding is not supported, but this method is abstract in the Service class
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
