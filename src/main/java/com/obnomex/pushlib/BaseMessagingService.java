/*
 * Abstract Firebase messaging service with empty token and message callbacks, so a subclass that
 * omits either ignores that event.
 */
package com.obnomex.pushlib;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public abstract class BaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

}
