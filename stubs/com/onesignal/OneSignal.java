/*
 * Stand-in for the OneSignal push-notification SDK (3.x API), only the members LoginActivity calls.
 * The real SDK gets a player id from its own servers through Google Play services, which no
 * machine here has; this stand-in gives the device one subscribed player id, kept for the process.
 */
package com.onesignal;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OneSignal {
    private static final OSSubscriptionState subscription =
            new OSSubscriptionState(UUID.randomUUID().toString(), true);
    private static final List<OSSubscriptionObserver> observers = new ArrayList<>();

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        // Stored but never notified here, unlike the SDK.
        observers.add(observer);
    }

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState(subscription);
    }
}
