/* Stand-in for the OneSignal 3.x SDK type of that name (see OneSignal.java). */
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
