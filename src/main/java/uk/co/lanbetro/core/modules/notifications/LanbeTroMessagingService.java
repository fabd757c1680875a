/*
 * Relays each incoming Firebase Cloud Messaging message inside the app as a local broadcast with
 * the NOTIFICATION action. The notification body goes under EXTRA_BODY, and when the data payload
 * holds a "url" key, its value goes under EXTRA_URL.
 */
package uk.co.lanbetro.core.modules.notifications;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class LanbeTroMessagingService extends FirebaseMessagingService {
    /**
     * Broadcast action built from the class's canonical name, so it ends in
     * "LanbeTroMessagingService.NOTIFICATION".
     */
    public static final String NOTIFICATION = LanbeTroMessagingService.class.getCanonicalName() + ".NOTIFICATION";

    /**
     * Extra keys on the relayed intent; receivers must read with these same keys.
     */
    public static final String EXTRA_BODY = "BODY";
    public static final String EXTRA_URL = "URL";

    /**
     * Key looked up in the incoming data payload, distinct from EXTRA_URL, which is the key on the
     * outgoing intent.
     */
    public static final String DATA_URL = "url";

    /**
     * The new token is neither stored nor forwarded here; only the superclass handling runs.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data-only messages carry no notification part, so the body extra is null rather than the
        // call throwing.
        String msg = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(EXTRA_BODY, msg);

        if (remoteMessage.getData() != null && remoteMessage.getData().containsKey(DATA_URL)) {
            String url = remoteMessage.getData().get(DATA_URL);
            intent.putExtra(EXTRA_URL, url);
        }
        // Sent even when both extras are null, so receivers must handle a missing body and URL.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
