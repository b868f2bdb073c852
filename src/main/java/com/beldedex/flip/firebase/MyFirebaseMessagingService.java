/*
 * Receives Firebase Cloud Messaging callbacks and passes incoming messages to the base class. When
 * the registration token changes, it stores the new token through FAPI and, if a user id is
 * already known, sends it on.
 */
package com.beldedex.flip.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beldedex.flip.api.FAPI;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        remoteMessage.getData().size();

        remoteMessage.getNotification();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FAPI.setDeviceToken(token);

        // The token is sent only when FAPI reports a non-empty UID. Otherwise it is just kept
        // through setDeviceToken, and nothing here sends it later.
        if (!FAPI.getUID().equals("")) {
            FAPI.sendDeviceToken(FAPI.getDeviceToken());
        }

        Log.d("DEBUG", "MyFirebaseMessagingService New Token: " + token);
    }
}
