// Stand-in for firebase-messaging's FirebaseMessagingService. The real firebase-messaging needs
// Google Play services and FirebaseApp initialisation with a google-services config, which cannot
// run here. This one is a plain Service: every intent it is started with goes through
// handleIntent(), which hands the intent's extras to onMessageReceived() as a RemoteMessage.
// Token rotation is not simulated; tests call onNewToken() directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs onMessageReceived on the main thread; the real service calls it on a
        // background thread.
        handleIntent(intent);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
