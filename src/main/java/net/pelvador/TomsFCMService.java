/*
 * Receives Firebase Cloud Messaging callbacks and logs each one. Incoming messages and new
 * registration tokens are handed to PushManager with the application context; the other callbacks
 * are only logged.
 */
package net.pelvador;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.msg.PushManager;

public class TomsFCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        log(".onMessageReceived : msgId=" + message.getMessageId());

        PushManager.onMessage(getApplicationContext(), message);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();

        log(".onDeletedMessages");
    }

    @Override
    public void onMessageSent(String s) {
        super.onMessageSent(s);

        log(".onMessageSent : msgId=" + s);
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError(s, e);

        // If the exception has no message, getMessage returns null and the text "null" is logged.
        log(".onSendError : msgId=" + s + ", exception=" + e.getMessage());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        log(".onNewToken : token=" + token);

        PushManager.onRegistered(getApplicationContext(), token);
    }

    /**
     * Nothing is written unless TomsManager.showLogs is true, so message ids and tokens appear in
     * the log only in that mode.
     */
    void log(String msg) {
        if (TomsManager.showLogs) TomsLog.log(this, msg);
    }
}
